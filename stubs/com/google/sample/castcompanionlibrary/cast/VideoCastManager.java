// Stands in for the cast companion library's VideoCastManager. No cast device can be reached here:
// none is connected until a test's own connectDevice call, and then the registered consumers are told.
package com.google.sample.castcompanionlibrary.cast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaInfo;
import com.google.sample.castcompanionlibrary.cast.callbacks.IVideoCastConsumer;
import com.google.sample.castcompanionlibrary.cast.player.VideoCastControllerActivity;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

public class VideoCastManager {
    public static final String EXTRA_MEDIA = "media", EXTRA_START_POINT = "startPoint", EXTRA_SHOULD_START = "shouldStart";

    private static VideoCastManager sInstance;
    private final Context mContext;
    private final String mApplicationId;
    private final Class<?> mTargetActivity;
    private final Set<IVideoCastConsumer> mConsumers = new CopyOnWriteArraySet<IVideoCastConsumer>();
    private String mDeviceName;

    private VideoCastManager(Context context, String applicationId, Class<?> targetActivity) {
        mContext = context;
        mApplicationId = applicationId;
        mTargetActivity = targetActivity;
    }

    public static synchronized VideoCastManager initialize(Context context, String applicationId,
            Class<?> targetActivity, String dataNamespace) {
        // dataNamespace is unused in this stub, while the cast companion library uses it to open a
        // data channel to the receiver.
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new VideoCastManager(app, applicationId, targetActivity);
        }
        return sInstance;
    }

    public static VideoCastManager getInstance() {
        // Gives null before initialize in this stub, unlike the cast companion library, which
        // throws CastException.
        return sInstance;
    }

    public void addVideoCastConsumer(IVideoCastConsumer consumer) {
        mConsumers.add(consumer);
    }

    public boolean isConnected() {
        return mDeviceName != null;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    /** Test hook: connects a device of that name and launches the receiver application on it. */
    public void connectDevice(String deviceName) {
        disconnectDevice();
        mDeviceName = deviceName;
        ApplicationMetadata app = new ApplicationMetadata(mApplicationId);
        String sessionId = UUID.randomUUID().toString();
        for (IVideoCastConsumer c : mConsumers) {
            c.onCastAvailabilityChanged(true);
            c.onConnected();
            c.onApplicationConnected(app, sessionId, true);
        }
    }

    /** Test hook: the connected device goes away. */
    public void disconnectDevice() {
        if (!isConnected()) {
            return;
        }
        mDeviceName = null;
        for (IVideoCastConsumer c : mConsumers) {
            c.onApplicationDisconnected(0);
            c.onDisconnected();
            c.onCastAvailabilityChanged(false);
        }
    }

    /** Opens the controller screen (targetActivity given to initialize) for the media to play on the device. */
    public void startCastControllerActivity(Context context, MediaInfo mediaInfo, int position, boolean shouldStart) {
        Intent intent = new Intent(context, mTargetActivity != null ? mTargetActivity : VideoCastControllerActivity.class);
        intent.putExtra(EXTRA_MEDIA, mediaInfo);
        intent.putExtra(EXTRA_START_POINT, position);
        intent.putExtra(EXTRA_SHOULD_START, shouldStart);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
