/*
 * Runs the main torrent screen: it starts and binds to CoreProxyService, shows a loading dialog
 * until the core reports it has started, and turns the service's messages into toasts, dialogs and
 * torrent details updates. onResume starts the service, arms a 30 second timeout and binds;
 * onServiceConnected registers mMessenger so CoreProxyIncomingHandler receives updates, then hides
 * the loading dialog and acts on the launch intent. Torrents arrive from the launch intent, the
 * open dialog or the file browser; addTorrent sorts each URI into a local path, content URI or
 * remote link and hands it to the service. The layout in use decides between swipeable action bar
 * tabs and a tablet landscape mode, where side panes are opened and closed by changing
 * LinearLayout weights. Shutdown goes through a FINISH_ACTIVITY broadcast whose receiver
 * relaunches this activity with that action, so handleIntent sets the static shutdown flag and
 * onDestroy then stops the media server and the core service.
 */
package com.calremex.torrent.downloader;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ca.benow.transmission.model.AddedTorrentInfo;
import ca.benow.transmission.model.TorrentStatus;
import ca.benow.transmission.model.TransmissionSession;

import com.squareup.otto.Subscribe;
import com.calremex.torrent.downloader.activity.BaseActivity;
import com.calremex.torrent.downloader.activity.BrowserActivity;
import com.calremex.torrent.downloader.activity.SettingsActivity;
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
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TorrentTabsFragment.Callbacks so that, in the two-pane layout, the tab list fragment
 * reports the chosen list through onItemSelected.
 */
public class MainActivity extends BaseActivity implements TorrentTabsFragment.Callbacks
{
	public static boolean INCLUDE_REV_342 = true;
	public static boolean INCLUDE_REV_336 = true;

	private Menu mMenu;

	/**
	 * Set by handleIntent when the finish action arrives and read in onDestroy to decide whether
	 * the media server and core service are stopped. It is static and is reset in onCreate, so a
	 * fresh instance starts in normal mode.
	 */
	public static boolean shutdown = false;
	/**
	 * Start folder for the torrent file browser. It begins as the external storage Download folder
	 * with a trailing slash and is later replaced by the parent folder of the last file picked.
	 */
	String DOWNLOADS_FOLDER;

	private ViewPager pager;
	private FragmentManager fm;
	private PagerAdapter mPagerAdapter;
	/**
	 * Created once in initialiseTabs and reused, either as pager pages or as the content swapped
	 * into item_torrents by onItemSelected.
	 */
	private Fragment fr_all_torrents, fr_downloading, fr_completed, settingsFragment;
	/**
	 * Created lazily by torrentDetailsFragment and kept so that updateTorrentDetailsFragments can
	 * push new data into them; they stay null until the details pane has been opened once.
	 */
	private TorrentFragment frDetails,frFiles,frPeers,frTrackers;
	/**
	 * Looked up in settingsScreenFragment and reused by the close listener from
	 * closeSettingsFragment, which reads them without looking them up again.
	 */
	private LinearLayout itemDetailExtraLayout, settingsMainLayout;
	private FrameLayout torrentTabsContainer;

	/**
	 * Shown from onCreate until the core starts. It is hidden rather than dismissed, so
	 * MSG_CORE_STARTING can show it again.
	 */
	private Dialog loadingDialog = null;
	/**
	 * Built in onCreate and shown by the start timeout, by a lost service connection or by
	 * MSG_CORE_NOT_STARTED; its exit button finishes the activity.
	 */
	private Dialog fatalErrorDialog = null;
	private ProgressDialog progressDialog = null;
	
	private ActionBar actionBar;
	private ToastHandler toastHandler;

	/**
	 * True from onServiceConnected until doUnbindService or onServiceDisconnected; menu actions
	 * test it before calling mService.
	 */
	boolean mIsBound = false;
	protected CoreProxyService mService = null;
	/**
	 * Holds the last URI taken from an intent or the path returned by the browser, and prefills
	 * the open dialog when openTorrents(true) is called.
	 */
	private String torrentUrl = "";
	/**
	 * Set when an intent arrives before the core is running; MSG_CORE_STARTED checks it and runs
	 * handleIntent again.
	 */
	private boolean pendingIntent = false;

	/**
	 * Started in addTorrent for file paths and remote links and stopped by MSG_TORRENT_ADDED,
	 * which logs the elapsed time; content URIs do not start it.
	 */
	public Profiler profilerAddTorrent = new Profiler();

	/**
	 * Action bar item whose action view shows the global download and upload speeds on each
	 * MSG_UPDATE_GLOBAL_STATS.
	 */
	private MenuItem speedStatus = null;
	private Boolean settingsActivityShowing = false;
	private Boolean detailsActivityShowing = false;
	
	/**
	 * Index of the last selected details page, so a rebuilt details pager opens on the same page.
	 */
	private int torrentDetailsTab = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		/* Set them to false, because they might get turned to true if
		 * getIntent().getExtras() not null */
		settingsActivityShowing = false;
		detailsActivityShowing = false;
		shutdown = false;

		// show_settings and show_details extras let an intent open the settings or details pane
		// straight away.
		Bundle extras = getIntent().getExtras();

		if (extras != null)
		{
			if (extras.containsKey("show_settings"))
			{
				settingsActivityShowing = extras.getBoolean("show_settings");
			}
			if (extras.containsKey("show_details"))
			{
				detailsActivityShowing = extras.getBoolean("show_details");
			}
		}

		//FINISH and ON_CONNECTIVITY_STATE_CHANGE actions broadcast intent filters
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.calremex.torrent.downloader.FINISH_ACTIVITY");
		intentFilter.addAction("com.calremex.torrent.downloader.ACTION_ON_CONNECTIVITY_STATE_CHANGE");
		// Registered here and unregistered in onDestroy rather than in onPause, so a finish or
		// connectivity broadcast is still received while the activity is in the background.
		registerReceiver(broadcastReceiver, intentFilter);

		// Instantiating FragmentManager
		fm = getSupportFragmentManager();

		// torrent_tabs_ct exists only in layouts that have the tab list pane; the tag
		// "torrent_tabs" is how onStart finds the fragment again.
		if (findViewById(R.id.torrent_tabs_ct) != null) {
			// Create a new Fragment to be placed in the activity layout
			TorrentTabsFragment torrentTabsFragment = new TorrentTabsFragment();

			// In case this activity was started with special instructions from an
			// Intent, pass the Intent's extras to the fragment as arguments
			torrentTabsFragment.setArguments(getIntent().getExtras());

			// Put the fragment into the torrent tabs container
			fm.beginTransaction().replace(R.id.torrent_tabs_ct, torrentTabsFragment, "torrent_tabs").commit();
		}

