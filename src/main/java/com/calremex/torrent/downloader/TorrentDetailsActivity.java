/*
 * Shows one torrent, picked by the torrentId intent extra, across four tabbed pages: files,
 * details, peers and trackers. While resumed it binds to CoreProxyService, registers a Messenger
 * for SET_TORRENT_DETAILS messages and starts the service's details ticker for that id. Each
 * message replaces the shared TorrentModel and pushes it into all four fragments. onPause stops
 * the ticker and unbinds. On a landscape tablet, onCreate instead starts MainActivity with
 * show_details and finishes.
 */
package com.calremex.torrent.downloader;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import ca.benow.transmission.model.TorrentStatus;

import com.google.sample.castcompanionlibrary.widgets.MiniController;
import com.calremex.torrent.downloader.activity.BaseActivity;
import com.calremex.torrent.downloader.activity.MainActivity;
import com.calremex.torrent.downloader.adapters.PagerAdapter;
import com.calremex.torrent.downloader.adapters.TorrentModel;
import com.calremex.torrent.downloader.fragment.TorrentDetailsFragment;
import com.calremex.torrent.downloader.fragment.TorrentFilesFragment;
import com.calremex.torrent.downloader.fragment.TorrentFragment;
import com.calremex.torrent.downloader.fragment.TorrentPeersFragment;
import com.calremex.torrent.downloader.fragment.TorrentTrackersFragment;
import com.calremex.torrent.downloader.service.CoreProxyService;

import java.util.List;
import java.util.Vector;

public class TorrentDetailsActivity extends BaseActivity {

	// Used for tabs
	private ActionBar actionBar;

	// Fragment manager
	private FragmentManager fm;

	private ViewPager pager;

	// Pager
	private PagerAdapter mPagerAdapter;

	// Fragments
	private List<Fragment> fragments;

	// Fragment containers
	private TorrentFragment fr_details;
	private TorrentFragment fr_files;
	private TorrentFragment fr_peers;
	private TorrentFragment fr_trackers;

	private TorrentModel torrentModel;

	private MiniController mMini;

	// Used for service connexion
	final Messenger mMessenger = new Messenger(new CoreProxyIncomingHandler());
	/**
	 * Set to 0 when the extra is missing. onServiceConnected skips ids of 0 or less.
	 */
	private Integer torrentId;
	private CoreProxyService mService;

	private boolean mIsBound;

