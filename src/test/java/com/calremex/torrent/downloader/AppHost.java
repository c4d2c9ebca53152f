/*
 * Starts the app for Robolectric tests. start marks storage as mounted and stops any running
 * engine. It then starts the web service stub on a free port, points the API and feed URLs at it,
 * creates CoreService and CoreProxyService and registers their binders so that later bindService
 * calls reach them. waitFor and idle drive the main looper while the engine's threads run for
 * real, and torrentFile writes a small bencoded torrent for tests to add.
 */
package com.calremex.torrent.downloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.calremex.android.core.az.VuzeManager;
import com.calremex.torrent.downloader.activity.FeaturedFeedsActivity;
import com.calremex.torrent.downloader.connection.Connection;
import com.calremex.torrent.webservice.WebServiceStub;

import com.calremex.torrent.downloader.service.CoreProxyService;
import com.calremex.torrent.downloader.service.CoreService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Does the host's part for tests and the start example: a device with its storage mounted, a fresh engine,
 * the app's services built and their binders handed to binding, and the app's web service (stubs/) on loopback.
 */
public final class AppHost {
    /**
     * Set by each start call and read by tests through lambdas, so it always holds the proxy from
     * the latest start.
     */
    public static CoreProxyService proxy;

    public static CoreProxyService start() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Keeps an unbind from also reporting a disconnect to the client's connection, so the
        // binders registered below stay usable.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Stopping the engine first means the CoreService created below starts a fresh one instead
        // of reusing one from an earlier test.
        VuzeManager.shutdownCore();
        try {
            // Port 0 lets the stub take any free port, and the URLs below are read back from it.
            WebServiceStub.start(0);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        Connection.API_URL = WebServiceStub.apiUrl();
        FeaturedFeedsActivity.FEED_URL = WebServiceStub.feedUrl();
        Intent core = new Intent(app, CoreService.class);
        CoreService coreService = Robolectric.buildService(CoreService.class, core).create().get();
        // The binder returned by onBind is registered for this intent, so a later bindService with
        // a matching intent receives it.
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
        // Each pass idles the main looper for up to 100 ms, checks the condition and then sleeps
        // 20 ms. After the deadline the condition is checked once more. A checked exception thrown
        // by the condition is rethrown as a RuntimeException.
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

    /** Writes a .torrent file (bencoded, one file per size: name_0.bin, name_1.bin ... in folder name; a single file when one size). */
    public static java.io.File torrentFile(java.io.File dir, String name, long... sizes) throws java.io.IOException {
        // Keys are appended in the sorted order that bencoding requires: files or length, then
        // name, piece length and pieces.
        StringBuilder info = new StringBuilder("d");
        if (sizes.length == 1) {
            info.append("6:lengthi").append(sizes[0]).append("e");
        } else {
            info.append("5:filesl");
            for (int i = 0; i < sizes.length; i++) {
                // For name a and i 0 this gives a_0.bin, written as 4:pathl7:a_0.binee; the first
                // e closes the path list and the second closes the file dictionary.
                String f = name + "_" + i + ".bin";
                info.append("d6:lengthi").append(sizes[i]).append("e4:pathl").append(f.length()).append(':').append(f).append("ee");
            }
            info.append("e");
        }
        info.append("4:name").append(name.length()).append(':').append(name)
                .append("12:piece lengthi16384e6:pieces20:aaaaaaaaaaaaaaaaaaaae");
        String announce = "http://tracker.invalid/announce";
        String torrent = "d8:announce" + announce.length() + ":" + announce + "4:info" + info + "e";
        dir.mkdirs();
        java.io.File f = new java.io.File(dir, name + ".torrent");
        // ISO-8859-1 maps each char to one byte, so the length prefixes, which are counted in
        // chars, match the byte counts.
        java.nio.file.Files.write(f.toPath(), torrent.getBytes("ISO-8859-1"));
        return f;
    }
}
