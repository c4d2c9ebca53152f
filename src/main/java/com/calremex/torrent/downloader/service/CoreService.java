/*
 * Keeps one process-wide VuzeManager and answers clients over a Messenger. On creation it prepares
 * the core's config directory and then builds the manager. When MainActivity.INCLUDE_REV_336 is
 * false, that directory is on external storage. When it is true, the directory is in app-private
 * storage: any old external config is moved there first, and a default save path is seeded.
 * Clients register by sending message 1 or 2 with a replyTo Messenger, and message 3 makes the
 * service send an "is_running" flag to every registered client.
 */
package com.calremex.torrent.downloader.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.calremex.android.core.az.VuzeManager;
import com.calremex.torrent.downloader.FileUtils;
import com.calremex.torrent.downloader.R;
import com.calremex.torrent.downloader.activity.MainActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Background service providing access to VuzeManager
 *
 */
public class CoreService extends Service {

    // Messenger for communication with activities and other local services
    private ArrayList<Messenger> mClients = new ArrayList<>(); // hold all registered clients
    /**
     * Its handler uses the looper of the thread that constructs the service, so messages, and
     * changes to mClients, are handled one at a time on that thread.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    private final IBinder mCoreServiceBinder = new CoreServiceBinder();

    /**
     * The field is static so the manager outlives any single service instance. It is read and
     * replaced under the lock on CoreService.class.
     */
    private static VuzeManager vuzeManager;

    @Override
    public void onCreate() {
        super.onCreate();
        initVuzeManager();
    }

    /**
     * Can be called repeatedly: a new manager is built only when none exists or the current one is
     * shutting down.
     */
    public synchronized void initVuzeManager() {

        if (!MainActivity.INCLUDE_REV_336) {
            File storageRoot = Environment.getExternalStorageDirectory();
            File azRoot = new File(storageRoot, "Vuze");
            File coreRoot = new File(azRoot, ".vuze");
            synchronized (CoreService.class) {
                // A manager that is shutting down is replaced, so a recreated service does not
                // keep using a core that is exiting.
                if (vuzeManager == null || isShuttingDown()) {
                    vuzeManager = new VuzeManager(coreRoot);
                }
            }
        } else {
            File storageRoot = Environment.getExternalStorageDirectory();
            File azRoot = new File(storageRoot, "Vuze");
            File coreRoot = new File(azRoot, ".vuze");

            // path to vuze config directory: /internal storage/.vuze
            File internalRoot = getApplicationContext().getFilesDir();
            File vuzeCoreConfigRoot = new File(internalRoot, ".vuze");

            // migrate VuzeManager config from external to internal storage
            if (coreRoot.exists()) {
                // If the copy throws, the delete is skipped and the external config stays in
                // place.
                try {
                    FileUtils.copyDirectory(coreRoot, vuzeCoreConfigRoot);
                    FileUtils.deleteDirectory(coreRoot);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // create initial config file to define default save directory for Vuze
            if (!checkInitialConfigFile(vuzeCoreConfigRoot)) {
                Log.d(this.getClass().toString(), "creating initial config file to " + vuzeCoreConfigRoot.toString() + "/mypresets.config");
                createInitialConfigFile(new File(vuzeCoreConfigRoot, "custom"));
            }

            synchronized (CoreService.class) {
                if (vuzeManager == null || isShuttingDown()) {
                    vuzeManager = new VuzeManager(vuzeCoreConfigRoot);
                }
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks Android to recreate the service after the system kills it.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("CoreService", "destroying service...");
    }

    public class CoreServiceBinder extends Binder {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding clients receive the Messenger's binder, so all interaction goes through
        // IncomingHandler messages.
        return mMessenger.getBinder();
    }

    public boolean isShuttingDown() {
        return VuzeManager.isShuttingDown();
    }

    public boolean isRunning() {
        return vuzeManager != null && vuzeManager.getCore() != null && vuzeManager.getCore().isStarted() && !isShuttingDown();
    }

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Messages 1 and 2 are handled the same way. registerClient ignores a replyTo that
                // is null or already registered.
                case 1:
                    registerClient(msg.replyTo);
                    break;
                case 2:
                    registerClient(msg.replyTo);
                    break;
                case 3:
                    Bundle reply = new Bundle();
                    reply.putBoolean("is_running", isRunning());
                    // The answer goes to every registered client, not only to the sender.
                    broadcastMessage(3, reply);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * Register a client that wants to receive different events from CoreService
     * @param m client activity that should be notified about different events
     */
    public void registerClient(Messenger m) {
        if (m != null && !mClients.contains(m)) {
            mClients.add(m);
        }
    }

    /**
     * Notify registered clients about various events (e.g. errors/warnings/progress updates etc).
     *
     * We iterate backwards so that dead clients can be removed while iterating.
     */
    protected void broadcastMessage(int type, Bundle data) {
        for (int i = mClients.size()-1; i >= 0; i--) {
            try {
                // Every client gets the same Bundle, with what set to type and both int arguments
                // set to 0.
                mClients.get(i).send(Message.obtain(null, type, 0, 0, data));
            } catch (RemoteException e) {
                // client is dead. remove it from list
                mClients.remove(i);
            }
        }
    }

    /**
     * Returns true only after the presets file is written. A null directory, a directory that
     * cannot be created or a write error gives false. The file is overwritten. Its single line
     * sets the key "Default save path" (spaces escaped with backslashes) to the external storage
     * root followed directly by the downloads_folder string, so that string must begin with a
     * separator.
     */
    protected boolean createInitialConfigFile(File configFileDir) {

        boolean result = false;

        if (configFileDir != null) {
            if (configFileDir.exists() || configFileDir.mkdirs()) {

                String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
                String downloadsDir = dir + getResources().getString(R.string.downloads_folder);

                try {
                    File configFile = new File(configFileDir, "mypresets.config");
                    FileWriter fileWriter = new FileWriter(configFile, false);
                    fileWriter.write("Default\\ save\\ path=string:" + downloadsDir);
                    fileWriter.close();
                    result = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    private boolean checkInitialConfigFile(File vuzeConfigDir) {
        boolean result = false;
        if (vuzeConfigDir != null) {
            File configFile = new File(vuzeConfigDir.getAbsolutePath() + "/custom/mypresets.config.applied");
            if (configFile.exists()) {
                result = true;
            }
        }
        return result;
    }

}
