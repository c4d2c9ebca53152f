/*
 * Starts and stops the app-wide VuzeMediaServer from an IntentService worker thread and announces
 * each change on the event bus through MainThreadBus. The static helpers let callers request a
 * start or stop with an intent. They also build a URL that reaches a file through the server at
 * the device's Wi-Fi address, and wrap such a URL in Cast MediaInfo.
 */
package com.calremex.torrent.downloader.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.squareup.otto.Bus;
import com.calremex.torrent.downloader.BusProvider;
import com.calremex.torrent.downloader.FileUtils;
import com.calremex.torrent.downloader.MainThreadBus;
import com.calremex.torrent.downloader.VuzeApp;
import com.calremex.torrent.downloader.event.MediaServerStartedEvent;
import com.calremex.torrent.downloader.event.MediaServerStoppedEvent;
import com.calremex.torrent.downloader.server.VuzeMediaServer;
import com.calremex.torrent.downloader.server.VuzeMediaServerNanoHTTPD;

public class MediaServerService extends IntentService {

    public static String TAG = MediaServerService.class.getSimpleName();
    public static String ACTION_START = "start";
    public static String ACTION_STOP = "stop";

    private Bus mBus;
    private VuzeMediaServer mServer;

    public MediaServerService() {
        super(TAG);
        mBus = BusProvider.getBus();
        // Every instance shares the server held by VuzeApp, so a stop request reaches the server
        // that an earlier start request began.
        mServer = VuzeApp.getInstance().getVuzeMediaServerInstance();
    }

    public static void startMediaServer(Context context) {
        Intent intent = new Intent(context, MediaServerService.class);
        intent.setAction(ACTION_START);
        // IntentService queues requests and handles them one at a time in onHandleIntent on its
        // worker thread, so a start followed by a stop runs in that order.
        context.startService(intent);
    }

    public static void stopMediaServer(Context context) {
        Intent intent = new Intent(context, MediaServerService.class);
        intent.setAction(ACTION_STOP);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        // Any other action is ignored.
        if (action.equals(ACTION_START)) {
            doStartServer();
        } else if (action.equals(ACTION_STOP)) {
            doStopServer();
        }
    }

    /**
     * Executed in the background -- start local HTTP server and post event after server was started
     */
    protected void doStartServer() {
        // The started event is posted even when the server was already running, so a caller that
        // asks for a start always gets the event.
        if (! mServer.isRunning()) {
            // start media server if not started yet
            mServer.start();
            Log.d(TAG, "Local media server started...");
        }
        // mBus should be called from ui thread
        new MainThreadBus(mBus).post(new MediaServerStartedEvent());
    }

    /**
     * Executed in the background -- ask server to exit and post event after server was stopped
     */
    protected void doStopServer() {
        // Unlike start, the stopped event is posted only when a running server was actually
        // stopped.
        if (mServer != null && mServer.isRunning()) {
            mServer.stop();
            // mBus should be called from ui thread
            new MainThreadBus(mBus).post(new MediaServerStoppedEvent());
            Log.d(TAG, "Local media server stopped...");
        }
    }

    /**
     * Get URL used to access file from the local media server running at VuzeMediaServerNanoHTTPD.PORT
     *
     * @param context application context
     * @param mediaFile absolute file path
     * @return URL on the device's wifi address pointing to the locally running media server
     */
    public static String getLocalUrlForFile(Context context, String mediaFile) {
        String vuzeFolder = VuzeApp.getInstance().getSharedPreferences().getString("download_dir", "");
        // Strips the download folder from the path. With folder "/sdcard/Download",
        // "/sdcard/Download/a.mp4" becomes "/a.mp4", which the server resolves back inside that
        // folder. Uri.encode below also escapes the slash, giving "%2Fa.mp4".
        String normalizedMediaFile = mediaFile.replace(vuzeFolder, "");

        WifiManager wifiManager = (WifiManager) context.getSystemService(WIFI_SERVICE);
        // getIpAddress puts the first octet of the IPv4 address in the lowest byte, hence the
        // shifts from low to high bytes. For example, 0x0101A8C0 formats as 192.168.1.1.
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();

        String formatedIpAddress = String.format("%d.%d.%d.%d",
                (ipAddress & 0xff),
                (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff),
                (ipAddress >> 24 & 0xff));

        return "http://" + formatedIpAddress + ":" + VuzeMediaServerNanoHTTPD.PORT + "/" + Uri.encode(normalizedMediaFile);
    }

    public static MediaInfo buildMediaInfo(String title, String subTitle, String studio, String url) {
        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);

        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, subTitle);
        movieMetadata.putString(MediaMetadata.KEY_TITLE, title);
        movieMetadata.putString(MediaMetadata.KEY_STUDIO, studio);

        // The stream is marked as buffered, and FileUtils.getMimeType derives the MIME type from
        // the URL.
        return new MediaInfo.Builder(url)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(FileUtils.getMimeType(url))
                .setMetadata(movieMetadata)
                .build();
    }
}
