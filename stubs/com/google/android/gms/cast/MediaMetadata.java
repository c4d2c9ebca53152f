// Stands in for the cast SDK's MediaMetadata (title, subtitle, studio of a cast media item).
package com.google.android.gms.cast;

import java.io.Serializable;
import java.util.HashMap;

public class MediaMetadata implements Serializable {
    public static final int MEDIA_TYPE_MOVIE = 1;
    public static final String KEY_TITLE = "title", KEY_SUBTITLE = "subtitle", KEY_STUDIO = "studio";

    private final HashMap<String, String> mValues = new HashMap<String, String>();

    /**
     * The media type is dropped here, unlike the cast SDK, which keeps it.
     */
    public MediaMetadata(int mediaType) {
    }

    public void putString(String key, String value) {
        mValues.put(key, value);
    }

    public String getString(String key) {
        return mValues.get(key);
    }
}
