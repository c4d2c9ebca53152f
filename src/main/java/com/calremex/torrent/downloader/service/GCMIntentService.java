/*
 * Handles push events from GCM. An incoming message becomes a notification that opens its URL when
 * tapped. Registration stores the token in preferences and sends it to the API, and unregistration
 * sends the stored token for removal. Each flow runs its task on a single-thread scheduler every
 * 10 seconds until the task reports success or error. The two flows cancel each other: starting
 * one shuts down the other's scheduler, and the started flags keep the same flow from being
 * scheduled twice.
 */
package com.calremex.torrent.downloader.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.calremex.torrent.downloader.Preferences;
import com.calremex.torrent.downloader.R;
import com.calremex.torrent.downloader.VuzeApp;
import com.calremex.torrent.downloader.connection.ApiResponse;
import com.calremex.torrent.downloader.connection.ResponseHandler;
import com.calremex.torrent.downloader.task.ApiRegisterTask;
import com.calremex.torrent.downloader.task.ApiTask;
import com.calremex.torrent.downloader.task.ApiUnregisterTask;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class GCMIntentService extends GCMBaseIntentService {

    private ScheduledExecutorService registrationExecutor;
    private ScheduledExecutorService unregistrationExecutor;
    /**
     * These flags are written both by the lifecycle callbacks and by the response handlers inside
     * the tasks.
     */
    private boolean registrationExecutorStarted = false;
    private boolean unregistrationExecutorStarted = false;

    private String registrationId;

    @Override
    protected void onMessage(Context context, Intent intent) {

        Bundle b = intent.getExtras();
        // Either extra may be absent. createUrlNotification turns a null URL into an empty Uri.
        String message = b.getString("Message");
        String url = b.getString("URL");

        createUrlNotification(getApplicationContext(), message, url);
    }

    @Override
    protected void onError(Context context, String errorId) {

    }

    @Override
    protected void onRegistered(Context context, final String regId) {

        Log.i("GCMBaseIntentService", "Device registered: regId = " + registrationId);
        // The token is saved under "gcm_token" before the API call, so it is kept even if the
        // server call never succeeds.
        VuzeApp.getInstance().getPreferences().setPreference("gcm_token", regId);
        // A pending unregistration is shut down first, so its task is not rescheduled while
        // registration runs.
        if (unregistrationExecutorStarted) {
            unregistrationExecutor.shutdownNow();
            unregistrationExecutorStarted = false;
        }

        if (!registrationExecutorStarted) {
            registrationExecutorStarted = true;
            registrationExecutor = Executors.newScheduledThreadPool(1);
            ApiTask task = new ApiRegisterTask(regId);
            // Either outcome stops the schedule and clears the flag, so a retry happens only while
            // neither callback has fired.
            task.onResponse(new ResponseHandler() {
                @Override
                public void onSuccess(ApiResponse response) {
                    registrationExecutor.shutdownNow();
                    registrationExecutorStarted = false;
                }

                @Override
                public void onError(ApiResponse response) {
                    registrationExecutor.shutdownNow();
                    registrationExecutorStarted = false;
                }
            });
            // Runs at once, then every 10 seconds, on the executor's single thread.
            registrationExecutor.scheduleAtFixedRate(task, 0, 10, TimeUnit.SECONDS);
        }

    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i("GCMBaseIntentService", "Device unregistered");
        if (registrationExecutorStarted) {
            registrationExecutor.shutdownNow();
            registrationExecutorStarted = false;
        }

        if (!unregistrationExecutorStarted) {
            Preferences pref = VuzeApp.getInstance().getPreferences();
            unregistrationExecutorStarted = true;
            unregistrationExecutor = Executors.newScheduledThreadPool(1);
            // The token comes from preferences, not from the registrationId argument.
            String regId = pref.getGcmToken();
            ApiTask task = new ApiUnregisterTask(regId);
            task.onResponse(new ResponseHandler() {
                @Override
                public void onSuccess(ApiResponse response) {
                    unregistrationExecutor.shutdownNow();
                    unregistrationExecutorStarted = false;
                }

                @Override
                public void onError(ApiResponse response) {
                    unregistrationExecutor.shutdownNow();
                    unregistrationExecutorStarted = false;
                }
            });
            unregistrationExecutor.scheduleAtFixedRate(task, 0, 10, TimeUnit.SECONDS);
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public void createUrlNotification(Context context, String message, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url==null ? "" : url));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with request code 0, so only the
        // newest URL stays live.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Notification noti = new NotificationCompat.Builder(context)
                .setContentTitle(VuzeApp.getInstance().getAppName())
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pIntent).build();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // AUTO_CANCEL removes the notification once it is tapped.
        noti.flags |= Notification.FLAG_AUTO_CANCEL;
        noti.defaults |= Notification.DEFAULT_SOUND;

        // The notification id is fixed at 0, so each new message replaces the one still shown.
        notificationManager.notify(0, noti);
    }

}
