/*
 * Wraps one VuzeMediaServerNanoHTTPD instance and makes start and stop idempotent. Each checks
 * isAlive first, so a repeated call does nothing. A failure to bind the port is logged rather than
 * thrown, which leaves isRunning false.
 */
package com.calremex.torrent.downloader.server;

import android.util.Log;

import java.io.IOException;

public class VuzeMediaServer {

    public static final String TAG = VuzeMediaServer.class.getCanonicalName();
    private VuzeMediaServerNanoHTTPD mServer;

    /**
     * Create server instance, but don't start it yet
     */
    public VuzeMediaServer() {
        // The server object is created here but binds its port only when start is called.
        mServer = new VuzeMediaServerNanoHTTPD();
    }

    public void start() {
        if (mServer == null || mServer.isAlive()) {
            return;
        }
        try {
            mServer.start();
            Log.d(TAG, "Media server started, host: http://*:" + mServer.getListeningPort());
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "Couldn't start media server, host: http://*:" + mServer.getListeningPort());
        }
    }

    public void stop() {
        if (mServer == null || !mServer.isAlive()) {
            return;
        }

        mServer.stop();
        Log.d(TAG, "Media server stopped, host: http://*:" + mServer.getListeningPort());
    }

    public boolean isRunning() {
        return (mServer != null && mServer.isAlive());
    }

}
