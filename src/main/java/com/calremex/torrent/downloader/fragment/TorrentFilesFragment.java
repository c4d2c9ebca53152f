/*
 * Shows a torrent's files in a list and lets the user choose which files are downloaded, or open
 * one for playback. The fragment is retained, so the adapter built in onCreate is reused by every
 * new view; updateView pushes the model's download directory and files into it whenever a model or
 * view arrives. While resumed, the fragment is registered on the bus and bound to
 * CoreProxyService, and acceptOrRejectFile reaches the core only after onServiceConnected has
 * stored the proxy. playFile sends a file to a connected cast device if there is one, otherwise to
 * any local app that can view its MIME type.
 */
package com.calremex.torrent.downloader.fragment;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ca.benow.transmission.SetTorrentParameters;

import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.calremex.torrent.downloader.BusProvider;
import com.calremex.torrent.downloader.FileUtils;
import com.calremex.torrent.downloader.R;
import com.calremex.torrent.downloader.ToastHandler;
import com.calremex.torrent.downloader.VuzeApp;
import com.calremex.torrent.downloader.adapters.TorrentFilesAdapter;
import com.calremex.torrent.downloader.service.CoreProxyService;
import com.calremex.torrent.downloader.service.MediaServerService;

import java.io.File;
import java.util.ArrayList;

public class TorrentFilesFragment extends TorrentFragment {

