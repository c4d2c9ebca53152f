/*
 * Shared base for fragments that list torrents. Each resume binds CoreProxyService through the
 * application context and registers a Messenger; on connect and on every update message, the
 * adapter is refreshed with the subclass's getTorrents(). Each pause unregisters and unbinds.
 * mService is non-null only between connection and pause, and every action checks it, so calls
 * made while unbound do nothing. Subclasses supply the layout and must set torrentsListId before
 * onCreateView looks up the ListView.
 */
package com.calremex.torrent.downloader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import ca.benow.transmission.model.TorrentStatus;

import com.flurry.android.FlurryAgent;
import com.calremex.torrent.downloader.activity.MainActivity;
import com.calremex.torrent.downloader.activity.TorrentDetailsActivity;
import com.calremex.torrent.downloader.adapters.AllTorrentsAdapter;
import com.calremex.torrent.downloader.adapters.TorrentModel;
import com.calremex.torrent.downloader.service.CoreProxyService;

import java.util.List;

/**
 * Base of the torrent list tabs: binds CoreProxyService while resumed and shows getTorrents()
 * each time the service reports that the lists changed (message 23).
 */
public abstract class TorrentsTab extends Fragment {

	protected int torrentsListId;
	protected CoreProxyService mService;
	protected AllTorrentsAdapter adapter;
	/**
	 * True from a successful bindService until onPause unbinds. A connection callback that arrives
	 * while it is false is ignored, so a late callback cannot re-register after a pause.
	 */
	private boolean mIsBound = false;

	/**
	 * The Handler uses the looper of the thread that constructs the fragment, and only
	 * MSG_UPDATE_TORRENTS triggers a refresh.
	 */
	final Messenger mMessenger = new Messenger(new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == CoreProxyService.MSG_UPDATE_TORRENTS) {
				updateTorrents();
			}
		}
	});

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			if (!mIsBound) return;
			mService = ((CoreProxyService.CoreProxyBinder) binder).getService();
			mService.registerClient(mMessenger);
			// Refreshes at once so the list fills without waiting for the first update message.
			updateTorrents();
		}

		public void onServiceDisconnected(ComponentName className) {
			// Only drops the reference; mIsBound stays true so that onPause still unbinds.
			mService = null;
		}
	};

	public abstract List<TorrentStatus> getTorrents();

	protected abstract View inflateLayout(LayoutInflater inflater, ViewGroup container);

	protected String getFlurryAgentStartString() {
		return "STARTED_" + getClass().getSimpleName();
	}

	protected String getFlurryAgentStopString() {
		return "STOPPED_" + getClass().getSimpleName();
	}

	public Context getActivityContext() {
		return getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflateLayout(inflater, container);
		adapter = new AllTorrentsAdapter(this);
		ListView list = (ListView) v.findViewById(torrentsListId);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows are TorrentModel items, and the value passed on is the torrent's int id.
				showTorrentDetails(((TorrentModel) adapter.getItem(position)).getId());
			}
		});
		// Does nothing unless the service is already connected and the adapter exists.
		updateTorrents();
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Logs only when analytics are on, an analytics session is active and the activity isn't
		// finishing.
		if (VuzeApp.isFlurryEnabled && !getActivity().isFinishing() && FlurryAgent.isSessionActive())
			FlurryAgent.logEvent(getFlurryAgentStartString());
	}

	@Override
	public void onStop() {
		if (VuzeApp.isFlurryEnabled && !getActivity().isFinishing() && FlurryAgent.isSessionActive())
			FlurryAgent.logEvent(getFlurryAgentStopString());
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Binding through the application context keeps it independent of the activity instance,
		// and BIND_AUTO_CREATE starts the service if needed. A false result leaves mIsBound false.
		mIsBound = getActivity().getApplicationContext().bindService(new Intent(getActivity(), CoreProxyService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onPause() {
		// Unregisters before unbinding so the service stops messaging this Messenger.
		if (mService != null) {
			mService.unregisterClient(mMessenger);
		}
		if (mIsBound) {
			getActivity().getApplicationContext().unbindService(mConnection);
			mIsBound = false;
		}
		mService = null;
		super.onPause();
	}

	protected void updateTorrents() {
		if (mService != null && adapter != null) {
			adapter.setTorrents(getTorrents());
		}
	}

	/** Opens the torrent's details: the main screen's panel on a landscape tablet, else its own screen. */
	protected void showTorrentDetails(int torrentId) {
		if (getActivity() instanceof MainActivity && ((MainActivity) getActivity()).isTabletLandscape()) {
			MainActivity main = (MainActivity) getActivity();
			main.updateTorrentDetailsTicker(torrentId);
			main.showTorrentDetailsPanel();
		} else {
			Intent details = new Intent(getActivity(), TorrentDetailsActivity.class);
			details.putExtra("torrentId", torrentId);
			startActivity(details);
		}
	}

	public void pauseTorrent(String torrentId) {
		if (mService != null) {
			// Ids arrive as strings, so a non-numeric one makes parseInt throw
			// NumberFormatException.
			mService.forcePauseTorrent(Integer.parseInt(torrentId));
		}
	}

	public void resumeTorrent(String torrentId) {
		if (mService != null) {
			mService.resumeTorrent(Integer.parseInt(torrentId), true);
		}
	}
}
