package com.calremex.torrent.downloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.calremex.torrent.downloader.service.CoreProxyService;
import com.calremex.torrent.downloader.service.CoreService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Does the host's part for tests and the start example: builds the app's services and hands their binders to binding. */
public final class AppHost {
    public static CoreProxyService proxy;

    public static CoreProxyService start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent core = new Intent(app, CoreService.class);
        CoreService coreService = Robolectric.buildService(CoreService.class, core).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(core,
                new ComponentName(app, CoreService.class), coreService.onBind(core));
        Intent proxyIntent = new Intent(app, CoreProxyService.class);
        proxy = Robolectric.buildService(CoreProxyService.class, proxyIntent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(proxyIntent,
                new ComponentName(app, CoreProxyService.class), proxy.onBind(proxyIntent));
        return proxy;
    }

    /** Runs the main looper until the condition holds (engine threads run for real meanwhile). */
    public static boolean waitFor(Callable<Boolean> condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                if (condition.call()) return true;
                Thread.sleep(20);
            }
            return condition.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
