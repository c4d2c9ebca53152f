// Stands in for the cast SDK's MediaInfo and its Builder (a media item handed to a cast device).
package com.google.android.gms.cast;

import java.io.Serializable;

public class MediaInfo implements Serializable {
    public static final int STREAM_TYPE_BUFFERED = 1;

    private final String mContentId;
    private String mContentType;
    private MediaMetadata mMetadata;

    private MediaInfo(String contentId) {
        mContentId = contentId;
    }

    public String getContentId() {
        return mContentId;
    }

    public String getContentType() {
        return mContentType;
    }

    public MediaMetadata getMetadata() {
        return mMetadata;
    }

    public static class Builder {
        private final MediaInfo mInfo;

        public Builder(String contentId) {
            mInfo = new MediaInfo(contentId);
        }

        public Builder setStreamType(int streamType) {
            // The stream type is ignored in this stub, unlike the cast SDK, which stores it on the
            // MediaInfo.
            return this;
        }

        public Builder setContentType(String contentType) {
            mInfo.mContentType = contentType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            mInfo.mMetadata = metadata;
            return this;
        }

        public MediaInfo build() {
            return mInfo;
        }
    }
}
