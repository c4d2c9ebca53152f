/*
 * Runs the main torrent-list screen: it shows the torrent lists, starts and binds
 * CoreProxyService, and routes the user's add, search, settings and purchase actions to it.
 * onResume starts the service, binds it and arms a 30-second start timeout. When mConnection
 * connects, it registers mMessenger, so CoreProxyIncomingHandler receives the core's messages on
 * the UI thread. Those messages show toasts, refresh the speed text, hide the loading dialog and
 * replay any intent that arrived before the core was running. The layout decides the mode: if the
 * tablet_horizontal view is present, side-by-side fragment panes replace the pager tabs. In-app
 * billing through IabHelper stores the paid state in Preferences and toggles the upgrade buttons.
 * mService, mIsBound, pendingIntent and the shutdown flag are the shared state that ties these
 * paths together.
 */
package com.calremex.torrent.downloader.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import ca.benow.transmission.model.AddedTorrentInfo;
import ca.benow.transmission.model.TorrentStatus;
import ca.benow.transmission.model.TransmissionSession;

import com.flurry.android.FlurryAgent;
import com.squareup.otto.Subscribe;
import com.calremex.inappbilling.IabHelper;
import com.calremex.inappbilling.IabResult;
import com.calremex.inappbilling.Inventory;
import com.calremex.inappbilling.Purchase;
import com.calremex.torrent.downloader.BusProvider;
import com.calremex.torrent.downloader.Formatters;
import com.calremex.torrent.downloader.NetworkInfo;
import com.calremex.torrent.downloader.Preferences;
import com.calremex.torrent.downloader.Profiler;
import com.calremex.torrent.downloader.ProfilerException;
import com.calremex.torrent.downloader.R;
import com.calremex.torrent.downloader.ToastHandler;
import com.calremex.torrent.downloader.VuzeApp;
import com.calremex.torrent.downloader.adapters.PagerAdapter;
import com.calremex.torrent.downloader.adapters.TorrentModel;
import com.calremex.torrent.downloader.event.MediaServerStartedEvent;
import com.calremex.torrent.downloader.event.MediaServerStoppedEvent;
import com.calremex.torrent.downloader.fragment.AddTorrentDialogFragment;
import com.calremex.torrent.downloader.fragment.AllTorrentsFragment;
import com.calremex.torrent.downloader.fragment.CompletedFragment;
import com.calremex.torrent.downloader.fragment.DownloadingFragment;
import com.calremex.torrent.downloader.fragment.SettingsFragment;
import com.calremex.torrent.downloader.fragment.TorrentDetailsFragment;
import com.calremex.torrent.downloader.fragment.TorrentFilesFragment;
import com.calremex.torrent.downloader.fragment.TorrentFragment;
import com.calremex.torrent.downloader.fragment.TorrentPeersFragment;
import com.calremex.torrent.downloader.fragment.TorrentTabsFragment;
import com.calremex.torrent.downloader.fragment.TorrentTrackersFragment;
import com.calremex.torrent.downloader.service.CoreProxyService;
import com.calremex.torrent.downloader.service.MediaServerService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An activity to display the contents of all the torrents in the core
 */
public class MainActivity extends BaseActivity implements TorrentTabsFragment.Callbacks {

	/**
	 * First piece of the billing key; getKey appends a second fixed piece and each IabHelper setup
	 * appends a third. It is public and static, so code elsewhere can read or replace it before
	 * getKey runs.
	 */
	public static String appLicenseKey = "YOUR_LICENSE_KEY_PART1";
	/**
	 * 24 hours expressed in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	public static final long purchaseCheckInterval = TimeUnit.MILLISECONDS.convert(24, TimeUnit.HOURS);

	/**
	 * Not cancelable, so it covers the screen from onCreate until checkCore or MSG_CORE_STARTED
	 * hides it; onDestroy dismisses it so its window does not outlive the activity.
	 */
	private Dialog loadingDialog = null;
	/**
	 * Built once in onCreate and shown on three paths: the start timeout fires with no service,
	 * the service connection is lost, or the core reports MSG_CORE_NOT_STARTED.
	 */
	private Dialog fatalErrorDialog = null;
	private ProgressDialog progressDialog = null;
	
	/**
	 * True only between onServiceConnected and the next doUnbindService or onServiceDisconnected;
	 * doUnbindService relies on it so unbindService is never called twice for one bind.
	 */
	boolean mIsBound = false;
	/**
	 * Static, so the value is shared by every instance of this activity; doShutdown clears it and
	 * onDestroy sets it back to true.
	 */
	public static boolean shouldBindService = true;
	
	public static boolean INCLUDE_REV_342 = true;
	public static boolean INCLUDE_REV_336 = true;

	/**
	 * Stays null until onServiceConnected and becomes null again on disconnect; code that can run
	 * before binding completes checks it first.
	 */
	protected CoreProxyService mService = null;
	/**
	 * Starting folder for the file browser. onActivityResult replaces it with the parent directory
	 * of the last chosen file, so the next browse opens there.
	 */
	String DOWNLOADS_FOLDER;

	/**
	 * Last link taken from an incoming intent or from the file browser; openTorrents(true)
	 * prefills the URL field with it.
	 */
	private String torrentUrl = "";

	//Handling of the intent comes before the core is initialized
	private boolean pendingIntent = false;
	
	/**
	 * Started by addTorrent for local files, hashes and network links, and stopped when
	 * MSG_TORRENT_ADDED arrives, so the logged duration covers the round trip through the core.
	 */
	public Profiler profilerAddTorrent = new Profiler();	
	private ToastHandler toastHandler;

	/**
	 * Action-bar item whose action view is the speed TextView; it stays null until
	 * onCreateOptionsMenu runs, and the global-stats handler skips its update while it is null.
	 */
	private MenuItem speedStatus = null;

    /**
     * Called from onNewIntent, so that opening the app from a notification also removes that
     * notification.
     */
    public void cancelNotification(int notifyId)  {
        NotificationManager notificationMgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationMgr.cancel(notifyId);
    }

	/**
	 * Boxed flags filled from intent extras in onCreate; they decide whether the settings pane and
	 * the details panel are reopened on tablets.
	 */
	private Boolean settingsActivityShowing = false;
	private Boolean detailsActivityShowing = false;

	/**
	 * These three layouts are looked up only in settingsScreenFragment. The click handler that
	 * closeSettingsFragment installs reuses them, so the settings pane must have been opened
	 * before it can be closed.
	 */
	private LinearLayout settingsMainLayout;
	private FrameLayout torrentTabsContainer;
	private LinearLayout itemDetailExtraLayout;
	/**
	 * Kept so the purchase callbacks can change the upgrade item after the menu was created.
	 */
	private Menu mMenu;

	private FragmentManager fragmentManager;
	private Fragment settingsFragment;