		// Initializing the tabs
		initialiseTabs();

		// Resulting path ends in a slash, for example "/storage/emulated/0/Download/".
		DOWNLOADS_FOLDER = Environment.getExternalStorageDirectory().getPath() + "/Download/";
		// Assumes the application object is a VuzeApp, which owns the shared toast handler.
		toastHandler = ((VuzeApp)getApplicationContext()).getToastHandler();

		// Create loading dialog
		loadingDialog = new Dialog(this);
		loadingDialog.setContentView(R.layout.startup_screen);
		loadingDialog.setTitle("Loading...");
		loadingDialog.setCancelable(false);
		Button dialogButton = (Button) loadingDialog.findViewById(R.id.exit_button);
		dialogButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				doShutdown();
			}
		});
		loadingDialog.show();

		// Built now but only shown when startup or the service connection fails; its message text
		// is set each time before show.
		fatalErrorDialog = new Dialog(MainActivity.this);
		fatalErrorDialog.setContentView(R.layout.error_screen_layout);
		fatalErrorDialog.setTitle(R.string.fatal_error);
		fatalErrorDialog.setCancelable(false);
		Button exitButton = (Button) fatalErrorDialog.findViewById(R.id.error_button_exit);
		exitButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				fatalErrorDialog.dismiss();
				finish();
			}
		});
		
		// Opening panes here depends on views that initialiseTabs has already wired up.
		if (settingsActivityShowing) {
			settingsScreenFragment();
		}
		
		// Details are only opened when the tablet landscape layout, which has the details pane, is
		// in use.
		if (detailsActivityShowing && isTabletLandscape()) {
			torrentDetailsFragment();
		}
	}
	
	@Override
	protected int getLayoutResourceId()
	{
		return R.layout.activity_main;
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// When in two-pane layout, set the listview to highlight the selected list item
		// (We do this during onStart because at the point the listview is available.)
		if (fm.findFragmentByTag("torrent_tabs") != null) {
			((TorrentTabsFragment)fm.findFragmentByTag("torrent_tabs")).setActivateOnItemClick(true);
			((TorrentTabsFragment)fm.findFragmentByTag("torrent_tabs")).setActivatedPosition(0);
		}
	}

	@Override
	public void onResume()
	{
		// Order matters: the service is started before it is bound so that it outlives the
		// binding, and checkCore runs right after binding even though mService is usually still
		// null here; onServiceConnected repeats the check once the binder arrives.
		super.onResume();

		/* Show toasts while in the foreground */
		ToastHandler.setVisible(true);

		/* Register our event bus */
		BusProvider.getBus().register(this);

		// Start the service
		doStartService();

		// If core is not started within 30 seconds, notify the user
		timeoutStartCore(30000);

		// Then bind activity/service to one another
		doBindService();

		// Check whether core has started after binding
		checkCore();

		// Both checks share the notifications banner, so a later check can replace the message an
		// earlier one set.
		checkNetworkStatus();

		checkSDCardStatus();

		/* In case the user has changed the keep device awake preference */
		checkAcquirePowerLock();
	}

	@Override
	public void onPause()
	{
		/* Hide toasts while in the background */
		ToastHandler.setVisible(false);

		/* Invalidate the torrent details ticker */
		if (mService != null) {
			// Stops the service polling torrent details while no details view is visible.
			mService.stopTorrentDetailsTicker();
		}

		/* Unregister our event bus */
		BusProvider.getBus().unregister(this);

		// Runs after the bus is unregistered and unregisters the messenger before unbinding, so no
		// more handler messages arrive for a paused activity.
		doUnbindService();

		// Reset the settings pane and remember which panes were open
		if (isTabletLandscape()) {
			// In tablet landscape the settings frame is reset to a details fragment, and which
			// side panes are open is saved so that onPostResume can reopen them.
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			Fragment frag = Fragment.instantiate(this,
					TorrentDetailsFragment.class.getName());
			ft.replace(R.id.frame_settings, frag).commit();
			// Pane visibility is judged from the current view sizes, which the fragment
			// replacement just queued does not change.
			saveOpenedScreen(isSettingsFragmentShowing(), isDetailsFragmentShowing());
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		// Dismissing the dialog before the window goes away avoids leaking it.
		if (loadingDialog != null)
			loadingDialog.dismiss();

		/* Shutdown the media server if the app is shutting down */
		if (shutdown) {
			// The media server and core service keep running after the activity closes unless the
			// user asked for a shutdown.
			MediaServerService.stopMediaServer(this);

			/* Stop the core service */
			doStopService();
		}

		/* Unregister our broadcast receiver */
		unregisterReceiver(broadcastReceiver);

		/* Release the power lock */
		if (mService != null) {
			// The service may outlive this activity, so its wake lock is released here.
			mService.releasePowerLock();
		}

		super.onDestroy();
	}

	/**
	 * Create the options menu and collect references to some of the menu items
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.torrents_options_menu, menu);

		/* Save a reference to the menu */
		mMenu = menu;

		// Reference to our action speedStatus MenuItem
		speedStatus = menu.findItem(R.id.action_bar_status_txt);

		/* Update targeted menu items */
		updateMenuTitles();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Phone and tablet portrait layouts get three action bar tabs backed by a ViewPager; tablet
	 * landscape shows the all-torrents list in item_torrents and wires the close buttons of the
	 * side panes.
	 */
	public void initialiseTabs()
	{
		// Instantiating fragments list
		List<Fragment> fragments = new Vector<Fragment>();

		fr_all_torrents = Fragment.instantiate(this, AllTorrentsFragment.class.getName());
		fr_downloading = Fragment.instantiate(this, DownloadingFragment.class.getName());
		fr_completed = Fragment.instantiate(this, CompletedFragment.class.getName());

		// Getting instance of ActionBar from Activity Base class
		actionBar = getSupportActionBar();

		// Hide the title
		actionBar.setDisplayShowTitleEnabled(false);

		// Enable Tabs on Action Bar
		if (!isTabletLandscape()) {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

			// Adding Tabs
			fragments.add(fr_all_torrents);
			fragments.add(fr_downloading);
			fragments.add(fr_completed);

			mPagerAdapter = new PagerAdapter(fm, fragments);
			pager = (ViewPager) findViewById(R.id.main_pager);
			pager.setAdapter(mPagerAdapter);
			// With three pages, a limit of 2 keeps every page alive whichever one is showing, so
			// lists are not rebuilt when swiping.
			pager.setOffscreenPageLimit(2);

			// Tabs are added in the same order as the fragments list, so tab position and pager
			// position refer to the same list.
			actionBar.addTab(actionBar.newTab().setText(getResources().getString(R.string.allTorrents_tab)).setTabListener(tabListener));

			actionBar.addTab(actionBar.newTab().setText(getResources().getString(R.string.downloading_tab)).setTabListener(tabListener));

			actionBar.addTab(actionBar.newTab().setText(getResources().getString(R.string.completed_tab)).setTabListener(tabListener));

			// Together with tabListener this keeps both controls in step: tapping a tab moves the
			// pager and swiping the pager selects the tab.
			pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
			{
				@Override
				public void onPageSelected(int position)
				{
					// Keep the selected action bar tab in sync with the pager
					actionBar.setSelectedNavigationItem(position);
				}
			});
			
			// isTabletPortrait is false when the phone controls view exists, so the search, add
			// and options buttons are only wired when they are in the layout.
			if (!isTabletPortrait()) {
				
				setupButtons();
			}

		} else {
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.item_torrents, fr_all_torrents).commit();
			// Both calls only attach click listeners to the close buttons; they do not change the
			// panes now.
			closeTorrentDetailsFragment();
			closeSettingsFragment();
		}

	}
	
	ActionBar.TabListener tabListener = new ActionBar.TabListener()
	{
		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
		{
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
		{
			// Tab positions 0 to 2 match the pager pages built in initialiseTabs.
			pager.setCurrentItem(tab.getPosition());
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
		{
		}
	};

	@Override
	protected void onNewIntent(Intent i)
	{
		super.onNewIntent(i);

		// Replacing the stored intent makes the next handleIntent act on the newest intent;
		// handling itself waits for the service connection or core start.
		setIntent(i);
	}

	public void handleIntent()
	{
		// Called from onServiceConnected and after MSG_CORE_STARTED, since adding a torrent needs
		// a bound service with a running core.
		Intent intent = getIntent();
		if (intent != null)
		{
			// Before looking at what is actually contained within the intent,
			// see if the service has already started. If it hasn't then set
			// the pendingIntent flag to true and return.

			if ("com.calremex.torrent.downloader.FINISH_ACTIVITY".equals(intent.getAction()))
			{
				// Setting the flag before finish makes onDestroy stop the media server and core
				// service.
				shutdown = true;
				finish();
			}
			else if (mService != null && mService.isCoreInitializedAndRunning())
			{
				// The data URI can be a file, content, magnet or web link; addTorrent decides how
				// to load it.
				Uri uri = intent.getData();

				if (uri != null)
				{
					torrentUrl = uri.toString();
					addTorrent(torrentUrl);
				}

				// Since intent has been handled, clear its data and action so
				// onResume doesn't react to this intent again
				intent.setData(null);
				// Clearing data and action stops the same torrent from being added again when the
				// service reconnects after a later resume.
				intent.setAction(null);
				pendingIntent = false;
			}
			else
			{
				// MSG_CORE_STARTED sees this flag and calls handleIntent again once the core is
				// up.
				pendingIntent = true;
			}
		}
	}
	
	@Override
	public void onPostResume() {
		super.onPostResume();
		
		// Restores the panes recorded by saveOpenedScreen in onPause; both default to closed.
		if (isTabletLandscape()) {
			// Restores last state of item
			if (PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getBoolean("opened_settings", false)) {
				settingsScreenFragment();
			}
			
			// Restores last state of item
			if (PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getBoolean("opened_details", false)) {
				torrentDetailsFragment();
			}
		}
	}

	protected void checkCore()
	{
		// If core has already started (it might not have during onCreate) then
		// hide the loading dialog
		if (mIsBound && mService != null && mService.isCoreInitializedAndRunning())
		{
			// Called both after binding and after MSG_CORE_STARTED, so the dialog is hidden
			// whichever event comes last.
			loadingDialog.hide();
		}
	}

	private void setupButtons()
	{
		// These image buttons exist only in the phone layout, which is why initialiseTabs calls
		// this only for it.
		ImageView searchButton = (ImageView) findViewById(R.id.exit_button);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchTorrents();
			}
		});

		ImageView addButton = (ImageView) findViewById(R.id.add_button);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openTorrents(false);
			}
		});

		ImageView optionsButton = (ImageView) findViewById(R.id.options_button);
		optionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				settingsScreen();
			}
		});
	}

	public void doStartService()
	{
		// A started service keeps running after unbinding; doStopService is the matching stop,
		// used only on shutdown.
		startService(new Intent(getApplicationContext(), CoreProxyService.class));
	}

	public void doStopService()
	{
		stopService(new Intent(getApplicationContext(), CoreProxyService.class));
	}

	public void doBindService()
	{
		// Binds through the application context, and doUnbindService unbinds through the same
		// context, which Android requires for the same connection.
		getApplicationContext().bindService(new Intent(this, CoreProxyService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	void doUnbindService()
	{
		// Unbinding a connection that is not bound throws an IllegalArgumentException, so the flag
		// guards against repeated pauses.
		if (mIsBound)
		{
			if (mService != null)
			{
				// Detach from our existing connection.
				mService.unregisterClient(mMessenger);
			}
			getApplicationContext().unbindService(mConnection);
			mIsBound = false;
		}
	}

	private ServiceConnection mConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder is the service's local binder, so the service object is used directly in
			// this process.
			mService = ((CoreProxyService.CoreProxyBinder) binder).getService();
			mIsBound = true;

			// The messenger is registered before anything else so that core status messages sent
			// from here on reach CoreProxyIncomingHandler.
			mService.registerClient(mMessenger);

			// Check if core is initialized
			checkCore();

			// The intent is only acted on now because addTorrent calls into mService.
			handleIntent();

			// Acquire the power lock if necessary
			checkAcquirePowerLock();
		}

		// Called when the service process goes away unexpectedly; the state is cleared and the
		// fatal error dialog offers an exit.
		public void onServiceDisconnected(ComponentName className)
		{
			if (mService != null) {
				mService.unregisterClient(mMessenger);
			}

			mService = null;
			mIsBound = false;

			((TextView) fatalErrorDialog.findViewById(R.id.error_message_text)).setText(R.string.msg_dialog_init_failed);
			fatalErrorDialog.show();
		}
	};

	/**
	 * Display a dialog allowing the user to select the download folder and
	 * start state of the new torrent
	 * @param torrentModel 
	 */
	public void showNewTorrentDialog(TorrentModel torrentModel) {
		// The "add_new_torrent_dialog" tag lets onActivityResult and updateTorrentDetailsFragments
		// find this dialog later to set its folder or refresh its data.
		AddTorrentDialogFragment dialog = new AddTorrentDialogFragment();
		// Show the add torrent dialog
		dialog.show(getSupportFragmentManager(), "add_new_torrent_dialog");
		dialog.setTorrentModel(torrentModel);
		dialog.updateView();

		if (mService != null) {
			// Asks the service for the torrent's details; when SET_TORRENT_DETAILS arrives,
			// updateTorrentDetailsFragments finds the dialog by its tag and refreshes it.
			mService.getTorrentDetails(torrentModel.getId());
		}
	}
	
	protected void onTorrentAdded(AddedTorrentInfo torrentInfo) {
		// A missing info object or name is reported as a failed add, with an empty reason.
		if (torrentInfo != null && torrentInfo.getName() != null) {
			toastHandler.toast(getString(R.string.notif_torrent_added, torrentInfo.getName()));

			// Under the wifi-only condition a new torrent is paused at once, so it does not start
			// on mobile data.
			if (mService.isWifiOnlyCondition()) {
				mService.forcePauseTorrent(torrentInfo.getId());
			}
		} else {
			toastHandler.toast(getString(R.string.error_add_torrent, ""));
		}
	}

	protected void onTorrentAddedError(String errorMessage) {
		// Failures use the long toast so that the error text stays readable.
		toastHandler.toast(getString(R.string.error_add_torrent, errorMessage), Toast.LENGTH_LONG);
	}
    
	// Open torrent from sdcard
	private void addTorrent(String uri)
	{
		if (uri != null && uri.length() != 0)
		{
			if (uri.indexOf("http") != 0 && uri.indexOf("https") != 0 && uri.indexOf("ftp") != 0 && uri.indexOf("magnet") != 0 && uri.indexOf("content") != 0)
			{
				// Uri "file://"
				try
				{
					profilerAddTorrent.start();

					String decodedPath = URLDecoder.decode(uri, "UTF-8");

					// Remove all ocurrences of "file://" at the beginning
					decodedPath = decodedPath.replaceAll("^file:\\/\\/", "");

					// The hash test comes first, so a bare hash is sent to the service as text
					// instead of being opened as a file.
					if (CoreProxyService.isTorrentHash(decodedPath))
					{
						mService.addPendingTorrent(decodedPath);
					}
					else if (CoreProxyService.isTorrentFile(decodedPath))
					{
						FileInputStream is = new FileInputStream(decodedPath);
						mService.addPendingTorrent(is);
					}
					else
					{
						showOpenFileErrorDialog(getString(R.string.title_dialog_invalid_file), getString(R.string.msg_dialog_invalid_file_type_message));
					}
				}
				catch (Exception e)
				{
					// Any failure here, including a missing file or an unreadable stream, gets the
					// file not found message.
					e.printStackTrace();

					showOpenFileErrorDialog(getString(R.string.title_dialog_file_not_found), getString(R.string.msg_dialog_file_not_found_message));
				}
			}
			else if (uri.indexOf("content") == 0) {

				// Text from the open dialog arrives URL-encoded, a content Uri from an intent does not
				Uri contentUri = Uri.parse(uri.indexOf("content:") == 0 ? uri : Uri.decode(uri));
				try {

					// The content resolver is used because content URIs are not file paths and
					// cannot be opened with FileInputStream.
					InputStream contentIstream = getContentResolver().openInputStream(contentUri);
					mService.addPendingTorrent(contentIstream);
				} catch (Exception e) {
					e.printStackTrace();
					showOpenFileErrorDialog(getString(R.string.title_dialog_cannot_open_torrent), getString(R.string.msg_dialog_cannot_open_torrent));
				}

			}
			else
			{
				// Example: typed "magnet:?xt=abc" arrives as "magnet%3A%3Fxt%3Dabc", still starts
				// with "magnet", and is decoded back to "magnet:?xt=abc" before being passed to
				// the service.
				profilerAddTorrent.start();

				String decodedPath;
				try
				{
					decodedPath = URLDecoder.decode(uri, "UTF-8");
					mService.addPendingTorrent(decodedPath);
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();

					showOpenFileErrorDialog(getString(R.string.title_dialog_cannot_open_torrent), getString(R.string.msg_dialog_cannot_open_torrent));
				}
			}
		}
	}

	public void showOpenFileErrorDialog(String title, String message)
	{
		new AlertDialog.Builder(MainActivity.this)
			.setTitle(title)
			.setMessage(message)
			.setCancelable(true)
			.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				// Empty listener: the neutral button only closes the dialog.
				public void onClick(DialogInterface dialog, int whichButton) {}
			}).show();
	}

	// Dialog window
	public void openTorrents(Boolean browse)
	{
		// With browse true the URL field is prefilled with torrentUrl, the path onActivityResult
		// just received from the browser; with false it starts empty.
		final Dialog d = new Dialog(MainActivity.this);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);

		d.setContentView(R.layout.open_torrent_layout);
		// Cancel button
		Button cancelButton = (Button) d.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				d.dismiss();
			}
		});

		// Launch file browser from dialog
		Button browseButton = (Button) d.findViewById(R.id.browse_button);
		browseButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent browse = new Intent(MainActivity.this, BrowserActivity.class);

				// Sending files path to open
				browse.putExtra("browse_path", Uri.parse(DOWNLOADS_FOLDER).toString());
				// Request code 1 is the one onActivityResult treats as a browser result.
				startActivityForResult(browse, 1);

				d.dismiss();
			}
		});

		// Open button
		Button openButton = (Button) d.findViewById(R.id.open_button);
		openButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				EditText torrentUrlText = (EditText) d.findViewById(R.id.torrentUrl);
				// Encoding here pairs with the decode steps in addTorrent, which still sort the
				// text by its unchanged prefix; for example "/sdcard/a.torrent" becomes
				// "%2Fsdcard%2Fa.torrent", matches no prefix, and decodes back to the path.
				addTorrent(URLEncoder.encode(torrentUrlText.getText().toString()));

				d.dismiss();
			}
		});

		EditText torrentUrlText = (EditText) d.findViewById(R.id.torrentUrl);
		torrentUrlText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				// The keyboard's Done action does the same as the Open button.
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					EditText torrentUrlText = (EditText) d.findViewById(R.id.torrentUrl);
					addTorrent(URLEncoder.encode(torrentUrlText.getText().toString()));

					d.dismiss();
					handled = true;
				}
				return handled;
			}
		});

		torrentUrlText = (EditText) d.findViewById(R.id.torrentUrl);
		if (!browse) {
			torrentUrlText.setText("");
		} else {
			torrentUrlText.setText(torrentUrl);
		}

		d.show();
	}

	// Dialog window for searching torrents
	public void searchTorrents()
	{
		// The search can be triggered three ways, by the button, a hardware Enter key or the
		// keyboard's search action, and each one calls performSearch.
		Dialog searchDialog = new Dialog(MainActivity.this);
		searchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		searchDialog.setContentView(R.layout.search_torrent_layout);
		searchDialog.setTitle(R.string.search_torrents);
		EditText torrentSearchText = (EditText) searchDialog.findViewById(R.id.torrentSearch);
		// Cancel Button
		Button cancelButton = (Button) searchDialog.findViewById(R.id.cancel_search_button);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				searchDialog.dismiss();
			}
		});

		// Search Button
		Button searchButton = (Button) searchDialog.findViewById(R.id.exit_button);
		searchButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				performSearch(searchDialog, torrentSearchText);
			}
		});

		torrentSearchText.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Only Enter on key-up is consumed; other keys return false so the EditText still
				// handles typing.
				boolean handled = true;
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER)
				{
					performSearch(searchDialog, torrentSearchText);
				}
				else
				{
					handled = false;
				}
				return handled;
			}
		});

		torrentSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					performSearch(searchDialog, torrentSearchText);

					handled = true;
				}
				return handled;
			}
		});

		searchDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled results are ignored. Request code 1 comes from the file browser; code 100
		// carries a chosen folder for the open add torrent dialog.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1)
			{
				if (data.hasExtra("browseKey")) {
					String result = data.getExtras().getString("browseKey");
					if (result != null && result.length() > 0) {
						torrentUrl = result;
						
						// Example: "/sdcard/Download/x.torrent" gives DOWNLOADS_FOLDER
						// "/sdcard/Download", the browser's next start folder; unlike the initial
						// value it has no trailing slash.
						File f = new File(torrentUrl);
						String absolutePath = f.getAbsolutePath();
						// Reopens the open dialog with the picked path already filled in, so the
						// user confirms it with Open.
						openTorrents(true);
						DOWNLOADS_FOLDER = absolutePath.substring(0, absolutePath.lastIndexOf(File.separator));
					}
				}
			}
			else if (requestCode == 100) {
				String folderName = data.getExtras().getString("folder");
				if (folderName != null && fm != null)
				{
					// The dialog is looked up by its tag; if it has already gone, the folder is
					// dropped.
					AddTorrentDialogFragment dialog = (AddTorrentDialogFragment)fm.findFragmentByTag("add_new_torrent_dialog");
					if (dialog != null) {
						dialog.setDownloadFolder(folderName);
					}
				}
			}
		}
	}

	// Settings screen
	public void settingsScreen()
	{
		Intent settings = new Intent(MainActivity.this, SettingsActivity.class);
		startActivity(settings);
	}

	/* Fragment settings fragment in dual pane mode */
	public void settingsScreenFragment()
	{
		// The new settings fragment replaces whatever the settings frame held, such as the details
		// fragment put there in onPause.
		FragmentTransaction ft = fm.beginTransaction();
		settingsFragment = Fragment.instantiate(this, SettingsFragment.class.getName());
		ft.replace(R.id.frame_settings, settingsFragment).commit();


		// Weights of 1.2, 0.9 and 0.9 give space back to the collapsed settings pane while the tab
		// list keeps the largest share; closeSettingsFragment collapses it again with weights of
		// 2.2, 0.8 and 0.
		if (isTabletLandscape()) {
			torrentTabsContainer = (FrameLayout) findViewById(R.id.torrent_tabs_ct);
			settingsMainLayout = (LinearLayout) findViewById(R.id.settings_main_layout);
			itemDetailExtraLayout = (LinearLayout) findViewById(R.id.item_detail_extra);

			LinearLayout.LayoutParams tabsParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.2f);

			LinearLayout.LayoutParams detailExtraParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0.9f);

			LinearLayout.LayoutParams settingsParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0.9f);

			torrentTabsContainer.setLayoutParams(tabsParams);
			settingsMainLayout.setLayoutParams(settingsParams);
			itemDetailExtraLayout.setLayoutParams(detailExtraParams);
		}
	}


	public void checkNetworkStatus()
	{
		// A missing connection takes priority over the wifi-only warning, and the banner is only
		// hidden when it shows one of these two messages, so an SD card or download folder warning
		// stays visible.
		boolean wifiOnly = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("use_wifi_only", false);
		TextView tv = (TextView) findViewById(R.id.notifications_text);
		if (!NetworkInfo.haveInternetConnection(getApplicationContext()))
		{
			tv.setText(R.string.notif_network_not_available);
			// Selecting the TextView is what lets a marquee text scroll.
			tv.setSelected(true);
			findViewById(R.id.notifications_view).setVisibility(View.VISIBLE);
		}
		else if (wifiOnly && !NetworkInfo.isWifiEnabled(getApplicationContext()))
		{
			tv.setText(R.string.notif_wifi_disabled);
			tv.setSelected(true);
			findViewById(R.id.notifications_view).setVisibility(View.VISIBLE);
		}
		else if (tv.getText().equals(getString(R.string.notif_network_not_available)) || tv.getText().equals(getString(R.string.notif_wifi_disabled)))
		{
			findViewById(R.id.notifications_view).setVisibility(View.GONE);
		}
	}

	public void checkSDCardStatus()
	{
		TextView tv = (TextView) findViewById(R.id.notifications_text);
		// Like checkNetworkStatus, the banner is hidden only if it is showing this check's own
		// message.
		if (!CoreProxyService.isExternalStorageAvailable())
		{
			tv.setText(R.string.notif_sdcard_not_available);
			tv.setSelected(true);
			findViewById(R.id.notifications_view).setVisibility(View.VISIBLE);
		}
		else if (tv.getText().equals(getString(R.string.notif_sdcard_not_available)))
		{
			findViewById(R.id.notifications_view).setVisibility(View.GONE);
		}
	}

	public void checkDownloadDirIsWritable() {

		// Reads the download folder from the service's session; this check shows the warning but
		// has no branch that hides it.
		File file = new File((String) mService.getSession().get(TransmissionSession.SessionField.downloadDir));
		if (!file.canWrite()) {

			TextView tv = (TextView) findViewById(R.id.notifications_text);
			tv.setText(getString(R.string.notif_dl_dir_not_writable, file.getPath()));
			tv.setSelected(true);
			findViewById(R.id.notifications_view).setVisibility(View.VISIBLE);
		}
	}

	public void timeoutStartCore(long time)
	{
		// The Handler is created on the calling thread, the main thread from onResume, and the
		// check runs there after the given delay. Only a missing service connection counts as
		// failure; a bound service whose core is slow is reported by MSG_CORE_NOT_STARTED instead.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (mService == null)
				{
					((TextView) fatalErrorDialog.findViewById(R.id.error_message_text)).setText(R.string.msg_dialog_init_failed);
					fatalErrorDialog.show();
				}
			}
		}, time);
	}

	/**
	 * The core is shut down first, when the service is connected. The broadcast then makes the
	 * receiver relaunch this activity with the finish action.
	 */
	public void doShutdown() {

		// Stop core service
		if (mService != null)
			mService.shutdown();

		// Finish activity
		Intent shutdownIntent = new Intent("com.calremex.torrent.downloader.FINISH_ACTIVITY");
		// The broadcast reaches this activity's receiver even if the service is not connected, so
		// the activity still closes.
		sendBroadcast(shutdownIntent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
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
			// The bound flag guards the calls, since mService is null until the service connects.
			if (mIsBound)
				mService.pauseAllTorrents();
			return true;
		case R.id.resumeAll:
			if (mIsBound)
				mService.resumeAllTorrents();
			return true;
		case R.id.removeAll:
			if (mIsBound) {
				// Confirmation for removing every torrent; the checkbox starts checked, so
				// downloaded files are deleted by default, and tapping its label also toggles it.
				final Dialog d = new Dialog(MainActivity.this);
				d.setContentView(R.layout.confirm_delete_layout);
				d.setTitle(R.string.confirm_delete);
				TextView message = (TextView) d.findViewById(R.id.delete_dialog_text);
				message.setText(R.string.msg_dialog_delete_all_torrents);

				final CheckBox filesCheck = (CheckBox) d.findViewById(R.id.filesCheckBox);
				filesCheck.setChecked(true);

				Button deleteButton = (Button) d.findViewById(R.id.delete_btn);
				deleteButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						mService.removeAllTorrents(filesCheck.isChecked());
						d.dismiss();
					}
				});
				Button cancelButton = (Button) d.findViewById(R.id.cancel_btn);
				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)	{
						d.dismiss();
					}
				});

				TextView label = (TextView) d.findViewById(R.id.delete_files_label);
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
			// Tablet landscape opens settings in the side pane; other layouts start
			// SettingsActivity.
			if (isTabletLandscape()) {
				settingsScreenFragment();
			} else {
				settingsScreen();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void updateMenuTitles() {
		if (mMenu != null) {

		}
	}

	private void saveOpenedScreen(Boolean settings, Boolean details)
	{
		// commit writes synchronously, so the values are stored before onPostResume reads them.
		PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
		.edit().putBoolean("opened_settings", settings).commit();

		PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
		.edit().putBoolean("opened_details", details).commit();
	}

	public void performSearch(Dialog dialog, EditText tSearchText) {
		// An empty query only shows a toast and leaves the dialog open.
		if (tSearchText.getText().toString().equals(""))
		{
			toastHandler.toast(getString(R.string.empty_search));
		}
		else
		{
			// Example: "ubuntu" becomes "ubuntu torrent", encoded as "ubuntu+torrent" in the
			// search URL opened with ACTION_VIEW.
			String torrentSearchName = tSearchText.getText().toString() + " torrent";

			Uri uri;
			try
			{
				uri = Uri.parse("http://www.google.com/#q=" + URLEncoder.encode(torrentSearchName, "UTF-8"));
			}
			catch (UnsupportedEncodingException e)
			{
				// Falls back to the unencoded text if the encoding is rejected.
				uri = Uri.parse("http://www.google.com/#q=" + torrentSearchName);
			}

			Intent intent = new Intent(Intent.ACTION_VIEW, uri);

			dialog.dismiss();

			startActivity(intent);
		}
	}

	//Returns if the tablet landscape layout is in use
	public Boolean isTabletLandscape() {
		// The layout is identified by which marker views the inflated layout contains, not by
		// screen size queries.
		if (findViewById(R.id.tablet_horizontal) != null) {
			return true;
		}
		return false;
	}

	//Returns if neither the phone controls nor the tablet landscape layout are present
	public Boolean isTabletPortrait() {
		// True when the layout has neither the phone controls nor the tablet landscape marker.
		if(findViewById(R.id.fullscreen_content_controls) == null && findViewById(R.id.tablet_horizontal) == null ) {
			return true;
		}
		return false;
	}

	public Boolean isSettingsFragmentShowing() {
		// Judged by the measured width, so a pane collapsed to zero-size layout params counts as
		// closed once layout has run.
		if (findViewById(R.id.settings_main_layout).getWidth() == 0) {
			return false;
		} else {
			return true;
		}
	}
	
	public Boolean isDetailsFragmentShowing() {
		// Uses the measured height of the details pane, which closeTorrentDetailsFragment
		// collapses to zero.
		if (findViewById(R.id.item_torrent_details).getHeight() == 0) {
			return false;
		} else {
			return true;
		}
	}

	//Handles item selection from 2-pane layout
	@Override
	public void onItemSelected(int id) {
		// Positions 0, 1 and 2 match the order of the tab list; any other id falls back to all
		// torrents.
		FragmentTransaction ft = fm.beginTransaction();


		switch (id)
		{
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
		}
	}

	/**
	 * Opens the details pane next to the torrent list; equal weights of 1.0 give each half of the
	 * spare width, and four buttons act as tabs over a details pager.
	 */
	public void torrentDetailsFragment()
	{
		FrameLayout torrentsLayout = (FrameLayout) findViewById(R.id.item_torrents);
		LinearLayout detailsLayout = (LinearLayout) findViewById(R.id.item_torrent_details);

		Button btnDetails = (Button) findViewById(R.id.details_menu);
		Button btnFiles = (Button) findViewById(R.id.files_menu);
		Button btnPeers = (Button) findViewById(R.id.peers_menu);
		Button btnTrackers = (Button) findViewById(R.id.trackers_menu);

		btnDetails.setText(getResources().getString(R.string.details_tab));
		btnFiles.setText(getResources().getString(R.string.files_tab));
		btnPeers.setText(getResources().getString(R.string.peers_tab));
		btnTrackers.setText(getResources().getString(R.string.trackers_tab));

		LinearLayout.LayoutParams torrentsParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1.0f);

		LinearLayout.LayoutParams detailsParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1.0f);

		torrentsLayout.setLayoutParams(torrentsParams);
		detailsLayout.setLayoutParams(detailsParams);

		// Detail fragments are reused across calls so that updateTorrentDetailsFragments keeps
		// updating the same instances.
		List<Fragment> detailFragments = new Vector<Fragment>();
		if (frDetails==null)
			frDetails = (TorrentFragment)TorrentDetailsFragment.instantiate(this,
					TorrentDetailsFragment.class.getName());
		if (frFiles==null)
			frFiles = (TorrentFragment) TorrentFilesFragment.instantiate(this,
					TorrentFilesFragment.class.getName());
		if (frPeers==null)
			frPeers = (TorrentFragment) TorrentPeersFragment.instantiate(this,
					TorrentPeersFragment.class.getName());
		if (frTrackers == null)
			frTrackers = (TorrentFragment) TorrentTrackersFragment.instantiate(this,
					TorrentTrackersFragment.class.getName());

		detailFragments.add(frDetails);
		detailFragments.add(frFiles);
		detailFragments.add(frPeers);
		detailFragments.add(frTrackers);

		FragmentManager fmanager = getSupportFragmentManager();
		// A new adapter is built on each call, but it is filled with the same fragment instances.
		PagerAdapter detailsPagerAdapter = new PagerAdapter(fmanager, detailFragments);

		final ViewPager detailsPager = (ViewPager) findViewById(R.id.item_torrent_details_pager);
		detailsPager.setAdapter(detailsPagerAdapter);
		// Opens the page last chosen, kept in torrentDetailsTab.
		detailsPager.setCurrentItem(torrentDetailsTab);
		detailsPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Reset all tab buttons, then highlight the selected one
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {

					btnDetails.setBackground(getResources().getDrawable(
							R.drawable.selector_transparent_button));

					btnFiles.setBackground(getResources().getDrawable(
							R.drawable.selector_transparent_button));

					btnPeers.setBackground(getResources().getDrawable(
							R.drawable.selector_transparent_button));

					btnTrackers.setBackground(getResources().getDrawable(
							R.drawable.selector_transparent_button));
				} else {
					btnDetails.setBackgroundResource(
						R.drawable.selector_transparent_button);
					btnFiles.setBackgroundResource(
							R.drawable.selector_transparent_button);
					btnPeers.setBackgroundResource(
							R.drawable.selector_transparent_button);
					btnTrackers.setBackgroundResource(
							R.drawable.selector_transparent_button);
				}
				// Storing the position lets the next torrentDetailsFragment call reopen this page.
				torrentDetailsTab = position;
				// Positions 0 to 3 follow the order in which detailFragments was filled.
				switch (position)
				{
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
				default:
					break;
				}
			}
		});

		// Button order maps to pager positions 0 to 3, matching the order of detailFragments.
		btnDetails.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				detailsPager.setCurrentItem(0);
			}
		});

		btnFiles.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				detailsPager.setCurrentItem(1);
			}
		});

		btnPeers.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				detailsPager.setCurrentItem(2);
			}
		});

		btnTrackers.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				detailsPager.setCurrentItem(3);
			}
		});
	}

	public void closeTorrentDetailsFragment() {

		// Only attaches the listener. A click collapses the details pane to zero size and weight,
		// gives the list full weight, and stops the service's details polling.
		ImageView closeButton = (ImageView) findViewById(R.id.close_details_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

				Fragment fr_details = Fragment.instantiate(MainActivity.this, TorrentDetailsFragment.class.getName());
				Fragment fr_files = Fragment.instantiate(MainActivity.this, TorrentFilesFragment.class.getName());
				Fragment fr_peers = Fragment.instantiate(MainActivity.this,TorrentPeersFragment.class.getName());
				Fragment fr_trackers = Fragment.instantiate(MainActivity.this,TorrentTrackersFragment.class.getName());

				ft.remove(fr_details);
				ft.remove(fr_files);
				ft.remove(fr_peers);
				ft.remove(fr_trackers);


				FrameLayout torrentsLayout = (FrameLayout) findViewById(R.id.item_torrents);
				LinearLayout detailsLayout = (LinearLayout) findViewById(R.id.item_torrent_details);

				LinearLayout.LayoutParams torrentsParams = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1.0f);

				LinearLayout.LayoutParams detailsParams = new LinearLayout.LayoutParams(
						0, 0, 0.0f);


				torrentsLayout.setLayoutParams(torrentsParams);
				detailsLayout.setLayoutParams(detailsParams);

				if (mService != null) {
					mService.stopTorrentDetailsTicker();
				}
			}
		});
	}


	public void closeSettingsFragment() {

		// Only attaches the listener; a click puts a details fragment back into the settings frame
		// and collapses the settings pane.
		ImageView closeButton = (ImageView) findViewById(R.id.close_settings_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				FragmentTransaction ft = fm.beginTransaction();

				Fragment fr_details = Fragment.instantiate(MainActivity.this, TorrentDetailsFragment.class.getName());
				// Matches what onPause puts into the settings frame, so both ways of closing leave
				// the same content.
				ft.replace(R.id.frame_settings, fr_details).commit();


				LinearLayout.LayoutParams tabsParams = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 2.2f);

				LinearLayout.LayoutParams detailExtraParams = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0.8f);

				LinearLayout.LayoutParams settingsParams = new LinearLayout.LayoutParams(
						0, 0, 0.0f);

				// torrentTabsContainer, settingsMainLayout and itemDetailExtraLayout are the views looked
				// up in settingsScreenFragment.
				torrentTabsContainer.setLayoutParams(tabsParams);
				settingsMainLayout.setLayoutParams(settingsParams);
				itemDetailExtraLayout.setLayoutParams(detailExtraParams);
			}
		});
	}

	/**
	 * Starts the service's repeated details updates for this torrent and asks for one update now,
	 * so the panes fill without waiting for the first tick.
	 */
	public void updateTorrentDetailsTicker(int torrentId) {
		if (mService != null) {
			mService.startTorrentDetailsTicker(torrentId);
			mService.getTorrentDetails(torrentId);
		}
	}

	protected void updateTorrentDetailsFragments(TorrentModel torrentModel)
	{
		// Each fragment is null until the details pane has been opened once, so only existing ones
		// are updated.
		if (frDetails != null) {
			frDetails.setTorrentModel(torrentModel);
		}
		
		if (frFiles != null) {
			frFiles.setTorrentModel(torrentModel);
		}
		
		if (frPeers != null) {
			frPeers.setTorrentModel(torrentModel);
		}
		
		if (frTrackers != null) {
			frTrackers.setTorrentModel(torrentModel);
		}
		
		// The same details message also refreshes an open add torrent dialog, found by the tag
		// given in showNewTorrentDialog.
		AddTorrentDialogFragment frAddTorrent = (AddTorrentDialogFragment)fm.findFragmentByTag("add_new_torrent_dialog");
		if (frAddTorrent != null) {
			frAddTorrent.setTorrentModel(torrentModel);
			frAddTorrent.updateView();
		}
	}

	public void checkAcquirePowerLock()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		boolean keepAwake = false;
		// If the preference was stored as another type, getBoolean throws ClassCastException and
		// keepAwake stays false.
		try
		{
			keepAwake = prefs.getBoolean("keep_device_awake", false);
		}
		catch (ClassCastException e)
		{
			/* Ignore */
		}

		if (mService != null) {
			// The wake lock is held only when the user asked for it and the service reports active
			// torrents; otherwise it is released, so it drops once downloads finish.
			if (keepAwake && mService.hasActiveTorrents()) {
				mService.acquirePowerLock();
			} else {
				mService.releasePowerLock();
			}
		}
	}

	/* Subscribe to media server started event */
	@Subscribe
	public void onMediaServerStarted(MediaServerStartedEvent event) {
		// Bus events only arrive between onResume and onPause, while this activity is registered.
		updateMenuTitles();
		toastHandler.toast("Media server started.");
	}

	/* Subscribe to media server stopped event */
	@Subscribe
	public void onMediaServerStopped(MediaServerStoppedEvent event) {
		updateMenuTitles();
		toastHandler.toast("Media server stopped.");
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (action.equals("com.calremex.torrent.downloader.FINISH_ACTIVITY"))
			{
				// CLEAR_TOP brings this activity back to the top with the finish action, which
				// handleIntent turns into a shutdown and finish.
				Intent i = new Intent(getApplicationContext(), MainActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.setAction("com.calremex.torrent.downloader.FINISH_ACTIVITY");
				startActivity(i);
			}

			if (action.equals("com.calremex.torrent.downloader.ACTION_ON_CONNECTIVITY_STATE_CHANGE"))
			{
				// Re-runs the network check so the banner follows connectivity changes.
				checkNetworkStatus();
			}
		}
	};

	/** 
	 * Handles updates from the core service
	 */
	class CoreProxyIncomingHandler extends Handler {

		/**
		 * Runs on the main thread, since the handler is created when the activity is constructed,
		 * so it can touch views directly.
		 */
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what) {

			case CoreProxyService.MSG_TORRENT_ADDED:

				// The profiler runs only for adds started through addTorrent, so other adds log
				// nothing.
				if (profilerAddTorrent.isRunning()) {
					profilerAddTorrent.stop();
					try {
						// The pattern keeps up to four decimals, for example 1.23456 seconds logs
						// as "1.2346s".
						Log.d("Vuze UI Profiler", "Add torrent duration (including Core call): " + new DecimalFormat("0.####").format(profilerAddTorrent.getElapsedInSeconds()) + "s");
					} catch (ProfilerException e) {
						e.printStackTrace();
					}
				}

				onTorrentAdded((AddedTorrentInfo) msg.obj);
					
				break;

			case CoreProxyService.MSG_BEFORE_RESUME_TORRENT:

				toastHandler.toast(getString(R.string.notif_before_resume_torrent));

				break;

			// Several-torrent and all-torrents pauses share one message; the resume and delete
			// cases below are grouped the same way.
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

			case CoreProxyService.MSG_UPDATE_GLOBAL_STATS:

				// Needs Honeycomb for menu item action views; the text reads like "↓ down, ↑ up"
				// using the formatted speeds.
				if (speedStatus != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					Map<String, Object> status = mService.getGlobalStatus();
					String speedUpStr = Formatters.formatSpeed((Double)status.get("speedUp"));
					String speedDownStr = Formatters.formatSpeed((Double)status.get("speedDown"));
					((TextView)speedStatus.getActionView()).setText("\u2193 " + speedDownStr + ", \u2191 " + speedUpStr);

					// Each stats tick also re-checks the wake lock, so it follows whether torrents
					// are active.
					if (!isFinishing()) {
						checkAcquirePowerLock();
					}
				}

				break;

			case CoreProxyService.TORRENT_ADDED_ERROR:

				onTorrentAddedError((String) msg.obj);

				break;

			case CoreProxyService.MSG_BEFORE_ADD_TORRENT:

				toastHandler.toast(getString(R.string.notif_before_add_torrent));

				break;

			case CoreProxyService.MSG_BEFORE_RESTART_TORRENT:

				toastHandler.toast(getString(R.string.notif_before_restart_torrent));

				break;


			case CoreProxyService.MSG_RESTART_TORRENT:

				Integer id = (Integer)msg.obj;

				// The id is looked up again because the torrent may have been removed; if so no
				// toast is shown.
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

			case CoreProxyService.SET_TORRENT_DETAILS:

				updateTorrentDetailsFragments((TorrentModel)msg.obj);
			
				break;
			// The deferred result wraps the torrent as an AddedTorrentInfo or a TorrentStatus, and
			// each gives its own TorrentModel. The add dialog opens only when torrent_exists is
			// false and the torrent is not a magnet link.
			case CoreProxyService.ON_TORRENT_DETAILS_RECEIVED_DEFERRED:
				JSONObject result = (JSONObject)msg.obj;

				TorrentModel torrentModel = null;
				if (result != null) {
					try {
						if (mService != null) {
							if (result.get("torrent_info") instanceof AddedTorrentInfo) {
								torrentModel = new TorrentModel((AddedTorrentInfo)result.get("torrent_info"), mService.getTorrentClient());
							} else if (result.get("torrent_info") instanceof TorrentStatus) {
								torrentModel = new TorrentModel((TorrentStatus)result.get("torrent_info"));
							}
						}
						
						// getBoolean throws JSONException if the key is missing or not boolean,
						// and the catch below then skips the dialog.
						if (!result.getBoolean("torrent_exists")) {
							if (torrentModel != null && !torrentModel.isMagnet()) {
								showNewTorrentDialog(torrentModel);
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;

			case CoreProxyService.MSG_CORE_STARTING:

				// The core can restart while the activity is open, so the loading dialog is shown
				// again if hidden.
				if (loadingDialog != null && !loadingDialog.isShowing()) {
					loadingDialog.show();
				}
				break;

			case CoreProxyService.MSG_CORE_STARTED:

				if (loadingDialog.isShowing())
					loadingDialog.hide();

				// Handle pending intent if necessary
				if (pendingIntent) {
					// Retries an intent that came in before the core was running.
					handleIntent();
				}

				// Check whether core has started after binding
				checkCore();

				break;
				
			case CoreProxyService.CHECK_INCOMING_TORRENT_PATH:
			
				// The service asks for this check; a folder that cannot be written shows its path
				// in the banner.
				checkDownloadDirIsWritable();
			
				break;

			case CoreProxyService.MSG_CORE_NOT_STARTED:

				// The loading dialog is replaced by the fatal error dialog, whose only choice is
				// to exit.
				loadingDialog.hide();
				((TextView) fatalErrorDialog.findViewById(R.id.error_message_text)).setText(R.string.msg_dialog_init_failed);
				fatalErrorDialog.show();

				break;

			default:
				// Unknown message codes go to the default Handler behaviour.
				super.handleMessage(msg);
			}
		}
	}

	/* This is the Messenger we use for communicating with this activity. */
	final Messenger mMessenger = new Messenger(new CoreProxyIncomingHandler());
}
