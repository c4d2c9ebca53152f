/*
 * Drives GCMIntentService with C2DM intents and checks the effects. A RECEIVE message becomes a
 * notification that opens its URL. A REGISTRATION with registration_id stores the token and
 * registers the device with WebServiceStub, and a REGISTRATION with unregistered removes it.
 * Finally ApiUnregisterTask is run directly to check that a failed call reaches onError with
 * status "Error".
 */
package com.calremex.torrent.downloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calremex.torrent.downloader.connection.ApiResponse;
import com.calremex.torrent.downloader.connection.ResponseHandler;
import com.calremex.torrent.downloader.service.GCMIntentService;
import com.calremex.torrent.downloader.task.ApiTask;
import com.calremex.torrent.downloader.task.ApiUnregisterTask;
import com.calremex.torrent.webservice.WebServiceStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ExecutorService;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Creates the service and delivers the intent with flags 0 and startId 1. The service is
     * returned so its private fields can be inspected.
     */
    static GCMIntentService push(Intent i) {
        return Robolectric.buildService(GCMIntentService.class, i).create().startCommand(0, 1).get();
    }

    static Intent registration(String key, String value) {
        return new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra(key, value);
    }

    @Test
    public void messageNotificationOpensUrl() {
        push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("Message", "Новинка недели").putExtra("URL", "http://example.org/new"));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(AppHost.waitFor(() -> shadowOf(nm).size() == 1, 5000));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Новинка недели", shadowOf(n).getContentText());
        // The saved intent is what tapping the notification would start: ACTION_VIEW on the
        // message's URL.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.parse("http://example.org/new"), open.getData());
    }

    @Test
    public void registrationIsSentAndStoppedUnregistrationSendsStoredTokenErrorGoesToOnError() throws Exception {
        AppHost.start();
        GCMIntentService s = push(registration("registration_id", "tok-1"));
        assertTrue(AppHost.waitFor(() -> WebServiceStub.devices().containsKey("tok-1"), 10000));
        assertEquals("tok-1", VuzeApp.getInstance().getPreferences().getGcmToken());
        Map<String, String> device = WebServiceStub.devices().get("tok-1");
        // The stub keeps the extras sent with the token. They must hold the app version and
        // Build.MODEL.
        assertEquals(VuzeApp.getInstance().getAppVersion(), device.get("AppVersion"));
        assertEquals(android.os.Build.MODEL, device.get("DeviceModel"));
        // registrationExecutor is private, so it is read by reflection. The wait checks that the
        // service shuts this executor down after registering.
        Field f = GCMIntentService.class.getDeclaredField("registrationExecutor");
        f.setAccessible(true);
        assertTrue(AppHost.waitFor(((ExecutorService) f.get(s))::isShutdown, 5000));

        // The intent carries no token. The service must unregister the stored tok-1.
        push(registration("unregistered", "gcm"));
        assertTrue(AppHost.waitFor(() -> !WebServiceStub.devices().containsKey("tok-1"), 10000));

        // A one-element array lets the anonymous handler store a result that the test reads
        // afterwards.
        String[] got = {null};
        // tok-1 was already removed from the stub above, so this call is expected to fail.
        ApiTask task = new ApiUnregisterTask("tok-1");
        task.onResponse(new ResponseHandler() {
            public void onSuccess(ApiResponse r) { got[0] = "success"; }
            public void onError(ApiResponse r) { got[0] = r.status; }
        });
        task.run();
        // The assertion right after run() expects the handler to have been called before run
        // returned.
        assertEquals("Error", got[0]);
    }
}