	public static final String TAG = TorrentFilesFragment.class.getName();
	private final String FLURRYAGENT_START_EVENT = "STARTED_TORRENT_FILES_SCREEN_FRAGMENT";
	private final String FLURRYAGENT_STOP_EVENT = "STOPPED_TORRENT_FILES_SCREEN_FRAGMENT";
	private TorrentFilesAdapter filesAdapter;
	private View v;
	private ListView list = null;
	private CoreProxyService proxyService;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    // Keeps this instance, and so filesAdapter, across activity recreation; the adapter is
	    // built once and reattached to each new ListView in onCreateView.
	    setRetainInstance(true);
	    filesAdapter = new TorrentFilesAdapter(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{    		
		v = inflater.inflate(R.layout.torrent_files_layout, container, false);
        list = (ListView)v.findViewById(R.id.torrent_files_list);
		list.setAdapter(filesAdapter);
		// A model set before the view existed was skipped by updateView, so it is applied now that
		// v is set.
		if (torrentModel != null)
		{
			updateView();
		}
		// With no container the inflated view is still kept in v and filled, but the fragment
		// reports no UI to the host.
		return container == null ? null : v;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		BusProvider.getBus().register(this);
		ToastHandler.setVisible(true);
		// Binding is made on every resume and released on every pause, so the proxy is only held
		// while the fragment is in the foreground; updateView then catches any model change made
		// while paused.
		doBindService();
		updateView();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		BusProvider.getBus().unregister(this);
		ToastHandler.setVisible(false);
		doUnbindService();
	}	
	
	@Override
	protected String getFlurryAgentStartString()
	{
		return FLURRYAGENT_START_EVENT;
	}
	
	@Override
	protected String getFlurryAgentStopString()
	{
		return FLURRYAGENT_STOP_EVENT;
	}
	
	@Override
	public void updateView()
	{
		// Needs both the view and a model with a file list; otherwise nothing changes and the
		// adapter keeps the files it last had.
		if (v != null && torrentModel != null 
				&& torrentModel.getFiles() != null) {
			filesAdapter.setDownloadDir(torrentModel.getDownloadDir());
			filesAdapter.setFiles(torrentModel.getFiles());
		}
	}
	
	/**
	 * position is passed to the core as the file index. If the proxy is not connected yet, for
	 * example right after resume, nothing is sent.
	 */
	public void acceptOrRejectFile(int position, boolean accept) {
		if (proxyService != null) {
			SetTorrentParameters tp = new SetTorrentParameters(torrentModel.getId());
			// The unwanted list is made fresh for each call, so a rejected position is the only
			// entry it carries.
			tp.filesUnwanted = new ArrayList<Integer>();
			if (!accept) {
				tp.filesUnwanted.add(position);
			} else {
				tp.filesWanted.add(position);
			}
			proxyService.setTorrentProperties(torrentModel.getId(), tp, 0);
		}
	}
	
	//Proxy service binding
	final Messenger mMessenger = new Messenger(new CoreProxyIncomingHandler());
    private ServiceConnection proxyConnection = new ServiceConnection() {
        // Stores the proxy and registers mMessenger with it, so the service can post messages back
        // to CoreProxyIncomingHandler on this fragment's thread.
        public void onServiceConnected(ComponentName className, IBinder service) {
        	CoreProxyService.CoreProxyBinder binder = (CoreProxyService.CoreProxyBinder) service;
        	proxyService = binder.getService();
            proxyService.registerClient(mMessenger);            
            proxyIsBound = true;
        }
        // Only the proxy is cleared: proxyIsBound stays true, so doUnbindService still releases
        // the binding on pause, and acceptOrRejectFile sends nothing until the service reconnects.
        public void onServiceDisconnected(ComponentName className) {
        	proxyService = null;
        }
    };
    
	boolean proxyIsBound = false;
    
    class CoreProxyIncomingHandler extends Handler  {
    	  @Override
    	  public void handleMessage(Message msg) {
    	  }
    	}
    
    /**
     * Binds through the application context so the binding is not tied to one activity instance,
     * and doUnbindService must use that same context; proxyIsBound takes bindService's result, so
     * a failed bind is never unbound.
     */
    public void doBindService() {
    	// Establish a connection with the service
        proxyIsBound = getActivity().getApplicationContext().bindService(new Intent(getActivity(), CoreProxyService.class), proxyConnection, Context.BIND_AUTO_CREATE);
    }
	
    void doUnbindService() {
        // The flag keeps unbindService from being called for a connection that is not bound, which
        // it rejects with an IllegalArgumentException.
        if (proxyIsBound) {
            // Detach our existing connection.        	
            getActivity().getApplicationContext().unbindService(proxyConnection);
            proxyIsBound = false;
        }
    }
    
    public void playFile(final File mediaFile)
    {
    	final Context context = getActivity();
    	final VideoCastManager castManager = VuzeApp.getCastManager(context);
        // With a connected cast session, media info is built from the file name and the local
        // media server URL for the file's path, and the cast controller screen is opened.
        if (castManager != null && castManager.isConnected())
        {
        	if (castManager != null && castManager.isConnected())
        	{
	    		castManager.startCastControllerActivity(context, MediaServerService.buildMediaInfo(
    					mediaFile.getName(), mediaFile.getName(),
						"", MediaServerService.getLocalUrlForFile(context,mediaFile.getAbsolutePath())), 0, true);
    		}
    		
    	} else {
	    	final String mimeType = FileUtils.getMimeType(mediaFile.getAbsolutePath());
	        // If no installed app handles the intent, the ActivityNotFoundException is printed and
	        // nothing opens.
	        try
	        {
	            final Intent fwdIntent = new Intent();
	            fwdIntent.setAction(android.content.Intent.ACTION_VIEW);
	            fwdIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            // setDataAndTypeAndNormalize exists from API 16 and lowercases the URI scheme and
	            // MIME type; older releases fall back to the plain setter.
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
	            	fwdIntent.setDataAndTypeAndNormalize(Uri.fromFile(mediaFile), mimeType);
	            else
	            	fwdIntent.setDataAndType(Uri.fromFile(mediaFile), mimeType);
	            // A chooser with no title lets the user pick the viewer each time.
	            startActivity(Intent.createChooser(fwdIntent, null));
	        }
	        catch (ActivityNotFoundException e)
	        {
	            e.printStackTrace();
	        }
    	}
    }
    
    @Override 
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only request code 1000 is looked at, and its result code is just printed; every
            // result is still passed on to the superclass.
            if (requestCode == 1000)
            {
                    System.out.println(resultCode);
            }
            super.onActivityResult(requestCode, resultCode, data);
    }
}
