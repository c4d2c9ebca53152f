/*
 * Shows one torrent's files, details, peers and trackers as four swipeable pages tied to action
 * bar tabs, fed from CoreProxyService. The torrent id comes from the launching intent. onResume
 * binds to the service, and onPause stops the details ticker and unbinds, so updates flow only
 * while the screen is in front. Once connected, the activity registers its Messenger, asks for
 * details and starts the ticker. SET_TORRENT_DETAILS messages then reach CoreProxyIncomingHandler
 * and are pushed to every page through updateTorrentsDetails. On a landscape tablet the screen
 * hands off to MainActivity instead.
 */
package com.calremex.torrent.downloader.activity;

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
import com.calremex.torrent.downloader.R;
import com.calremex.torrent.downloader.ToastHandler;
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

    private TorrentFragment fr_peers;
    private TorrentFragment fr_trackers;
    private TorrentFragment fr_details;
    private TorrentFragment fr_files;

    private List<Fragment> fragments;
    private CoreProxyService mService;
    private boolean mIsBound;
    /**
     * Handed to the service by registerClient, so its replies come back to
     * CoreProxyIncomingHandler on the main thread, where the activity and this handler are
     * constructed.
     */
    final Messenger mMessenger = new Messenger(new CoreProxyIncomingHandler());
    /**
     * Read from the "torrentId" extra in onCreate; it is 0 when the extra is missing, which
     * onServiceConnected treats as no torrent.
     */
    private Integer torrentId;

    private MiniController mMini;

    private TorrentModel torrentModel;
    private PagerAdapter mPagerAdapter;
    private FragmentManager fm;
    private ViewPager pager;
    private ActionBar actionBar;

    public void doBindService() {
        // mIsBound takes the result of bindService, which is true when the request was accepted.
        // The binding is made on the application context, so doUnbindService unbinds there too.
        mIsBound = getApplicationContext().bindService(new Intent(this, CoreProxyService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            CoreProxyService.CoreProxyBinder binder = (CoreProxyService.CoreProxyBinder) service;
            mService = binder.getService();
            mIsBound = true;
            mService.registerClient(mMessenger);
            // A missing (0) or non-positive id skips all requests. Otherwise the ticker is started
            // here, because onResume's own call only runs when the service was already connected.
            // The current status from getTorrent is pushed to the tabs at once rather than waiting
            // for the first SET_TORRENT_DETAILS message.
            if (torrentId != null && torrentId > 0) {
                mService.getTorrentDetails(torrentId);
                mService.startTorrentDetailsTicker(torrentId);
                TorrentStatus ts = mService.getTorrent(torrentId);
                updateTorrentsDetails(new TorrentModel(ts));
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            // Because it is running in our same process, we should never
            // see this happen.
            if (mService != null)
                mService.unregisterClient(mMessenger);
            // Clears the reference, so later lifecycle calls skip the service until it connects
            // again. The binding stays until doUnbindService.
            mService = null;
        }
    };

    class CoreProxyIncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CoreProxyService.SET_TORRENT_DETAILS:
                    // Drops the message on a landscape tablet, the same case in which onCreate
                    // hands the screen off to MainActivity.
                    if (getResources().getBoolean(R.bool.isTablet) && getResources().getBoolean(R.bool.isLandscape)) {
                        // It means the device is a tablet and we are showing info in the main screen
                        // therefore we should not show it again here
                        break;
                    }

                    // There is no break here: control falls into default, which only breaks, so
                    // the effect is the same as breaking.
                    updateTorrentsDetails((TorrentModel) msg.obj);
                default:
                    break;
            }
            super.handleMessage(msg);
        }

    }

    /**
     * mIsBound guards unbindService, which must not run on a connection that is not bound.
     * mService is cleared here, so the next resume waits for onServiceConnected.
     */
    void doUnbindService() {
        if (mIsBound) {
            // Detach our existing connection.
            if (mService != null)
                mService.unregisterClient(mMessenger);

            getApplicationContext().unbindService(mConnection);
            mIsBound = false;
            mService = null;
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_torrent_details;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getBackButtonBar();
        torrentId = getIntent().getIntExtra("torrentId", 0);

        // A landscape tablet shows details inside MainActivity, so this restarts it with
        // show_details in a fresh task and finishes. The rest of onCreate still runs, so the tabs
        // exist if a later callback reaches them.
        if (getResources().getBoolean(R.bool.isTablet) && getResources().getBoolean(R.bool.isLandscape)) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("show_details", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
        // fm must be set before initializeTabs, which passes it to the PagerAdapter.
        fm = getSupportFragmentManager();

        initializeTabs();

        mMini = (MiniController) findViewById(R.id.mini_controller);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void getBackButtonBar() {
        // Up navigation is shown only on API 11 and later; presses arrive in onOptionsItemSelected
        // as android.R.id.home.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ToastHandler.setVisible(true);

        // Binding is asynchronous. mService is set only while connected; otherwise the ticker
        // starts in onServiceConnected.
        doBindService();
        if (mService != null) {
            mService.getTorrentDetails(torrentId);
            mService.startTorrentDetailsTicker(torrentId);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ToastHandler.setVisible(false);
        // The ticker is stopped before unbinding, while mService is still set, because
        // doUnbindService clears it.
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
     * Keeps the latest model so updateAllTabsData can push it to all four pages. Both callers, the
     * connection callback and the handler, run on the main thread.
     */
    public void updateTorrentsDetails(TorrentModel model) {
        torrentModel = model;
        updateAllTabsData();
    }

    public void updateAllTabsData() {

        // All four fragments are created in initializeTabs during onCreate, before onResume can
        // bind, so none of them is null when service data arrives.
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

        fragments = new Vector<Fragment>();
        actionBar = getSupportActionBar();
        // Clears any tabs left on the action bar before switching it to tab navigation.
        actionBar.removeAllTabs();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // The page order (files, details, peers, trackers) must match the addTab order below,
        // because both listeners use a page index and a tab position interchangeably.
        fragments.add(fr_files);
        fragments.add(fr_details);
        fragments.add(fr_peers);
        fragments.add(fr_trackers);

        mPagerAdapter = new PagerAdapter(fm, fragments);
        pager = (ViewPager) findViewById(R.id.torrent_details_pager);
        // A limit of 4 covers more than the three neighbours a four-page pager can have, so no
        // page is torn down when another is selected.
        pager.setOffscreenPageLimit(4);
        pager.setAdapter(mPagerAdapter);

        actionBar.addTab(actionBar.newTab().setText(getResources().getString(R.string.files_tab)).setTabListener(tabListener));
        actionBar.addTab(actionBar.newTab().setText(getResources().getString(R.string.details_tab)).setTabListener(tabListener));
        actionBar.addTab(actionBar.newTab().setText(getResources().getString(R.string.peers_tab)).setTabListener(tabListener));
        actionBar.addTab(actionBar.newTab().setText(getResources().getString(R.string.trackers_tab)).setTabListener(tabListener));

        // Swipes select the matching tab, and tab taps move the pager through tabListener, so each
        // control keeps the other in step.
        pager.setOnPageChangeListener(new android.support.v4.view.ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // When swiping between pages, select the
                // corresponding tab.
                actionBar.setSelectedNavigationItem(position);
            }
        });

    }

    /**
     * TabListener
     */
    ActionBar.TabListener tabListener = new ActionBar.TabListener() {

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            pager.setCurrentItem(tab.getPosition());
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.settings_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true; anything else goes to the superclass.
        switch (item.getItemId()) {
            case R.id.torrentList:
                finish();
                break;

            case R.id.shutdown:
                // Sent to any receiver registered for this action; this handler itself does not
                // finish the activity.
                Intent shutdownIntent = new Intent("com.calremex.torrent.downloader.FINISH_ACTIVITY");
                sendBroadcast(shutdownIntent);
                break;
            case android.R.id.home:
                Intent intent = new Intent(this, MainActivity.class);
                // CLEAR_TOP returns to an existing MainActivity in the task and closes the
                // activities above it, including this one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected String getFlurryAgentStartString() {
        // Screen event names returned to BaseActivity through these overrides; the stop name below
        // pairs with this one.
        return "STARTED_TORRENT_DETAILS_SCREEN";
    }

    @Override
    protected String getFlurryAgentStopString() {
        return "STOPPED_TORRENT_DETAILS_SCREEN";
    }
}
