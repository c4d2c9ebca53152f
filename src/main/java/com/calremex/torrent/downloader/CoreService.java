/*
 * Long-running service that creates one shared VuzeManager when it starts and answers clients over
 * a Messenger. onCreate calls initVuzeManager, which either uses a directory on external storage
 * directly or, when MainActivity.INCLUDE_REV_336 is set, moves that directory into internal
 * storage and writes an initial presets file if no applied marker exists. onBind hands out the
 * Messenger binder, so clients send messages to IncomingHandler. Each client registers its replyTo
 * Messenger in mClients, and broadcastMessage sends to all of them.
 */
package com.calremex.torrent.downloader;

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
import com.calremex.torrent.downloader.activity.MainActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class CoreService extends Service
{
	private ArrayList<Messenger> mClients = new ArrayList<Messenger>();
	final Messenger mMessenger = new Messenger(new IncomingHandler());
    private final IBinder mCoreServiceBinder = new CoreServiceBinder();
    /**
     * Static, so every service instance shares one manager; it is created at most once, under the
     * CoreService.class lock.
     */
    private static VuzeManager vuzeManager;

    @Override
    public void onCreate() {
    	super.onCreate();
    	initVuzeManager();
    }

    public synchronized void initVuzeManager() {
    	if (!MainActivity.INCLUDE_REV_336) {
	    	File storageRoot = Environment.getExternalStorageDirectory();
	        File azRoot = new File(storageRoot,"Vuze");
			File coreRoot = new File(azRoot,".vuze");
			synchronized (CoreService.class) {
		        if (vuzeManager == null) {
		            vuzeManager = new VuzeManager(coreRoot);
		        }
			}
    	} else {
	    	File storageRoot = Environment.getExternalStorageDirectory();
	        File azRoot = new File(storageRoot,"Vuze");
			File coreRoot = new File(azRoot,".vuze");
			File internalRoot = getApplicationContext().getFilesDir();
			File vuzeCoreConfigRoot = new File(internalRoot, ".vuze");
			// Move an old core config from external storage into internal storage
			if (coreRoot.exists()) {
		    	try {
					// The copy comes first, so if it throws, the delete is skipped and the old
					// directory stays in place.
					FileUtils.copyDirectory(coreRoot, vuzeCoreConfigRoot);
		        	FileUtils.deleteDirectory(coreRoot);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The marker is custom/mypresets.config.applied; when it is absent,
			// custom/mypresets.config is written again.
			if (!checkInitialConfigFile(vuzeCoreConfigRoot)) {
				Log.d(this.getClass().toString(), "creating initial config file to " + vuzeCoreConfigRoot.toString() + "/mypresets.config");
				createInitialConfigFile( new File(vuzeCoreConfigRoot, "custom"));
			}

			synchronized (CoreService.class) {
		        if (vuzeManager == null) {
		            vuzeManager = new VuzeManager(vuzeCoreConfigRoot);
		        }
			}
		}
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("CoreService","destroying service...");
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Clients get the Messenger's binder, so they reach this service only through messages to
		// IncomingHandler.
		return mMessenger.getBinder();
	}

	public class CoreServiceBinder extends Binder
    {
    }

	class IncomingHandler extends Handler
    {
		@Override
        public void handleMessage(Message msg)
        {
        	// Codes 1 and 2 both register the sender. Code 3 answers with "is_running", sent to
        	// every registered client and not only the sender.
        	switch (msg.what)
            {
                case 1 :
                	registerClient(msg.replyTo);
                	break;
                case 2 :
                	registerClient(msg.replyTo);
                	break;
                case 3 :
                	Bundle response = new Bundle();
                    response.putBoolean("is_running",isRunning());
                    broadcastMessage(3,response);
                    break;
                default :
                    super.handleMessage(msg);
            }
        }
    }

	public boolean isShuttingDown() {
		return VuzeManager.isShuttingDown();
	}

	 public boolean isRunning() {
		 // True only when the manager and its core exist, the core has started and no shutdown is
		 // in progress.
		 return (vuzeManager != null) && (vuzeManager.getCore() != null) && vuzeManager.getCore().isStarted() && !isShuttingDown();
	}

	/**
	 * A null replyTo is ignored, and a Messenger already in the list is not added twice.
	 */
	public void registerClient(Messenger m) {
    	if (m == null) {
    		return;
    	}

		if (!mClients.contains(m)) {
			mClients.add(m);
		}
    }

	protected void broadcastMessage(int type, Bundle data)
	{
		// Walks backwards so that remove(i) cannot shift entries that are still to be visited.
		for (int i=mClients.size()-1; i>=0; i--) {
			try {
	            mClients.get(i).send(Message.obtain(null, type, 0, 0, data));
	        }
			catch (RemoteException e) {
	            // A client whose send fails is dropped from the list.
	            mClients.remove(i);
	        }
	    }
	}

	/**
	 * Creates the directory if needed and writes one properties line whose key escapes its spaces.
	 * The value is the external storage path plus the downloads_folder string, joined with no
	 * separator, so that string needs its own leading slash. Returns true only if the write
	 * finished.
	 */
	protected boolean createInitialConfigFile(File configFileDir) {
		boolean result = false;
		if (null != configFileDir && (configFileDir.exists() || configFileDir.mkdirs())) {
			String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
			String downloadsDir = dir+getResources().getString(R.string.downloads_folder);
			File configFile;
			FileWriter fileWriter;
			try {
				configFile = new File(configFileDir, "mypresets.config");
				// false overwrites any earlier presets file instead of appending to it.
				fileWriter = new FileWriter(configFile, false);
				fileWriter.write("Default\\ save\\ path=string:"+downloadsDir);
				fileWriter.close();
				result = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	private boolean checkInitialConfigFile(File vuzeConfigDir) {
		boolean result = false;
		if (null != vuzeConfigDir) {
			File configFile = new File(vuzeConfigDir.getAbsolutePath() + "/custom/mypresets.config.applied");
			if (configFile.exists()) {
				result =  true;
			}
		}
		return result;
	}

}