	/**
	 * Index 0 to 3 of the selected details page, written by the details pager's page listener.
	 */
	private int torrentDetailsTab = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// Every new instance starts with both panels closed and the shutdown flag cleared; the
		// intent extras below can reopen the panels.
		settingsActivityShowing = false;
		detailsActivityShowing = false;
		shutdown = false;

		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			if(extras.containsKey("show_settings")) {
				settingsActivityShowing = extras.getBoolean("show_settings");
			}
			if(extras.containsKey("show_details")) {
				detailsActivityShowing = extras.getBoolean("show_details");
			}
		}

		// Both actions are custom broadcasts of this app. The receiver must be unregistered in
		// onDestroy, so this registration and that call have to stay paired.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.calremex.torrent.downloader.FINISH_ACTIVITY");
		intentFilter.addAction("com.calremex.torrent.downloader.ACTION_ON_CONNECTIVITY_STATE_CHANGE");
		registerReceiver(broadcastReceiver, intentFilter);

        fragmentManager = getSupportFragmentManager();
        
        //load in and setup the torrent tabs
        if (findViewById(R.id.torrent_tabs_ct) != null) {
        	// The tabs fragment is added only when the layout has a torrent_tabs_ct container, and
        	// it receives the same extras as this activity.
        	TorrentTabsFragment torrentTabsFragment = new TorrentTabsFragment();
        	torrentTabsFragment.setArguments(getIntent().getExtras());
            fragmentManager.beginTransaction()
                    .replace(R.id.torrent_tabs_ct, torrentTabsFragment, "torrent_tabs")
                    .commit();            
        }
        
        // Null on layouts that lack the button; every later use checks for null.
        getProVersionButton = (ImageView) findViewById(R.id.getpro_button);
        
		// Setup fragments and tabs
		initialiseTabs();
		DOWNLOADS_FOLDER = Environment.getExternalStorageDirectory().getPath() + "/Download/";
				
		// Toasts go through the application's shared ToastHandler, which onResume and onPause
		// switch on and off with setVisible.
		toastHandler = ((VuzeApp)getApplicationContext()).getToastHandler();
		
		// The only way out of this dialog is its exit button, which triggers a full shutdown of
		// the core and the service rather than just closing the screen.
		loadingDialog = new Dialog(this);
		loadingDialog.setContentView(R.layout.startup_screen);
		loadingDialog.setTitle("Инициализация...");
		loadingDialog.setCancelable(false);
		Button dialogButton = (Button) loadingDialog.findViewById(R.id.exit_button);
		// if button is clicked, shut the app down
		dialogButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doShutdown();
			}
		});
		loadingDialog.show();
		
		// Closing this dialog finishes only the activity; unlike doShutdown, it does not stop the
		// service.
		fatalErrorDialog = new Dialog(this);
		fatalErrorDialog.setContentView(R.layout.error_screen_layout);
		fatalErrorDialog.setTitle(R.string.fatal_error);
		fatalErrorDialog.setCancelable(false);
		Button closeButton = (Button) fatalErrorDialog.findViewById(R.id.error_button_exit);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				fatalErrorDialog.dismiss();
				MainActivity.this.finish();
			}
		});
		// Null on layouts without a details panel; showTorrentDetailsPanel and
		// hideTorrentDetailsPanel check for that.
		mTorrentDetailsCt = findViewById(R.id.torrent_details_panel);

		VuzeApp.getInstance().getPreferences();
		
		// Reopens the settings pane when the intent asked for it.
		if(settingsActivityShowing) {
			settingsScreenFragment();
		}
		// Only the landscape tablet layout has the details pager, so its adapter and buttons are
		// wired only there.
		if(isTabletLandscape()) {
			initTorrentDetailsFragment();
		}
		
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Runs every time the menu is about to show, so the upgrade item always follows the
		// current free or paid state, even if a purchase callback ran before mMenu existed.
		changeMenuProButtonVisibility(VuzeApp.isFreeVersion(), menu);
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_main;
	}
	
	private ViewPager pager;
    private PagerAdapter mPagerAdapter;  
    private ActionBar actionBar;


    private View mTorrentDetailsCt;

    private TorrentDetailsPagerAdapter mDetailsPagerAdapter;
    private ViewPager mDetailsPager;

	@Override
    public void onStart() {
		
        super.onStart();
                
		//disable the highlighted item at first
		if(fragmentManager.findFragmentByTag("torrent_tabs") != null) {
			((TorrentTabsFragment)fragmentManager.findFragmentByTag("torrent_tabs")).setActivateOnItemClick(true);
			((TorrentTabsFragment)fragmentManager.findFragmentByTag("torrent_tabs")).setActivatedPosition(0);
		}
    }
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Toasts are allowed only while this screen is in the foreground; onPause turns them off
		// again.
		ToastHandler.setVisible(true);
		// Registered with the event bus only while resumed, so the media-server events arrive only
		// then; onPause unregisters.
		BusProvider.getBus().register(this);

		// The service is started before it is bound, so it keeps running after onPause unbinds it;
		// only doStopService during a shutdown ends it.
		doStartService();
		// 30000 ms: if no connection has arrived by then, the fatal error dialog appears.
		timeoutStartCore(30000L);
		doBindService();

		// On a fresh resume mService is usually still null and nothing happens; onServiceConnected
		// calls this again once the binder arrives.
		checkCore();
		
		// Run after the network check, so an SD card warning overwrites a network warning in the
		// shared notification bar.
		checkNetworkStatus();
		
		checkSDCardStatus();

        // Passing true forces a fresh inventory query on every resume.
        checkPurchaseStatus(true);
	    checkAcquirePowerLock();
		
		// Cancels the Wi-Fi lock timer that onPause started; when the service is not bound yet,
		// onServiceConnected does the same.
		if(mService != null) {
			mService.stopWifiLockTimer();
		}
		
		// The panel is shown only when the intent asked for it and the layout is the landscape
		// tablet one; otherwise it is hidden.
		if(detailsActivityShowing && isTabletLandscape()) {
			showTorrentDetailsPanel();
		}else {
			hideTorrentDetailsPanel();
		}
		
		// handleIntent sets the shutdown flag when the FINISH_ACTIVITY intent has been processed.
		if (shutdown == true) {
			finish();
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		ToastHandler.setVisible(false);		
		
		// Runs only while bound. It stops the details refresh, starts the Wi-Fi lock timer, and
		// for paid users pauses completed torrents unless the "pause_completed_torrents"
		// preference (default true) is off.
		if (mService != null) {
			mService.stopTorrentDetailsTicker();
			mService.runWifiLockTimer();
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			boolean pauseCompletedTorrents = sharedPreferences.getBoolean("pause_completed_torrents", true);
			if(VuzeApp.isFreeVersion() == false && pauseCompletedTorrents) {
				mService.pauseCompletedTorrents();
			}
		}
		BusProvider.getBus().unregister(this);
		// Unbinding does not stop the service, because it was also started with startService.
		doUnbindService();

		// On landscape tablets the settings frame is reset to the details fragment, and the open
		// panes are saved for onPostResume to restore. commit() is scheduled, not run at once, so
		// the measurement in saveOpenedScreen still sees the current layout.
		if (isTabletLandscape()) {
			//Replace whatever is in the fragment_container view with this fragment
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	        Fragment frag = Fragment.instantiate(this,TorrentDetailsFragment.class.getName());

			ft.replace(R.id.frame_settings, frag).commit();

			saveOpenedScreen(isSettingsFragmentShowing(), isDetailsFragmentShowing());
		}
		
		super.onPause();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}

	/* (non-Javadoc)
	 * @see com.calremex.torrent.downloader.activity.BaseActivity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		if(loadingDialog != null) {
			loadingDialog.dismiss();
		}
		
		// The service, the media server and the binding are torn down only on an explicit
		// shutdown; a normal destroy, such as a rotation, leaves the core running.
		if (shutdown == true) {
			doUnbindService();
			MediaServerService.stopMediaServer(this);
			doStopService();
		}
		
		shouldBindService = true;

		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(broadcastReceiver);
		
		if (mService != null) {
			// Releases the power lock before the activity goes away; checkAcquirePowerLock can
			// take it again on the next connection.
			mService.releasePowerLock();
		}
		// Disposes the purchase-flow helper; the field is set to null so the async callbacks that
		// check it stop.
		if (mHelper != null) {
			mHelper.dispose();
		}
		mHelper = null;
			
		super.onDestroy();
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.torrents_options_menu, menu);
	    
	    // Stored for changeMenuProButtonVisibility(boolean), which the billing callbacks call
	    // after the menu exists.
	    mMenu = menu;

		changeMenuProButtonVisibility(VuzeApp.isFreeVersion(), menu);
		//the consume item is always hidden
		changeMenuConsumeButtonVisibility(menu);

		// Once this is set, MSG_UPDATE_GLOBAL_STATS can write the speeds into this item's action
		// view.
		speedStatus = menu.findItem(R.id.action_bar_status_txt);

		updateMenuTitles();
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void finish() {
		super.finish();
	}

    //Switches the pager page when an action bar tab is selected
    ActionBar.TabListener tabListener = new ActionBar.TabListener() {
        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

            // This listener and the page listener set at the end of initialiseTabs keep the
            // action-bar tabs and the pager in step in both directions.
            pager.setCurrentItem(tab.getPosition());
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    };

    /*
     * Initialise screens for tabs (All Torrents, Downloading, Completed)
     */
    public void initialiseTabs() {
        // All three list fragments are always created; on landscape tablets onItemSelected swaps
        // these same instances into item_torrents instead of using a pager.
        List<Fragment> fragments = new Vector<Fragment>();
    	//Tab 1
    	fr_all_torrents = Fragment.instantiate(this,AllTorrentsFragment.class.getName());
    	//Tab 2
    	fr_downloading = Fragment.instantiate(this,DownloadingFragment.class.getName());
    	//Tab 3
    	fr_completed = Fragment.instantiate(this,CompletedFragment.class.getName());


        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);

        // Specify that tabs should be displayed in the action bar.
        if(!isTabletLandscape()) {            
            // Phones and portrait tablets get action-bar tabs with a three-page swipe pager, in
            // the order all, downloading, completed.
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

            fragments.add(fr_all_torrents);
            fragments.add(fr_downloading);
            fragments.add(fr_completed);           
            this.mPagerAdapter = new PagerAdapter(this.fragmentManager, fragments);
            
            pager = (ViewPager)findViewById(R.id.main_pager);
           	pager.setAdapter(this.mPagerAdapter);
            
           	//keep the neighbouring pages loaded
           	pager.setOffscreenPageLimit(2);



			actionBar.addTab(actionBar.newTab()
					.setText(getResources().getString(R.string.allTorrents_tab))
					.setTabListener(tabListener));
			actionBar.addTab(actionBar.newTab()
					.setText(getResources().getString(R.string.downloading_tab))
					.setTabListener(tabListener));
			actionBar.addTab(actionBar.newTab()
					.setText(getResources().getString(R.string.completed_tab))
					.setTabListener(tabListener));

			
			pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
				@Override
				public void onPageSelected(int position) {
					actionBar.setSelectedNavigationItem(position);
				}
			});
		    
		    // In this branch tablet_horizontal is absent, so the buttons are wired only when the
		    // layout has fullscreen_content_controls.
		    if(!isTabletPortrait()) {
		    	setupButtons();
		    }	
        }else {
        	// Landscape tablets show the all-torrents list directly, and the close buttons of the
        	// details and settings panes are wired here.
        	fragmentManager.beginTransaction().replace(R.id.item_torrents, fr_all_torrents).commit();
        	closeTorrentDetailsFragment();
        	closeSettingsFragment();   
        }
        
	}
    
	//Used when an intent starts the activity
	@Override
	protected void onNewIntent(Intent i) {
		super.onNewIntent(i);
		// These actions come from this app's notifications; 11223 is the id that onActivityResult
		// uses for the purchase notification.
		if ("purchase_ok".equals(i.getAction())) {
			cancelNotification(11223);
         } else if ("pauseTorrents".equals(i.getAction())) {
             cancelNotification(114512);
		}
		// The new intent replaces the old one; it is processed by handleIntent on the next service
		// connection, which happens after resume rebinds.
		setIntent(i);
	}

	public void handleIntent() {
		
		Intent intent = getIntent();
		if (intent != null) {
			// A shutdown relaunch: the shutdown flag makes onDestroy unbind, stop the media server
			// and stop the service.
			if ("com.calremex.torrent.downloader.FINISH_ACTIVITY".equals(intent.getAction())) {
				shutdown = true;
				finish();
			}
			else if (mService != null
			        && mService.isCoreInitializedAndRunning()) {			        
				Uri uri = intent.getData();	
				if (uri != null) {
					torrentUrl = uri.toString();
					addTorrent(torrentUrl);
				}
				//wipe the action from the intent in case we go through onResume again
				intent.setData(null);
				intent.setAction(null);
				pendingIntent = false;
			}
			else {
				//Handling of the intent comes before the core is initialized
				pendingIntent = true;
			}
		}
	}

	@Override
	public void onPostResume() {
		super.onPostResume();
		// Restores the panes that onPause recorded with saveOpenedScreen, but only in the
		// landscape tablet layout.
		if(isTabletLandscape()) {
			if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("opened_settings", false) == true) {
				settingsScreenFragment();
			}
			if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("opened_details", false) == true) {
				showTorrentDetailsPanel();
			}
		}
	}
	
	//Check if the core service has done initialising
	protected void checkCore() {
		// The loading dialog is hidden only when the binding exists and the core reports itself
		// running. Callers are onResume, onServiceConnected and the MSG_CORE_STARTED handler.
		if (mIsBound
				&& mService != null) {
			if (mService.isCoreInitializedAndRunning()) {
				loadingDialog.hide();
			}
		}
	}
	

	private ImageView getProVersionButton;

	//Set up simple buttons for the handset
	private void setupButtons() {
		ImageView searchButton = (ImageView) findViewById(R.id.exit_button);
		searchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchTorrents();
			}
		});

		ImageView addButton = (ImageView) findViewById(R.id.add_button);
		addButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openTorrents(false);
			}
		});
		
		ImageView optionsButton = (ImageView) findViewById(R.id.options_button);
		optionsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				settingsScreen();
			}
		});
		
		ImageView feedsButton = (ImageView) findViewById(R.id.feeds_button);
		feedsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goToFeedsScreen();
			}
		});
		
		// Null on layouts without the pro button; its visibility starts from the current free or
		// paid state.
		if (getProVersionButton != null) {
			getProVersionButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					upgradeToProVersion();
				}
			});
			changeToolbarProButtonVisibility(VuzeApp.isFreeVersion());			
		}
		

	}

	private void goToFeedsScreen() {
		Intent intent = new Intent(this, FeaturedFeedsActivity.class);
		startActivity(intent);
	}

	public void doStartService() {
		// Started explicitly, so the service keeps running after unbinding; only doStopService
		// during shutdown ends it.
		startService(new Intent(getApplicationContext(), CoreProxyService.class));
    }
    
    public void doStopService() {
    	stopService(new Intent(getApplicationContext(), CoreProxyService.class));
    }
    
    public void doBindService() {
		// Bound through the application context; doUnbindService also unbinds through it, and the
		// two must match.
		getApplicationContext().bindService(new Intent(this, CoreProxyService.class), mConnection, Context.BIND_AUTO_CREATE);
	}
    
	public void showNewTorrentDialog(TorrentModel torrentModel) {
		AddTorrentDialogFragment newTorrentFragment = new AddTorrentDialogFragment();
		FragmentManager fragmentManager = getSupportFragmentManager();
		// The tag is how updateAddNewTorrentDialog and the folder-picker result (request 100) find
		// this dialog again later.
		newTorrentFragment.show(fragmentManager, "add_new_torrent_dialog");
		newTorrentFragment.setTorrentModel(torrentModel);
		newTorrentFragment.updateView();		
		//Request information such as progress, download speed and seeds
		if (mService != null) {
			// The answer comes back as SET_TORRENT_DETAILS, which refreshes the open dialog
			// through its tag.
			mService.getTorrentDetails(torrentModel.getId());
		}
	}
	
	protected void onTorrentAdded(AddedTorrentInfo torrentInfo) {		
		// A missing result or a missing name is reported as a failed add with an empty reason.
		if(torrentInfo == null || torrentInfo.getName() == null) {
			toastHandler.toast(getString(R.string.error_add_torrent, ""));
		}else {
			toastHandler.toast(getString(R.string.notif_torrent_added, torrentInfo.getName()));

			// If the service reports the Wi-Fi-only condition, the new torrent is paused at once.
			if (mService.isWifiOnlyCondition()) {
					mService.forcePauseTorrent(torrentInfo.getId());
			}

		}
	}

	protected void onTorrentAddedError(String msg) {
		toastHandler.toast(getString(R.string.error_add_torrent, msg), Toast.LENGTH_LONG);
	}
	
	private void addTorrent(String uri) {
		if(uri == null || uri.length() == 0)
			return;

		// indexOf(...) != 0 means "does not start with". Any text without a network, magnet or
		// content prefix is treated as a local path or a hash. "https" also passes the "http"
		// test.
		if (uri.indexOf("http") != 0 && uri.indexOf("https") != 0 && uri.indexOf("ftp") != 0 && uri.indexOf("magnet") != 0 && uri.indexOf("content") != 0) {
			//Local torrent file or torrent hash
			try {
				profilerAddTorrent.start();
				uri = URLDecoder.decode(uri, "UTF-8");
				uri = uri.replaceAll("^file:\\/\\/", "");
				// The service decides whether the text is a hash or a torrent file; anything else
				// gets the invalid-file dialog.
				if (CoreProxyService.isTorrentHash(uri)) {
					mService.addPendingTorrent(uri);
				}
				else if(CoreProxyService.isTorrentFile(uri)) {
					InputStream is = new FileInputStream(uri);
					mService.addPendingTorrent(is);
				}
				else {
					showOpenFileErrorDialog(getString(R.string.title_dialog_invalid_file), getString(R.string.msg_dialog_invalid_file_type_message));
				}
			} catch (Exception e) {
				e.printStackTrace();
				showOpenFileErrorDialog(getString(R.string.title_dialog_file_not_found), getString(R.string.msg_dialog_file_not_found_message));
			}
		} else if (uri.indexOf("content") == 0) { //content://bla or content://com.android.bla
			// Text from the open dialog arrives URL-encoded, a content Uri from an intent does not
			Uri contentUri = Uri.parse(uri.indexOf("content:") == 0 ? uri : Uri.decode(uri));
			InputStream contentIstream;
			try {
				contentIstream = this.getContentResolver().openInputStream(contentUri);
				// The stream is handed to the service together with the torrent data.
				mService.addPendingTorrent(contentIstream);
			} catch (Exception e) {
				e.printStackTrace();
				showOpenFileErrorDialog(getString(R.string.title_dialog_cannot_open_torrent), getString(R.string.msg_dialog_cannot_open_torrent));
			}
		} 
		else {
			// Network and magnet links are decoded and passed to the service as strings; the
			// service does the download.
			profilerAddTorrent.start();
			try {
				uri = URLDecoder.decode(uri, "UTF-8");
				mService.addPendingTorrent(uri);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				showOpenFileErrorDialog(getString(R.string.title_dialog_cannot_open_torrent), getString(R.string.msg_dialog_cannot_open_torrent));
			}
		}
	}
	
	/**
	 * Show error dialog if the file cannot be opened
	 * @param title - Title of dialog
	 * @param message - Reason for why the file cannot be opened
	 */
	public void showOpenFileErrorDialog(String title, String message) {
		
	    // The OK listener is empty because AlertDialog buttons already dismiss the dialog.
	    new AlertDialog.Builder(MainActivity.this) 
	   	.setTitle(title) 
	   	.setMessage(message) 
	   	.setCancelable(true)
	   	.setNeutralButton(android.R.string.ok, 
	   	    new DialogInterface.OnClickListener() { 
	   			public void onClick(DialogInterface dialog, int whichButton) { 
	   		} 
	   	}) 
	   	.show(); 
	}
	
	/**
	 * browse is true only when returning from the file browser, and only then is the field
	 * prefilled with torrentUrl.
	 */
	public void openTorrents(Boolean browse) {
		final Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setContentView(R.layout.open_torrent_layout);

        Button cancelButton = (Button) d.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new OnClickListener() {
        	@Override
            public void onClick(View v) {
	         	//Cancel		         	 
        		d.dismiss();
           }	
        });
        Button browseButton = (Button) d.findViewById(R.id.browse_button);
        browseButton.setOnClickListener(new OnClickListener() {
        	@Override
            public void onClick(View v) {
	    	   //Browse
	    	   //launch torrent browser activity
	           Intent browse = new Intent(MainActivity.this, BrowserActivity.class);
	           browse.putExtra("browse_path", Uri.parse(DOWNLOADS_FOLDER).toString());
	           // Request code 1 routes the chosen path back to onActivityResult, which reopens
	           // this dialog with the path prefilled.
	           startActivityForResult(browse, 1);
	     	   d.dismiss();
            }	
        });
        Button openButton = (Button) d.findViewById(R.id.open_button);
        openButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

        	   EditText torrentUrlText = (EditText) d.findViewById(R.id.torrentUrl);
	     	   // The text is URL-encoded here and decoded again in addTorrent. For example, "a
	     	   // b.torrent" becomes "a+b.torrent" and returns to "a b.torrent".
	     	   addTorrent(URLEncoder.encode(torrentUrlText.getText().toString()));
	     	   d.dismiss();
            }	
        });
        
        EditText torrentUrlText = (EditText) d.findViewById(R.id.torrentUrl);
        torrentUrlText.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, 
                    KeyEvent event) {
                boolean handled = false;
                // The keyboard's Done action does the same as the Open button.
                if (actionId == EditorInfo.IME_ACTION_DONE) {                	
             	   	EditText torrentUrlText = (EditText) d.findViewById(R.id.torrentUrl);
    	     	   	addTorrent(URLEncoder.encode(torrentUrlText.getText().toString()));
    	     	   	d.dismiss();                    
                    handled = true;
                }
                return handled;
            }
        });
        
        //Prefill the URL field only when returning from the file browser
        if(browse == false) {
        	torrentUrlText.setText("");
        }
        else {
        	torrentUrlText.setText(torrentUrl);
        }
        
		d.show();
	}
	
	
	public void searchTorrents() {
		// Analytics are logged only when enabled, while the screen is not finishing and a session
		// is active.
		if(VuzeApp.isFlurryEnabled && !isFinishing() && FlurryAgent.isSessionActive()) {
			FlurryAgent.logEvent("USER_CLICKED_SEARCH");
		}
		final Dialog searchDialog = new Dialog(this);
		searchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		searchDialog.setContentView(R.layout.search_torrent_layout);
		searchDialog.setTitle(R.string.search_torrents);

		final EditText torrentSearchText = (EditText) searchDialog.findViewById(R.id.torrentSearch);

		Button cancelButton = (Button) searchDialog.findViewById(R.id.cancel_search_button);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//Cancel
				searchDialog.dismiss();
			}
		});

		Button searchButton = (Button) searchDialog.findViewById(R.id.exit_button);
		searchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {					         	 
				performSearch(searchDialog, torrentSearchText);
			}
		});

		torrentSearchText.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) { 
				// Only the key-up of Enter triggers a search, so one press starts one search
				// instead of two.
				if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					performSearch(searchDialog, torrentSearchText );
					return true;
				}
				return false;
			}
		});		
		torrentSearchText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's search action also submits.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					performSearch(searchDialog, torrentSearchText);
					return true;
				}
				return false;
			}
		});
		searchDialog.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("vuze", "onActivityResult::req_code::" + requestCode);
        Log.d("vuze", "onActivityResult::result_code::" + resultCode);
		//Activity completed successfully
		if(resultCode==RESULT_OK) {
			// Request 1 is the file browser. The dialog is reopened before DOWNLOADS_FOLDER
			// changes, but its browse button reads the folder only when clicked, so it still sees
			// the new parent directory; for example, /sdcard/Movies/a.torrent gives
			// /sdcard/Movies.
			if(requestCode == 1 && data.hasExtra("browseKey")) {
				String result = data.getExtras().getString("browseKey");
				if(result != null && result.length() > 0) {
					torrentUrl = result;
					File f = new File(torrentUrl);
				    String absolutePath = f.getAbsolutePath();
					openTorrents(true);
	   		    	DOWNLOADS_FOLDER = absolutePath.substring(0,absolutePath.lastIndexOf(File.separator));
				}
			}
			else if(requestCode == 100) {
				String folderName = data.getExtras().getString("folder");
				if(folderName != null) {
					if(fragmentManager != null) {					
						AddTorrentDialogFragment dialog = (AddTorrentDialogFragment)fragmentManager.findFragmentByTag("add_new_torrent_dialog");
						if(dialog != null) {
							dialog.setDownloadFolder(folderName);
						}
					}
				}
			}
		}
		
		//result of the in-app purchase flow
		if(requestCode == 121) {
			if (resultCode == RESULT_OK){	
				Log.d("vuze", "onActivityResult::purchase_complete_handled" );				
				// Pro version purchased, confirm it against the inventory before setting shared preferences
				checkPurchaseStatus(true);
	
				String notificationContentShort = getString(R.string.purchase_completed_notification_content_short);
				String notificationContentLong = getString(R.string.purchase_completed_notification_content);
				String notificationTitle = getString(R.string.purchase_completed_notification_title);
				// The notification uses id 11223 and action "purchase_ok"; opening it leads to
				// onNewIntent, which cancels the same id.
				VuzeApp.sendNotification(getApplicationContext(), 11223, notificationContentLong, notificationContentShort, notificationTitle, "purchase_ok");
			}else {
				Log.d("vuze", "onActivityResult purchase failed" );
			}
		}

	}
	
	public void settingsScreen() {
		// Phones and portrait tablets open settings as a separate activity; landscape tablets use
		// settingsScreenFragment instead.
		Intent settings = new Intent(this, SettingsActivity.class);
		startActivity(settings);	
	}

	public void settingsScreenFragment() {
		//Replace whatever is in the fragment_container view with this fragment
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// A new settings fragment is created on every call and replaces whatever is in
		// frame_settings.
		settingsFragment = Fragment.instantiate(this, SettingsFragment.class.getName());
		ft.replace(R.id.frame_settings, settingsFragment).commit();

		// Reweights the three panes to 1.2 for the tabs and 0.9 each for the settings and extra
		// panes; closeSettingsFragment later sets them to 2.2, 0.8 and 0.
		if (this.isTabletLandscape()) {
			torrentTabsContainer = (FrameLayout) findViewById(R.id.torrent_tabs_ct);
			settingsMainLayout = (LinearLayout) findViewById(R.id.settings_main_layout);
			itemDetailExtraLayout = (LinearLayout) findViewById(R.id.item_detail_extra);
            LinearLayout.LayoutParams tabsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1.2f);

            LinearLayout.LayoutParams detailExtraParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            		ViewGroup.LayoutParams.MATCH_PARENT, (float) 0.9);
            
            LinearLayout.LayoutParams settingsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            		ViewGroup.LayoutParams.MATCH_PARENT, (float) 0.9);
			
			torrentTabsContainer.setLayoutParams(tabsParams);
			settingsMainLayout.setLayoutParams(settingsParams); //second item in a linear layout
			itemDetailExtraLayout.setLayoutParams(detailExtraParams);

		}
	}

	/**
	 * Keeps the stats handler from starting the battery monitor again on every tick; it is cleared
	 * when pausing or removing leaves no downloading torrents.
	 */
	private boolean isBatteryTimerRunning = false;

	public void checkNetworkStatus() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The "use_wifi_only" preference defaults to false.
		boolean wifiOnly = sharedPreferences.getBoolean("use_wifi_only", false);
		TextView tv = (TextView)findViewById(R.id.notifications_text);
		// Missing internet is checked first, then Wi-Fi-only with Wi-Fi off; only one message fits
		// the shared bar.
		if(NetworkInfo.haveInternetConnection(getApplicationContext()) == false) {
			tv.setText(R.string.notif_network_not_available);
			tv.setSelected(true);
			findViewById(R.id.notifications_view).setVisibility(View.VISIBLE);
		}
		else if(wifiOnly && NetworkInfo.isWifiEnabled(getApplicationContext()) == false) {
			tv.setText(R.string.notif_wifi_disabled);
			tv.setSelected(true);
			findViewById(R.id.notifications_view).setVisibility(View.VISIBLE);
		}
		else if (tv.getText().equals(getString(R.string.notif_network_not_available)) || 
				tv.getText().equals(getString(R.string.notif_wifi_disabled))) {
			findViewById(R.id.notifications_view).setVisibility(View.GONE);
		}
	}

	
	public void checkSDCardStatus() {
		TextView tv = (TextView)findViewById(R.id.notifications_text);
		// This shares the bar with the network check and likewise hides it only when its own
		// message is showing.
		if(CoreProxyService.isExternalStorageAvailable() == false) {
			tv.setText(R.string.notif_sdcard_not_available);
			tv.setSelected(true);
			findViewById(R.id.notifications_view).setVisibility(View.VISIBLE);
		}
		else if (tv.getText().toString().equals(getString(R.string.notif_sdcard_not_available))) {
			findViewById(R.id.notifications_view).setVisibility(View.GONE);
		}
	}
	
	public void checkDownloadDirIsWritable() {
		// Reads downloadDir from the core session. The check only shows a warning and never hides
		// the bar; the core triggers it with CHECK_INCOMING_TORRENT_PATH.
		File file = new File((String) mService.getSession().get(TransmissionSession.SessionField.downloadDir));
		if (!file.canWrite()) {
			TextView tv = (TextView)findViewById(R.id.notifications_text);
			tv.setText(getString(R.string.notif_dl_dir_not_writable, file.getPath()));
			tv.setSelected(true);
			findViewById(R.id.notifications_view).setVisibility(View.VISIBLE);
		}
	}
	
	public void timeoutStartCore(long time) {
		// The Handler is created on the UI thread in onResume, so the check runs there. Every
		// resume posts another check.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mService == null) {
					TextView textView = (TextView)fatalErrorDialog.findViewById(R.id.error_message_text);
					textView.setText(R.string.msg_dialog_init_failed);
					fatalErrorDialog.show();
				}
			}
		}, time);
	}
	
	public void doShutdown() {
		// Cleared before unbinding and stopping the core; onDestroy sets it back to true.
		shouldBindService = false;
		doUnbindService();
		if (mService != null) {
			mService.shutdown();
		}

		// The receiver relaunches this activity with this action. After the next binding,
		// handleIntent sees it, sets the shutdown flag and finishes, and onDestroy then stops the
		// media server and the service.
		Intent shutdownIntent = new Intent("com.calremex.torrent.downloader.FINISH_ACTIVITY");
		sendBroadcast(shutdownIntent);
	}
	
	/**
	 * Handler for incoming messages from the core proxy service.
	 */
	class CoreProxyIncomingHandler extends Handler {
	    @Override
	    public void handleMessage(Message msg) {
	    	// The handler is created when the activity is constructed on the UI thread, so every
	    	// message from the service is handled there and may touch views.
	    	switch (msg.what) { 
	        case CoreProxyService.MSG_TORRENT_ADDED: // torrent added
	        	// Stops the timer that addTorrent started and logs the duration in seconds with up
	        	// to four decimals.
	        	if(profilerAddTorrent.isRunning()) {
		    		profilerAddTorrent.stop();
		    		try {
						Log.d("Vuze UI Profiler", "Add torrent duration (including Core call): " + new DecimalFormat("0.####").format(profilerAddTorrent.getElapsedInSeconds()) + "s");
					} catch (ProfilerException e) {
						e.printStackTrace();
					}
		    	}
					
	        	onTorrentAdded((AddedTorrentInfo)msg.obj);
				// The battery monitor runs only for paid users, starting whenever a torrent is
				// added or restarted.
				if (!VuzeApp.isFreeVersion()) {
                    mService.runBatteryMonitor();
                }
	            break;
	        case CoreProxyService.MSG_BEFORE_RESUME_TORRENT:
	        	toastHandler.toast(getString(R.string.notif_before_resume_torrent));
	            break;
	        case CoreProxyService.MSG_TORRENTS_PAUSED:
	            // When pausing leaves no downloading torrents, the monitor stops and the running
	            // flag is cleared, so a later stats tick can start it again.
	            if(mService.getDownloadingTorrents().size() == 0) {
                    mService.stopBatteryMonitor();
                    isBatteryTimerRunning = false;
                }
	            break;
	        case CoreProxyService.MSG_BEFORE_PAUSE_TORRENTS:
	        case CoreProxyService.MSG_BEFORE_PAUSE_ALL_TORRENTS:
	            toastHandler.toast(getString(R.string.notif_before_pause_torrents));
	            break;
	        case CoreProxyService.MSG_BEFORE_PAUSE_TORRENT:
	            toastHandler.toast(getString(R.string.notif_before_pause_torrent));
	            break;
	        case CoreProxyService.MSG_BEFORE_RESUME_TORRENTS:
	        case CoreProxyService.MSG_BEFORE_RESUME_ALL_TORRENTS:
	            toastHandler.toast(getString(R.string.notif_before_resume_torrents));
	            break;
	        case CoreProxyService.MSG_UPDATE_GLOBAL_STATS: // global stats updated
            	// Needs the action-bar item to exist and API 11 or later for action views. The
            	// text shows the download speed first, then the upload speed.
            	if(speedStatus != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {

					Map<String, Object> status = mService.getGlobalStatus();
					double speedUp = (Double) status.get("speedUp");
					double speedDown = (Double) status.get("speedDown");
					String speedUpStr = Formatters.formatSpeed(speedUp);
					String speedDownStr = Formatters.formatSpeed(speedDown);

					TextView speedTextView = (TextView) speedStatus.getActionView();

					speedTextView.setText("↓ " + speedDownStr + ", ↑ " + speedUpStr);

					// Every stats tick rechecks the power lock while the screen is not finishing.
					if(isFinishing() == false) {
						checkAcquirePowerLock();
					}
            	}
            	// For paid users with incomplete stopped torrents, the monitor is started once,
            	// and the flag prevents restarts on later ticks.
            	if (mService != null && !VuzeApp.isFreeVersion() && mService.getIncompleteStoppedTorrentsIds().length > 0) {
                    if (isBatteryTimerRunning == false) {
						mService.runBatteryMonitor();
						isBatteryTimerRunning = true;
                    }
                }
	        	break;
            case CoreProxyService.MSG_TORRENTS_REMOVED:
                if (mService.getDownloadingTorrents().size() == 0) {
                    mService.stopBatteryMonitor();
                    isBatteryTimerRunning = false;
                }
                break;
	        case CoreProxyService.TORRENT_ADDED_ERROR: // adding a torrent failed
	        	onTorrentAddedError((String)msg.obj);
	        	break;
	        case CoreProxyService.MSG_BEFORE_ADD_TORRENT:
	            toastHandler.toast(getString(R.string.notif_before_add_torrent));
	            break;
	    	case CoreProxyService.MSG_BEFORE_RESTART_TORRENT:
				 toastHandler.toast(getString(R.string.notif_before_restart_torrent));
                if (!VuzeApp.isFreeVersion()) {
                    mService.runBatteryMonitor();
                }
		    	break;
	    	case CoreProxyService.MSG_RESTART_TORRENT: // torrent restarted
                // The message carries the torrent id as a boxed Integer. If the torrent is no
                // longer known, no toast appears.
                Integer id = (Integer)msg.obj;
                TorrentStatus torrent = mService.getTorrent(id);
                if (torrent != null) {
	                toastHandler.toast(getString(R.string.notif_restart_torrent, torrent.getName()));
                }
	            break;
	    	case CoreProxyService.MSG_BEFORE_DELETE_ALL_TORRENTS:
	    	case CoreProxyService.MSG_BEFORE_DELETE_TORRENTS:
	        	toastHandler.toast(getString(R.string.notif_before_delete_torrents));
	            break;
	    	case CoreProxyService.MSG_BEFORE_DELETE_TORRENT:
	    		toastHandler.toast(getString(R.string.notif_before_delete_torrent));
	            break;
            case CoreProxyService.SET_TORRENT_DETAILS: // torrent details updated
                // One update feeds both the tablet details pages and any open add-torrent dialog.
                updateTorrentDetailsFragments((TorrentModel)msg.obj);
                updateAddNewTorrentDialog((TorrentModel)msg.obj);
                break;
            case CoreProxyService.ON_TORRENT_DETAILS_RECEIVED_DEFERRED:
                //Get the details of the torrent entered by the user
                JSONObject result = (JSONObject)msg.obj;
                TorrentModel torrentModel = null;
                if(result != null) {
                    try {
						if (mService != null) {
							// "torrent_info" is either an AddedTorrentInfo, which also needs the
							// service's torrent client, or a TorrentStatus; without a service, no
							// model is built.
							if (result.get("torrent_info") instanceof AddedTorrentInfo) {
								torrentModel = new TorrentModel((AddedTorrentInfo) result.get("torrent_info"), mService.getTorrentClient());
							} else if (result.get("torrent_info") instanceof TorrentStatus) {
								torrentModel = new TorrentModel((TorrentStatus) result.get("torrent_info"));
							}
						}
                        // The add dialog opens only for a torrent that is new, has a model and is
                        // not a magnet link. getBoolean throws JSONException if "torrent_exists"
                        // is missing, and that is only logged.
                        if(result.getBoolean("torrent_exists") == false
								&& torrentModel != null
								&& !torrentModel.isMagnet()) {
                            showNewTorrentDialog(torrentModel);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
				if (!VuzeApp.isFreeVersion()) {
					mService.runBatteryMonitor();
				}

                break;
	        case CoreProxyService.MSG_CORE_STARTING: // core is starting
	            // Shows the loading dialog again if the core restarts after it was hidden.
	            if(loadingDialog != null && !loadingDialog.isShowing())
	                loadingDialog.show();
	            break;	        	
	    	case CoreProxyService.MSG_CORE_STARTED: // core started
	            if(loadingDialog.isShowing())
	                loadingDialog.hide();
	            
	            // Replays an intent whose link arrived before the core was running.
	            if(pendingIntent) {
	            	handleIntent();
	            }
                checkCore();
	            break;
            case CoreProxyService.CHECK_INCOMING_TORRENT_PATH:
                checkDownloadDirIsWritable();
                break;
	        case CoreProxyService.MSG_CORE_NOT_STARTED: // core failed to start
	            // The core failed to start: the loading dialog gives way to the fatal error
	            // dialog, whose button closes the activity.
	            loadingDialog.hide();
				TextView textView = (TextView)fatalErrorDialog.findViewById(R.id.error_message_text);
				textView.setText(R.string.msg_dialog_init_failed);
				fatalErrorDialog.show();
	            break;

	    	// Message codes not listed here go to the base Handler.
	    	default: super.handleMessage(msg);
	        }
	    }
	}
	
	/**
     * Target we publish for clients to send messages to IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(new CoreProxyIncomingHandler());
	
	/** 
	 * Monitor the connection status between CoreService & Activity classes
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is cast to the service's local binder type, so the service object is used
			// directly. The client is registered before anything else, so messages sent during the
			// following calls already reach the handler.
			mService = ((CoreProxyService.CoreProxyBinder) binder).getService();
			mIsBound = true;

			mService.registerClient(mMessenger);
			
			checkCore();
			//Handle a torrent link passed in the intent
			handleIntent();

			checkAcquirePowerLock();

			//also stop wifi timer
			mService.stopWifiLockTimer();
			// The service learns whether the user is on the free version on every connection.
			mService.isFreeVersion = VuzeApp.isFreeVersion();

		}

		// Android calls this only when the connection is lost unexpectedly, not after
		// unbindService, so it is treated as a fatal error.
		public void onServiceDisconnected(ComponentName className) {
			if (mService != null) {
				mService.unregisterClient(mMessenger);
			}
			mService = null;
			mIsBound = false;
			TextView textView = (TextView)fatalErrorDialog.findViewById(R.id.error_message_text);
			textView.setText(R.string.msg_dialog_init_failed);
			fatalErrorDialog.show();
		}	
	};
	
	void doUnbindService() {
		// The client is unregistered before the unbind so the service stops messaging a handler
		// that is going away; the flag keeps this from running twice.
		if (mIsBound) {
			if (mService != null) {
				mService.unregisterClient(mMessenger);
			}
			// Detach our existing connection.
			getApplicationContext().unbindService(mConnection);

			mIsBound = false;
		}
	}
	
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

			if(action.equals("com.calremex.torrent.downloader.FINISH_ACTIVITY")) {
				Intent i = new Intent(getApplicationContext(), MainActivity.class);

				// CLEAR_TOP brings this activity to the top so the FINISH_ACTIVITY intent can
				// reach handleIntent, as described in doShutdown.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.setAction("com.calremex.torrent.downloader.FINISH_ACTIVITY");

				startActivity(i);
			}
            // On a connectivity change, the notification bar is refreshed, and the purchase state
            // is queried again if the internet is available.
            if(action.equals("com.calremex.torrent.downloader.ACTION_ON_CONNECTIVITY_STATE_CHANGE")) {
                checkNetworkStatus();
                //If there is an internet connection, re-check the purchase status
                if(NetworkInfo.haveInternetConnection(getApplicationContext())) {
                    checkPurchaseStatus(true);
                }
            }
			
		}				
	};
	
	public void performSearch(Dialog dialog, EditText tSearchText) {
		if(VuzeApp.isFlurryEnabled && !isFinishing() && FlurryAgent.isSessionActive()) {
			FlurryAgent.logEvent("USER_PERFORMED_SEARCH");	
		}
		Uri uri;
		// An empty query only shows a toast, and the dialog stays open.
		if(tSearchText.getText().toString().equals("")) {
			toastHandler.toast(getString(R.string.empty_search));
		}
		else {
		
		// " torrent" is appended and the query is URL-encoded, so "ubuntu iso" becomes the query
		// text "ubuntu+iso+torrent" in a Google search opened in the browser.
		String torrentSearchName = tSearchText.getText().toString() + " torrent";
		try {
		    uri = Uri.parse("http://www.google.com/#q=" + URLEncoder.encode(torrentSearchName, "UTF-8"));
		}
		catch (UnsupportedEncodingException e) {
			//Should not happen
		   uri = Uri.parse("http://www.google.com/#q=" + torrentSearchName);
		}
		
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		dialog.dismiss();
		startActivity(intent);
		}

	}
	
	/*
	 * Torrent details view section for tablets 
	 */
	
	protected void updateTorrentDetailsFragments(TorrentModel torrentModel) {
        // The adapter exists only on landscape tablets, and each page reference stays null until
        // the pager has instantiated that page.
        if (mDetailsPagerAdapter != null) {
            TorrentFragment frDetails = mDetailsPagerAdapter.getDetailsFragment();
            TorrentFragment frFiles = mDetailsPagerAdapter.getFilesFragment();
            TorrentFragment frPeers = mDetailsPagerAdapter.getPeersFragment();
            TorrentFragment frTrackers = mDetailsPagerAdapter.getTrackersFragment();

            if(frDetails != null) {
                frDetails.setTorrentModel(torrentModel);
            }
            if(frFiles != null) {
                frFiles.setTorrentModel(torrentModel);
            }
            if(frPeers != null) {
                frPeers.setTorrentModel(torrentModel);
            }
            if(frTrackers != null) {
                frTrackers.setTorrentModel(torrentModel);
            }
        }
	}
	
	public void updateAddNewTorrentDialog(TorrentModel torrentModel) {
		AddTorrentDialogFragment frAddTorrent = (AddTorrentDialogFragment) fragmentManager.findFragmentByTag("add_new_torrent_dialog");
        if(frAddTorrent != null) {
            frAddTorrent.setTorrentModel(torrentModel);
            frAddTorrent.updateView();
        }
	}
	
	/**
	 * Four fixed pages: 0 details, 1 files, 2 peers, 3 trackers. getItem creates new fragments,
	 * but instantiateItem captures the instance actually attached, which may be one restored from
	 * saved state. The casts assume that all four classes extend TorrentFragment.
	 */
	private static class TorrentDetailsPagerAdapter extends FragmentStatePagerAdapter {
	    private FragmentManager mFragmentManager;
	    private TorrentFragment mDetailsFragment;
	    private TorrentFragment mFilesFragment;
	    private TorrentFragment mPeersFragment;
	    private TorrentFragment mTrackersFragment;
	    private final int mPagerId;
	 
	    public TorrentDetailsPagerAdapter(FragmentManager fmanager, int pagerId) {
	        super(fmanager);
	        mFragmentManager = fmanager;
	        mPagerId = pagerId;
	    }
	 
	    @Override
	    public int getCount() {
	        return 4;
	    }
	 
	    @Override
	    public Fragment getItem(int position) {
	        Fragment f = null;
	        switch(position) {
		        case 0:
		            f = new TorrentDetailsFragment();
		            break;
		        case 1:
		        	f = new TorrentFilesFragment();
		            break;
		        case 2:
		        	f = new TorrentPeersFragment();
		        	break;
		        case 3:
		        	f = new TorrentTrackersFragment();
		        	break;	
	        }
	        return f;
	    }   
	        
	    public TorrentFragment getDetailsFragment() {
	    	return mDetailsFragment;
	    }
	    public TorrentFragment getFilesFragment() {
	    	return mFilesFragment;
	    }
	    public TorrentFragment getPeersFragment() {
	    	return mPeersFragment;
	    }
	    public TorrentFragment getTrackersFragment() {
	    	return mTrackersFragment;
	    }
	    
	    @Override
	    public Object instantiateItem(ViewGroup container, int position) {
	        // FragmentStatePagerAdapter may return an existing fragment here instead of calling
	        // getItem, so the references are taken from this result.
	        Object fragment = super.instantiateItem(container, position);
	        if(position == 0) {
	            mDetailsFragment = (TorrentFragment)fragment;
	        }
	        else if(position == 1) {
	        	mFilesFragment = (TorrentFragment)fragment;
	        }else if(position == 2) {
	        	mPeersFragment  = (TorrentFragment)fragment;
	        }else if(position == 3) {
	        	mTrackersFragment = (TorrentFragment)fragment;
	        }
	        return fragment;
	    }   

	}

	public void initTorrentDetailsFragment() {

		FragmentManager fmanager = getSupportFragmentManager();
        mDetailsPagerAdapter = new TorrentDetailsPagerAdapter(fmanager, R.id.item_torrent_details_pager);

        mDetailsPager = (ViewPager) findViewById(R.id.item_torrent_details_pager);
        // The adapter is created before the pager, so updateTorrentDetailsFragments can run right
        // away; it simply finds no pages yet.
        mDetailsPager.setAdapter(mDetailsPagerAdapter);
        mDetailsPager.setCurrentItem(0);
        
        final Button btnDetails = (Button) findViewById(R.id.details_menu);
        final Button btnFiles = (Button) findViewById(R.id.files_menu);
        final Button btnPeers = (Button) findViewById(R.id.peers_menu);
        final Button btnTrackers = (Button) findViewById(R.id.trackers_menu);
        
        mDetailsPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
            @Override
            public void onPageSelected(int position) {
            	// setBackground exists only on API 16 and later, so older devices use
            	// setBackgroundResource. Every button is reset first, then the selected one is
            	// colored.
            	if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            		btnDetails.setBackground(getResources().getDrawable(R.drawable.selector_transparent_button));
                	btnFiles.setBackground(getResources().getDrawable(R.drawable.selector_transparent_button));
                	btnPeers.setBackground(getResources().getDrawable(R.drawable.selector_transparent_button));
                	btnTrackers.setBackground(getResources().getDrawable(R.drawable.selector_transparent_button));
            	}else {
            		btnDetails.setBackgroundResource(R.drawable.selector_transparent_button);
                	btnFiles.setBackgroundResource(R.drawable.selector_transparent_button);
                	btnPeers.setBackgroundResource(R.drawable.selector_transparent_button);
                	btnTrackers.setBackgroundResource(R.drawable.selector_transparent_button);
            	}
                torrentDetailsTab = position;
            	switch(position) {
	            	case 0:
	            		btnDetails.setBackgroundColor(getResources().getColor(R.color.selected));
	            		break;
	            	case 1:
	            		btnFiles.setBackgroundColor(getResources().getColor(R.color.selected));
	            		break;
	            	case 2:
	            		btnPeers.setBackgroundColor(getResources().getColor(R.color.selected));
	            		break;
	            	case 3:
	            		btnTrackers.setBackgroundColor(getResources().getColor(R.color.selected));
	            		break;
            	}
            	
            }
        });
                
        // Each tab button jumps the pager to its page, and the page listener above then updates
        // the highlight.
        btnDetails.setOnClickListener(new OnClickListener() {
        	@Override
			public void onClick(View v) {
				mDetailsPager.setCurrentItem(0);
			}
        });
        btnFiles.setOnClickListener(new OnClickListener() {
        	@Override
			public void onClick(View v) {
				mDetailsPager.setCurrentItem(1);
			}
        });
        btnPeers.setOnClickListener(new OnClickListener() {
        	@Override
			public void onClick(View v) {
				mDetailsPager.setCurrentItem(2);
			}
        });
        btnTrackers.setOnClickListener(new OnClickListener() {
        	@Override
			public void onClick(View v) {
				mDetailsPager.setCurrentItem(3);
			}
        });
	}

	public void showTorrentDetailsPanel() {
		if(mTorrentDetailsCt != null) {
			mTorrentDetailsCt.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideTorrentDetailsPanel() {
		if(mTorrentDetailsCt != null) {
			mTorrentDetailsCt.setVisibility(View.GONE);
		}
	}
	
	public void closeTorrentDetailsFragment() {
		// Only wires the close button; it hides the panel without removing its fragments. The
		// button is looked up without a null check, and this runs only in the landscape tablet
		// branch of initialiseTabs.
		ImageView closeButton = (ImageView) findViewById(R.id.close_details_button);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideTorrentDetailsPanel();	
			}
		});	
	}

	/*
	 * End of torrent details view section for tablets
	 */

	private void checkPurchaseStatus(boolean checkIntervalDisabled) {
		// The method does nothing unless the argument is true; every call here passes true.
		if(checkIntervalDisabled) {

			if (mHelperCheckStatus != null) {
				// A previous helper is told its async operation has ended and is disposed, so it
				// can be replaced while a query is still running.
				mHelperCheckStatus.flagEndAsync();
				mHelperCheckStatus.dispose();
			}
			
			String base64EncodedPublicKey = getKey();
			// The full key is appLicenseKey, then getKey's suffix, then this third piece.
			base64EncodedPublicKey += "YOUR_LICENSE_KEY_PART3";

			mHelperCheckStatus = new IabHelper(this, base64EncodedPublicKey);
			mHelperCheckStatus.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
		            if (!result.isSuccess()) {
			            // Oh no, there was a problem.
		            	Log.d("vuze", "VuzeBilling_Problem setting up In-app Billing: " + result);
		            }
		            else {
		            	Log.d("vuze", "VuzeBilling_Setup Billing Success ");
		            	//get sku list to query
		            	List<String> additionalSkuList = new ArrayList<String>();
				        additionalSkuList.add("vuzetorrentplus");
		            	// The helper is checked again because a later call may have replaced or
		            	// disposed it during setup. The query asks for details of the one product
		            	// id.
		            	if (mHelperCheckStatus != null) mHelperCheckStatus.queryInventoryAsync(true, additionalSkuList, mGotInventoryListener);
		            }
				}
		    });
		}
	}

	IabHelper.OnConsumeFinishedListener mTestConsumeListener = new
			IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase,
									  IabResult result) {
			Toast.makeText(MainActivity.this, "Consume is "+result.isSuccess(), Toast.LENGTH_LONG);
		}
	};

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // A failed query changes nothing, so the stored paid state stays as it was.
            if (result.isFailure()) {
        		Log.d("vuze", "VuzeBilling_Failed to query inventory: " + result);
            } else {
                
                Preferences preferences = VuzeApp.getInstance().getPreferences();

                Log.d("vuze", "VuzeBilling_query_inv_has_premium_purchase::" + inventory.hasPurchase("vuzetorrentplus"));
                
                Purchase p = inventory.getPurchase("vuzetorrentplus");
                String receivedDeveloperPayload = null;
                if (p != null) {
                	receivedDeveloperPayload = p.getDeveloperPayload();
                }
                
                // Does the user have the premium upgrade?
                if (inventory.hasPurchase("vuzetorrentplus") 
                		&& receivedDeveloperPayload != null
                		&& (receivedDeveloperPayload.compareTo("YOUR_DEVELOPER_PAYLOAD") == 0)) {
                    // user is premium now
                    preferences.setPaidVersion(true);
                    changeProButtonsVisibility(false);
                }
                else {
                    // user is not premium, but maybe he has given the incorrect payload when buying
                    preferences.setPaidVersion(false);
                    changeProButtonsVisibility(true);
                }
                
                //remember when the purchase was last queried
                preferences.setLastDateForQueryPurchase(System.currentTimeMillis());
            }
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Preferences preferences = VuzeApp.getInstance().getPreferences();
			Log.d("vuze", "VuzeBilling_onPurchaseFinished_result: " + result);
			Log.d("vuze", "VuzeBilling_onPurchaseFinished_isOk " + result.isSuccess());
			
            // The same ownership and payload test as the inventory check; a failed or mismatched
            // purchase changes nothing here, and onActivityResult queries the inventory again
            // afterward.
            if (!result.isFailure()
            		&& purchase != null
            		&& purchase.getDeveloperPayload() != null
            		&& (purchase.getDeveloperPayload().compareTo("YOUR_DEVELOPER_PAYLOAD") == 0)) {
                preferences.setPaidVersion(true);
                changeProButtonsVisibility(false);
			}
        }
    };
    
    private void upgradeToProVersion() {
    	//App is a pro version (purchased from other source), so quit.
		if(VuzeApp.isFreeVersion() == false) {
			return;
		}
		
		// Any older helper is always disposed, so the null check below always passes and every
		// click starts a fresh setup.
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
		//If not started yet, setup the IAB helper first
		if(mHelper == null) {
			String base64EncodedPublicKey = getKey();
			base64EncodedPublicKey += "YOUR_LICENSE_KEY_PART3";
			mHelper = new IabHelper(this, base64EncodedPublicKey);

			// Start setup. This is asynchronous and the specified listener
			// will be called once setup completes.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						// Oh no, there was a problem.
						Log.d("vuze", "VuzeBilling_Problem setting up In-app Billing: " + result);
					} else {
						// Have we been disposed of in the meantime? If so, quit.
						if (mHelper != null) {
							Log.d("vuze", "VuzeBilling_Setup Billing Success ");
							mHelper.flagEndAsync();
							// flagEndAsync clears any pending async flag before the flow starts;
							// 121 is the request code that onActivityResult checks.
							mHelper.launchPurchaseFlow(MainActivity.this, "vuzetorrentplus", 121, mPurchaseFinishedListener, "YOUR_DEVELOPER_PAYLOAD");
						}
					}
				}
			});
		}
		
		//force the purchase status to be queried again
		VuzeApp.getInstance().getPreferences().setLastDateForQueryPurchase(0L);
					
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.feeds_button:
			goToFeedsScreen();
			return true;
		case R.id.shutdown:
			doShutdown();
			return true;
		case R.id.search:
			searchTorrents();
			return true;
		case R.id.add:
			openTorrents(false);
			return true;
		case R.id.pauseAll:
			// The bulk actions are ignored while unbound.
			if(mIsBound) {
				mService.pauseAllTorrents();
			}
			return true;
		case R.id.resumeAll:
			if(mIsBound) {
				mService.resumeAllTorrents();
			}
			return true;
		case R.id.removeAll:
			if (mIsBound) {
				// The confirm dialog deletes data by default; tapping the label toggles the
				// checkbox too, and the checked state decides whether files are removed along with
				// the torrents.
				final Dialog d = new Dialog(this);
				d.setContentView(R.layout.confirm_delete_layout);
				d.setTitle(R.string.confirm_delete);
				
				TextView t = (TextView) d.findViewById(R.id.delete_dialog_text);
				t.setText(R.string.msg_dialog_delete_all_torrents);

				final CheckBox filesCheck = (CheckBox) d.findViewById(R.id.filesCheckBox);
				filesCheck.setChecked(true);
				
				Button deleteButton = (Button) d.findViewById(R.id.delete_btn);
				deleteButton.setOnClickListener(new View.OnClickListener() {
		        	@Override
		            public void onClick(View v) {	        		
		        		mService.removeAllTorrents(filesCheck.isChecked()); 
		        		d.dismiss();
		           }
		        });
		        Button cancelButton = (Button) d.findViewById(R.id.cancel_btn);
		        cancelButton.setOnClickListener(new View.OnClickListener() {
		        	@Override
		            public void onClick(View v) {
		        		d.dismiss();
		           }
		        });
				
				TextView label = (TextView)d.findViewById(R.id.delete_files_label);
		        label.setOnClickListener(new View.OnClickListener() {
		        	@Override
		            public void onClick(View v) {
		        		filesCheck.setChecked(!filesCheck.isChecked());
		           }
		        });	
	        
				d.show();
			}
			return true;
		case R.id.settings:
			// Landscape tablets open settings as a pane; other layouts open SettingsActivity.
			if (isTabletLandscape()) {
				settingsScreenFragment();
			}else {
				settingsScreen();
			}
			return true;	
		case R.id.consume_pro:
			// The consume item stays hidden (see changeMenuConsumeButtonVisibility), but the
			// action is still handled when it is shown.
			testConsumeProVersion();
			return true;
		case R.id.upgrade_to_pro:
			upgradeToProVersion();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	private void updateMenuTitles() {
		if(mMenu != null) {
			
		}
	}

	private void saveOpenedScreen(Boolean settings, Boolean details) {

		// Two separate synchronous commits, so both flags are on disk before onPause returns.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("opened_settings",settings).commit();
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("opened_details",details).commit();
	}

	/*
	 * Tablet layout
	 */

    public Boolean isTabletLandscape() {

    	// The layout variant decides the mode: only the landscape tablet layout contains
    	// tablet_horizontal.
    	View linearLayoutContainer = findViewById(R.id.tablet_horizontal);
		return (linearLayoutContainer != null);
    }

    public Boolean isTabletPortrait() {
    	View controls = findViewById(R.id.fullscreen_content_controls);
    	View linearLayoutContainer = findViewById(R.id.tablet_horizontal);
		// Portrait tablet means neither the handset controls nor the landscape container is
		// present.
		return (controls == null && linearLayoutContainer == null);
	}

    public Boolean isSettingsFragmentShowing() {
        // A settings fragment is open
        return (findViewById(R.id.settings_main_layout).getWidth() != 0);

    }

	public Boolean isDetailsFragmentShowing() {
		// A panel hidden with GONE measures 0 high after layout.
		return (findViewById(R.id.torrent_details_panel).getHeight() != 0);

	}


	/*
     * Called when an item in the torrent tabs is selected;
     * shows the matching torrent list.
     */
    public void onItemSelected(int id) {    	
    	// Callback from TorrentTabsFragment. 0, 1 and 2 select all, downloading and completed; any
    	// other id falls back to all. The same fragment instances are reused every time.
    	FragmentTransaction ft = fragmentManager.beginTransaction();

    	switch(id) {
    		case 0:
				ft.replace(R.id.item_torrents, fr_all_torrents).commit();
    			break;
    		case 1:
    			ft.replace(R.id.item_torrents, fr_downloading).commit();
    			break;
    		case 2: 
    			ft.replace(R.id.item_torrents, fr_completed).commit();
    			break;
    		default:
    			ft.replace(R.id.item_torrents, fr_all_torrents).commit();
    			break;		
    	}
    }   
    
    //Managers - used to replace fragments
    private Fragment fr_all_torrents;
    private Fragment fr_downloading;
    private Fragment fr_completed;

    /**
     * mHelper drives the purchase and test-consume flows; mHelperCheckStatus drives only the
     * inventory checks.
     */
    private IabHelper mHelper;
	private IabHelper mHelperCheckStatus;

	protected void changeProButtonsVisibility(boolean visible) {
		// Updates both the toolbar button and the menu item, because a layout may have either.
		changeToolbarProButtonVisibility(visible);
		changeMenuProButtonVisibility(visible);
	}
	
	protected void changeToolbarProButtonVisibility(boolean visible) {
		if (getProVersionButton != null) {
			if(visible) {
				getProVersionButton.setVisibility(View.VISIBLE);
			}else {
				getProVersionButton.setVisibility(View.GONE);
			}			
		}
	}
	
	protected void changeMenuProButtonVisibility(boolean visible) {
		// Does nothing until onCreateOptionsMenu has stored mMenu; onPrepareOptionsMenu applies
		// the state later anyway.
		changeMenuProButtonVisibility(visible, mMenu);
	}
	
	protected void changeMenuProButtonVisibility(boolean visible, Menu menu) {
		if(menu != null) {
			MenuItem upgradeItem = menu.findItem(R.id.upgrade_to_pro);
			if(upgradeItem != null) {
				upgradeItem.setVisible(visible);
			}
		}
	}

	protected void changeMenuConsumeButtonVisibility(Menu menu) {
		if(menu != null) {
			MenuItem consumeItem = menu.findItem(R.id.consume_pro);
			// The item is assumed present whenever a menu is given.
			consumeItem.setVisible(false);
		}
	}

	private void testConsumeProVersion() {
		// The stored purchase time is reset to 0 before the owned product is consumed, so the
		// state counts as never queried.
		VuzeApp.getInstance().getPreferences().setLastDateForQueryPurchase(0L);
		// Without a helper, setup runs first and the consume happens in its callback; with an
		// existing helper, the inventory is queried and consumed directly.
		if (mHelper == null) {
				String base64EncodedPublicKey = getKey();
				base64EncodedPublicKey += "YOUR_LICENSE_KEY_PART3";
			mHelper = new IabHelper(this, base64EncodedPublicKey);
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						// Oh no, there was a problem.
						Log.d("vuze", "VuzeBilling_Problem setting up In-app Billing: " + result);
					} else {
						// Have we been disposed of in the meantime? If so, quit.
						if (mHelper != null) {
							Log.d("vuze", "VuzeBilling_Setup Billing Success ");
							mHelper.flagEndAsync();
							mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
								public void onQueryInventoryFinished(IabResult result, Inventory inv) {
									Purchase item = inv.getPurchase("vuzetorrentplus");
									if (item != null && inv.hasPurchase("vuzetorrentplus")) {
										mHelper.consumeAsync(inv.getPurchase("vuzetorrentplus"), mTestConsumeListener);
									}
								}
							});
						}
					}
				}
			});
		}
		else {
			mHelper.flagEndAsync();
			mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
				public void onQueryInventoryFinished(IabResult result, Inventory inv) {
					Purchase item = inv.getPurchase("vuzetorrentplus");
					if (item != null && inv.hasPurchase("vuzetorrentplus")) {
						mHelper.consumeAsync(inv.getPurchase("vuzetorrentplus"), mTestConsumeListener);
					}
				}
			});
		}
	}

	private String getKey() {
		// Returns the first two key pieces; callers append the third before creating an IabHelper.
		return MainActivity.appLicenseKey + "YOUR_LICENSE_KEY_PART2";
	}

	public void closeSettingsFragment() {
		ImageView closeButton = (ImageView) findViewById(R.id.close_settings_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentTransaction ft = fragmentManager.beginTransaction();
				// On close, the details fragment goes back into frame_settings, and the panes get
				// weights 2.2 and 0.8 while settings collapses to 0×0, which
				// isSettingsFragmentShowing reads as closed.
				Fragment fr_details = Fragment.instantiate(MainActivity.this, TorrentDetailsFragment.class.getName());
				ft.replace(R.id.frame_settings, fr_details).commit();

				LinearLayout.LayoutParams tabsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 2.2f);

				LinearLayout.LayoutParams detailExtraParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT, (float) 0.8);

				LinearLayout.LayoutParams settingsParams = new LinearLayout.LayoutParams(0,
						0, (float) 0.0);

				// set new params
				torrentTabsContainer.setLayoutParams(tabsParams);
				settingsMainLayout.setLayoutParams(settingsParams); //second item in a linear layout
				itemDetailExtraLayout.setLayoutParams(detailExtraParams);

			}
		});
	}

	public void updateTorrentDetailsTicker(int torrentId) {
		if (mService != null) {
			// Starts the periodic refresh for one torrent and requests one update now, so the
			// panel does not wait for the first tick; replies arrive as SET_TORRENT_DETAILS, and
			// onPause stops the refresh.
			mService.startTorrentDetailsTicker(torrentId);
			mService.getTorrentDetails(torrentId);
		}
	}

	public void checkAcquirePowerLock() {
		if (mService != null) {
			// Does nothing while unbound; onServiceConnected and every stats tick call this again.
			mService.checkAcquirePowerLock();
		}
	}

	@Subscribe
	public void onMediaServerStarted(MediaServerStartedEvent event) {
		// Media-server events arrive only between the register and unregister calls in onResume
		// and onPause.
		updateMenuTitles();
		toastHandler.toast("Media server started.");
	}

	@Subscribe
	public void onMediaServerStopped(MediaServerStoppedEvent event) {
		updateMenuTitles();
		toastHandler.toast("Media server stopped.");
	}

	@Override
	protected String getFlurryAgentStartString() {
		return "STARTED_MAIN_ACTIVITY_SCREEN";
	}

	@Override
	protected String getFlurryAgentStopString() {
		return "STOPPED_MAIN_ACTIVITY_SCREEN";
	}
}
