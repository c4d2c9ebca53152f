/*
 * Bridges cast-device connection events to the local media server: connecting to a Chromecast
 * device starts the server and disconnecting stops it, both through the Context given at
 * construction. The other callbacks only log or do nothing.
 */
package com.calremex.torrent.downloader.callback;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.sample.castcompanionlibrary.cast.callbacks.BaseCastConsumerImpl;
import com.google.sample.castcompanionlibrary.cast.callbacks.IVideoCastConsumer;
import com.calremex.torrent.downloader.service.MediaServerService;

/**
 * An implementation of some of the action-listener callbacks that can be used by the application
 */
public class CastConsumerImpl extends BaseCastConsumerImpl implements IVideoCastConsumer {

    /**
     * Context handed to MediaServerService on every connect and disconnect, so it must stay valid
     * for as long as this consumer is registered.
     */
    protected Context mContext;
    public static String TAG = CastConsumerImpl.class.getCanonicalName();

    public CastConsumerImpl(Context context) {
        super();
        mContext = context;
    }

    @Override
    public void onCastAvailabilityChanged(boolean castPresent) {
        Log.d(TAG, "Cast availability changed:" + castPresent);
    }

    @Override
    public void onConnected() {
        Log.d(TAG, "chromecast device connected...");
        // Each device connection asks for the media server to start.
        MediaServerService.startMediaServer(mContext);
    }

    @Override
    public void onDisconnected() {
        Log.d(TAG, "chromecast device disconnected...");
        // Stops the server that onConnected started, so the two calls stay paired.
        MediaServerService.stopMediaServer(mContext);
    }

    @Override
    public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {
        Log.d(TAG, "Application connected: " + sessionId);
    }

    @Override
    public boolean onApplicationConnectionFailed(int errorCode) {
        Log.d(TAG, "Application connection failed: "+errorCode);
        // Logs the error code and returns false; nothing else is done on a failed application
        // connection.
        return false;
    }

    @Override
    public void onApplicationStatusChanged(String appStatus) {
    }

    @Override
    public void onVolumeChanged(double value, boolean isMute) {
    }

    @Override
    public void onApplicationDisconnected(int errorCode) {
        Log.d(TAG, "Application disconnected:" + errorCode);
    }

    @Override
    public void onApplicationStopFailed(int errorCode) {
        Log.d(TAG, "Application stop failed:" + errorCode);
    }

    @Override
    public void onDataMessageReceived(String message) {
    }

    @Override
    public void onRemoteMediaPlayerMetadataUpdated() {
    }

    @Override
    public void onRemoteMediaPlayerStatusUpdated() {
    }
}