	class CoreProxyIncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CoreProxyService.SET_TORRENT_DETAILS: // torrent details update
				// In tablet landscape mode updates are dropped, since onCreate has already
				// finished this activity in favour of MainActivity.
				if (getResources().getBoolean(R.bool.isTablet) && getResources().getBoolean(R.bool.isLandscape)) {
					break;
				}
				// The message carries a whole TorrentModel, which replaces the current one.
				updateTorrentsDetails((TorrentModel) msg.obj);
				break;
			}
			super.handleMessage(msg);
		}
	}

	public void doBindService() {
		// Establish a connection with the service. We use an explicit
		// class name because we want a specific service implementation.
		mIsBound = getApplicationContext().bindService(new Intent(this, CoreProxyService.class), mConnection,
				Context.BIND_AUTO_CREATE);
	}

	void doUnbindService() {
		if (mIsBound) {
			// If we have received the service, and hence registered with it,
			// then now is the time to unregister.
			if (mService != null) {
				mService.unregisterClient(mMessenger);
			}
			// Detach our existing connection.
			getApplicationContext().unbindService(mConnection);
			// Clearing both fields together lets a later onResume bind again from a clean state.
			mIsBound = false;
			mService = null;
		}
	}

	/**
	 * We shall connect to the service so we can ultimately get some data
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			CoreProxyService.CoreProxyBinder binder = (CoreProxyService.CoreProxyBinder) service;
			mService = binder.getService();
			// Service registration happens here, not in doBindService, because the binder is only
			// available once connected.
			mIsBound = true;
			// Register our handler with the service
			mService.registerClient(mMessenger);
			if (torrentId != null && torrentId > 0) {
				// We fetch the torrent details from the service and start its
				// ticker
				mService.getTorrentDetails(torrentId);
				// After fetching details and starting the ticker, the service's current status is
				// rendered at once, so the tabs have data before the first ticker message.
				mService.startTorrentDetailsTicker(torrentId);
				TorrentStatus ts = mService.getTorrent(torrentId);
				updateTorrentsDetails(new TorrentModel(ts));
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Unregister our handler with the service. The binding stays until doUnbindService.
			if (mService != null)
				mService.unregisterClient(mMessenger);
			// mIsBound stays true, so doUnbindService still releases the binding.
			mService = null;
		}

	};

	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_torrent_details;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getBackButtonBar();

		// Read before the tablet check, so the id is set even on the redirect path.
		torrentId = getIntent().getIntExtra("torrentId", 0);

		if (getResources().getBoolean(R.bool.isTablet) && getResources().getBoolean(R.bool.isLandscape)) {
			Intent i = new Intent(this, MainActivity.class);
			i.putExtra("show_details", true);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);
			// finish() does not end onCreate, so the tabs below are still built.
			finish();
		}

		fm = getSupportFragmentManager();
		// Must run before any update can arrive, because updateAllTabsData calls into all four
		// fragments.
		initializeTabs();
		mMini = (MiniController) findViewById(R.id.mini_controller);

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void getBackButtonBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			android.support.v7.app.ActionBar supportActionBar = getSupportActionBar();
			supportActionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		ToastHandler.setVisible(true);
		doBindService();
		// mService is null until the binding connects. The fetch then happens in
		// onServiceConnected.
		if (mService != null) {
			// Only reached when a binding from earlier is still live. A fresh bind fetches in
			// onServiceConnected instead.
			mService.getTorrentDetails(torrentId);
			mService.startTorrentDetailsTicker(torrentId);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		ToastHandler.setVisible(false);
		// The ticker is stopped while mService is still set, because doUnbindService clears it.
		if (mService != null)
			mService.stopTorrentDetailsTicker();
		doUnbindService();
	}

	@Override
	protected void onDestroy() {
	    if (mCastManager != null) {
	    }
		super.onDestroy();
	}

	/**
	 * Attach torrent to all Views
	 * 
	 * @param torrent
	 */
	public void updateTorrentsDetails(TorrentModel torrent) {
		torrentModel = torrent;
		// Storing the model first means every tab gets the same instance.
		updateAllTabsData();
	}

	public void updateAllTabsData() {
		// Every fragment gets the model, whether or not its page is on screen.
		fr_details.setTorrentModel(torrentModel);
		fr_files.setTorrentModel(torrentModel);
		fr_peers.setTorrentModel(torrentModel);
		fr_trackers.setTorrentModel(torrentModel);
	}

	public void initializeTabs() {
		fr_details = TorrentFragment.instantiate(this, TorrentDetailsFragment.class.getName());
		fr_files = TorrentFragment.instantiate(this, TorrentFilesFragment.class.getName());
		fr_peers = TorrentFragment.instantiate(this, TorrentPeersFragment.class.getName());
		fr_trackers = TorrentFragment.instantiate(this, TorrentTrackersFragment.class.getName());

		// Creation of the tabs
		fragments = new Vector<Fragment>();
		actionBar = getSupportActionBar();
		actionBar.removeAllTabs();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Filling the fragment list
		fragments.add(fr_files);
		fragments.add(fr_details);
		fragments.add(fr_peers);
		fragments.add(fr_trackers);

		// Pager creation
		mPagerAdapter = new PagerAdapter(fm, fragments);
		pager = (ViewPager) findViewById(R.id.torrent_details_pager);
		// A limit of 4 with four pages keeps every page alive while the pager is in use.
		pager.setOffscreenPageLimit(4);
		pager.setAdapter(mPagerAdapter);

		// Tabs creation
		actionBar.addTab(actionBar.newTab().setText(getResources().getString(R.string.files_tab))
				.setTabListener(tabListener));
		actionBar.addTab(actionBar.newTab().setText(getResources().getString(R.string.details_tab))
				.setTabListener(tabListener));
		actionBar.addTab(actionBar.newTab().setText(getResources().getString(R.string.peers_tab))
				.setTabListener(tabListener));
		actionBar.addTab(actionBar.newTab().setText(getResources().getString(R.string.trackers_tab))
				.setTabListener(tabListener));

		// Synchronising ActionBar's tab with the pager swipe

		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// A swipe selects the matching tab, and the tab listener below moves the pager in
				// the other direction, both by position.
				actionBar.setSelectedNavigationItem(position);
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.settings_options_menu, menu);
		// Inflates the same menu as the settings screen, then lets the base class add its own
		// items.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.torrentList:
			finish();
			return true;
		case android.R.id.home:
			// Home returns to MainActivity with CLEAR_TOP, which clears activities stacked above
			// an existing one. The list item only finishes.
			Intent i = new Intent(this, MainActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			return true;
		case R.id.shutdown: {
			Intent killAll = new Intent("com.calremex.torrent.downloader.FINISH_ACTIVITY");
			sendBroadcast(killAll);
			return true;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	ActionBar.TabListener tabListener = new ActionBar.TabListener() {

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// The tab position is used directly as the pager page index.
			pager.setCurrentItem(tab.getPosition());
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	};
}
