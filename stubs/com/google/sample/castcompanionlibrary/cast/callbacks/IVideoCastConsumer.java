// Stands in for the cast companion library's IVideoCastConsumer: what a VideoCastManager tells its consumers.
package com.google.sample.castcompanionlibrary.cast.callbacks;

import com.google.android.gms.cast.ApplicationMetadata;

/**
 * Unlike the library's IVideoCastConsumer, which extends IBaseCastConsumer and declares more
 * callbacks, this stub declares only these.
 */
public interface IVideoCastConsumer {
    void onCastAvailabilityChanged(boolean castPresent);

    void onConnected();

    void onDisconnected();

    void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched);

    boolean onApplicationConnectionFailed(int errorCode);

    void onApplicationStatusChanged(String appStatus);

    void onVolumeChanged(double value, boolean isMute);

    void onApplicationDisconnected(int errorCode);

    void onApplicationStopFailed(int errorCode);

    void onDataMessageReceived(String message);

    void onRemoteMediaPlayerMetadataUpdated();

    void onRemoteMediaPlayerStatusUpdated();
}
