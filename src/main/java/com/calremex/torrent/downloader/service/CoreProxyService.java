/*
 * Starts the torrent engine's CoreService, waits until it reports running, then drives it over
 * Transmission RPC and relays the results to every registered Messenger as message codes. onCreate
 * starts and binds CoreService and polls it on the main looper every 500 ms. The first reply
 * saying is_running creates the TransmissionClient, after which onCoreStarted queues the session
 * read, the settings push, the periodic refresh and the Wi-Fi check. Every RPC runs on one daemon
 * worker thread, so calls happen one at a time in submission order, and results are published
 * through volatile fields that the UI thread reads. The Wi-Fi-only and battery rules pause running
 * torrents, remember their ids and later restart just those, and shutdown undoes everything in
 * order.
 */
package com.calremex.torrent.downloader.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import ca.benow.transmission.SetTorrentParameters;
import ca.benow.transmission.TransmissionClient;
import ca.benow.transmission.model.AddedTorrentInfo;
import ca.benow.transmission.model.TorrentStatus;
import ca.benow.transmission.model.TorrentStatus.StatusField;
import ca.benow.transmission.model.TorrentStatus.TorrentField;
import ca.benow.transmission.model.TransmissionSession;
import ca.benow.transmission.model.TransmissionSession.SessionField;

import com.calremex.android.core.az.VuzeManager;
import com.calremex.torrent.downloader.NetworkInfo;
import com.calremex.torrent.downloader.R;
import com.calremex.torrent.downloader.VuzeApp;
import com.calremex.torrent.downloader.adapters.TorrentModel;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The app's link to the torrent engine: starts and binds CoreService, talks Transmission RPC to the
 * engine on a worker thread, keeps the torrent lists fresh and tells registered clients (Messengers).
 */
public class CoreProxyService extends Service {

    /**
     * The what values sent to clients. Most go out with a null obj; the ones that carry data are
     * MSG_TORRENT_ADDED (the AddedTorrentInfo), SET_TORRENT_DETAILS (a TorrentModel),
     * ON_TORRENT_DETAILS_RECEIVED_DEFERRED (a JSONObject), TORRENT_ADDED_ERROR (the error text),
     * MSG_TORRENT_PROPERTIES_SET (a Bundle with reqId) and MSG_RESTART_TORRENT (one Integer id).
     */
    public static final int MSG_TORRENT_ADDED = 7, MSG_BEFORE_RESUME_TORRENT = 8, MSG_TORRENTS_PAUSED = 9,
            MSG_BEFORE_PAUSE_TORRENTS = 10, MSG_BEFORE_PAUSE_TORRENT = 12, MSG_BEFORE_PAUSE_ALL_TORRENTS = 13,
            MSG_BEFORE_RESUME_TORRENTS = 14, MSG_BEFORE_RESUME_ALL_TORRENTS = 15, MSG_UPDATE_TORRENTS = 23,
            MSG_UPDATE_GLOBAL_STATS = 24, MSG_TORRENTS_REMOVED = 25, TORRENT_ADDED_ERROR = 26,
            MSG_BEFORE_ADD_TORRENT = 27, MSG_BEFORE_RESTART_TORRENT = 28, MSG_RESTART_TORRENT = 29,
            MSG_BEFORE_DELETE_ALL_TORRENTS = 30, MSG_BEFORE_DELETE_TORRENTS = 31, MSG_BEFORE_DELETE_TORRENT = 32, SET_TORRENT_DETAILS = 33,
            ON_TORRENT_DETAILS_RECEIVED_DEFERRED = 34, MSG_CORE_STARTING = 100, MSG_CORE_STARTED = 102,
            CHECK_INCOMING_TORRENT_PATH = 104, MSG_TORRENT_PROPERTIES_SET = 105, MSG_CORE_NOT_STARTED = 202;

    /** How long the engine may take to start before clients get 202. */
    public static long coreStartTimeout = 30000L;
    /**
     * Fields asked for on every list refresh. ids, isRunning and isComplete depend on id, status
     * and percentDone, so none of those three can be dropped.
     */
    private static final TorrentField[] LIST_FIELDS = {TorrentField.id, TorrentField.name, TorrentField.status,
            TorrentField.percentDone, TorrentField.totalSize, TorrentField.rateDownload, TorrentField.rateUpload,
            TorrentField.eta, TorrentField.error, TorrentField.errorString, TorrentField.downloadDir,
            TorrentField.isFinished, TorrentField.hashString};

    /**
     * Static so isActive can be asked without a binding; true from onCreate until onDestroy.
     */
    private static boolean active = false;
    /**
     * While true, runBatteryMonitor returns at once, so the battery rule never runs.
     */
    public boolean isFreeVersion = true;

    private final IBinder mBinder = new CoreProxyBinder();
    /**
     * Copy-on-write because send iterates it from both the main and the worker thread and may
     * remove a dead client during that iteration.
     */
    private final List<Messenger> mClients = new CopyOnWriteArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so RPC calls never overlap and run in the order they were queued; this is
     * also what lets mCompleted and the two paused-id sets go without locks. Being a daemon, it
     * never keeps the process alive on its own.
     */
    private final ScheduledExecutorService mWorker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "core-proxy");
        t.setDaemon(true);
        return t;
    });
    /**
     * Handles of the periodic jobs; cancel(false) lets a pass already running finish.
     */
    private ScheduledFuture<?> mUpdater, mTicker, mWifiTimer;
    private SharedPreferences prefs;

    private Messenger mCoreMessenger;
    /**
     * Whether bindService succeeded, so shutdown unbinds only a connection that exists.
     */
    private boolean mCoreBound;
    private long mCoreStartTime;
    /**
     * Null until the engine reports running, and null again after shutdown; task checks it, so
     * queued work is skipped in both cases. Volatile because it is written on the main thread and
     * read on the worker.
     */
    private volatile TransmissionClient mClient;
    /**
     * Replaced as a whole by refresh and never changed in place, so a reader always sees one
     * complete snapshot.
     */
    private volatile List<TorrentStatus> mTorrents = new ArrayList<>();
    private volatile TransmissionSession mSession;
    /**
     * Starts at zero speeds so getGlobalStatus has a map before the first refresh.
     */
    private volatile Map<String, Object> mGlobalStatus = stats(0, 0);
    // worker thread only
    private final Map<Integer, Boolean> mCompleted = new HashMap<>();
    /**
     * Ids stopped by the Wi-Fi rule and by the battery rule. They are kept apart so each rule
     * restarts only what it stopped itself, and never a torrent the user paused.
     */
    private final Set<Integer> mTrafficPaused = new HashSet<>(), mBatteryPaused = new HashSet<>();

    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiLock;
    private BroadcastReceiver mBatteryReceiver;

    /**
     * Handed out by onBind, so in-process callers get this instance directly.
     */
    public class CoreProxyBinder extends Binder {
        public CoreProxyService getService() {
            return CoreProxyService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        active = true;
        // Loaded first because onCoreStarted and the receivers read it.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        registerReceiver(mConnectivityReceiver, new IntentFilter("com.calremex.torrent.downloader.ACTION_ON_CONNECTIVITY_STATE_CHANGE"));
        Intent core = new Intent(this, CoreService.class);
        // Started as well as bound, so CoreService keeps running when the binding ends, until
        // shutdown calls stopService.
        startService(core);
        mCoreBound = getApplicationContext().bindService(core, mCoreConnection, Context.BIND_AUTO_CREATE);
        mCoreStartTime = System.currentTimeMillis();
        // The first poll runs now. Until the connection arrives toCore does nothing, so early
        // polls only send MSG_CORE_STARTING.
        mHandler.post(mCorePoll);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        active = false;
        // shutdown runs before the worker is shut down. ExecutorService.shutdown still runs tasks
        // already queued, so the shutdownCore task queued there still runs, while rpc refuses
        // anything new.
        shutdown();
        unregisterReceiver(mConnectivityReceiver);
        mWorker.shutdown();
        super.onDestroy();
    }

    public static boolean isActive() {
        return active;
    }

    /**
     * String.matches must cover the whole string with one branch, ignoring case: either 40 hex
     * digits, or 32 characters from a-z and 2-7. A 40-character hex string passes; one with 39 or
     * 41 characters fails.
     */
    public static boolean isTorrentHash(String s) {
        return s != null && s.matches("(?i)[0-9a-f]{40}|[a-z2-7]{32}");
    }

    /**
     * Only the extension is checked, ignoring case; whether the file exists is not.
     */
    public static boolean isTorrentFile(String s) {
        return s != null && s.toLowerCase().endsWith(".torrent");
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Null and an already listed Messenger are ignored, so each client gets every message once.
     */
    public void registerClient(Messenger m) {
        if (m != null && !mClients.contains(m)) mClients.add(m);
    }

    public void unregisterClient(Messenger m) {
        mClients.remove(m);
    }

    /**
     * A fresh Message is obtained for each client, since one Message cannot be sent twice. A
     * RemoteException means that client is gone, so it is dropped and the loop goes on with the
     * rest.
     */
    private void send(int what, Object obj) {
        for (Messenger m : mClients) {
            try {
                m.send(Message.obtain(null, what, obj));
            } catch (RemoteException e) {
                mClients.remove(m);
            }
        }
    }

    // ---- engine start: bind CoreService, register (1), ask (3) until it answers is_running ----

    private final ServiceConnection mCoreConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the binder so messages can be posted to CoreService, then sends the register
            // message at once.
            mCoreMessenger = new Messenger(service);
            toCore(1);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With no messenger, toCore does nothing; polling goes on until a reconnect or the
            // timeout.
            mCoreMessenger = null;
        }
    };

    private final Messenger mCoreReplies = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
        // Only a 3 reply whose Bundle says is_running counts. The mClient == null check matters
        // because several queries go out before the first answer returns and each may be answered;
        // without it the client would be built again. Returning true marks every message handled.
        if (msg.what == 3 && msg.obj instanceof Bundle && ((Bundle) msg.obj).getBoolean("is_running") && mClient == null) onCoreStarted();
        return true;
    }));

    private final Runnable mCorePoll = new Runnable() {
        @Override
        public void run() {
            // Polling ends by itself once the client exists.
            if (mClient != null) return;
            // After coreStartTimeout (30000 ms by default), 202 is sent once and polling stops for
            // good. At one query every 500 ms, that is about 60 queries.
            if (System.currentTimeMillis() - mCoreStartTime > coreStartTimeout) {
                send(MSG_CORE_NOT_STARTED, null);
                return;
            }
            send(MSG_CORE_STARTING, null);
            toCore(3);
            mHandler.postDelayed(this, 500);
        }
    };

    private void toCore(int what) {
        if (mCoreMessenger == null) return;
        Message m = Message.obtain(null, what);
        // replyTo routes CoreService's answer to mCoreReplies.
        m.replyTo = mCoreReplies;
        try {
            mCoreMessenger.send(m);
        } catch (RemoteException e) {
            // A failed send drops the messenger, so later calls do nothing instead of failing
            // again.
            mCoreMessenger = null;
        }
    }

    private void onCoreStarted() {
        try {
            // Runs on the main thread, from mCoreReplies. If the RPC URL cannot be turned into a
            // client, clients get 202 and nothing else starts.
            mClient = new TransmissionClient(new URL(VuzeManager.getRpcUrl()));
        } catch (Exception e) {
            send(MSG_CORE_NOT_STARTED, null);
            return;
        }
        send(MSG_CORE_STARTED, null);
        // Queued first on the worker, so it runs before the settings push, the first refresh and
        // the Wi-Fi check queued below.
        rpc(() -> {
            mClient.getRpcVersion();
            mSession = mClient.getSession();
            // the engine's defaults fill the settings not made yet
            Object dir = mSession.get(SessionField.downloadDir), port = mSession.get(SessionField.peerPort);
            SharedPreferences.Editor e = prefs.edit();
            // Only settings not yet in prefs take the engine's values, so choices already saved
            // are never overwritten. The engine's download folder is created on disk when it is
            // adopted.
            if (!prefs.contains("download_dir") && dir != null) {
                new File(dir.toString()).mkdirs();
                e.putString("download_dir", dir.toString());
            }
            if (!prefs.contains("incoming_port") && port != null) e.putString("incoming_port", port.toString());
            e.commit();
        });
        syncSettingsWithLocal();
        runTorrentUpdater();
        enableOrDisableTraffic();
    }

    /**
     * True as soon as the client exists, possibly before the first session read has finished.
     */
    public boolean isCoreInitializedAndRunning() {
        return mClient != null;
    }

    public TransmissionClient getTorrentClient() {
        return mClient;
    }

    // ---- worker ----

    interface Rpc {
        void run() throws Exception;
    }

    private Runnable task(final Rpc r) {
        return () -> {
            // Skips when the engine is not running or has already been shut down.
            if (mClient == null) return;
            try {
                r.run();
            } catch (Exception e) {
                // Catching here matters for the periodic jobs: scheduleWithFixedDelay cancels all
                // later runs of a task that throws, so one failed RPC would otherwise stop the
                // updater for good.
                Log.w("CoreProxyService", "rpc failed", e);
            }
        };
    }

    private void rpc(Rpc r) {
        // Nothing is queued after the worker is shut down, which avoids a
        // RejectedExecutionException.
        if (!mWorker.isShutdown()) mWorker.execute(task(r));
    }

    private ScheduledFuture<?> every(long ms, Rpc r) {
        // The first run is at once, then each next run starts ms after the previous one ends, so a
        // slow RPC delays the next pass instead of piling up runs.
        return mWorker.scheduleWithFixedDelay(task(r), 0, ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Both speeds are stored as doubles under speedUp and speedDown.
     */
    private static Map<String, Object> stats(double up, double down) {
        Map<String, Object> m = new HashMap<>();
        m.put("speedUp", up);
        m.put("speedDown", down);
        return m;
    }

    /** Reloads the lists and global speeds, sends 23 then 24. */
    private void refresh() throws Exception {
        List<TorrentStatus> list = mClient.getAllTorrents(LIST_FIELDS);
        for (TorrentStatus t : list) {
            // put returns the state seen on the previous refresh, so a notification goes out only
            // on a change from false to true. For example, percentDone 0.5 stores false, and a
            // later 1.0 finds false and notifies. A torrent first seen already complete gets null
            // back and stays silent.
            Boolean was = mCompleted.put(t.getId(), isComplete(t));
            if (was != null && !was && isComplete(t)) notifyCompleted(t);
        }
        // Published before the messages, so a client reacting to 23 reads the new list.
        mTorrents = list;
        JSONObject st = mClient.getSessionStats();
        // Missing keys count as 0.
        mGlobalStatus = stats(st.optDouble("uploadSpeed", 0), st.optDouble("downloadSpeed", 0));
        send(MSG_UPDATE_TORRENTS, null);
        send(MSG_UPDATE_GLOBAL_STATS, null);
    }

    private int refreshInterval() {
        try {
            // The pref is stored as a string: "2500" gives 2500 ms, and a value that does not
            // parse gives 1000 ms.
            return Integer.parseInt(prefs.getString("refresh_interval", "1000"));
        } catch (Exception e) {
            return 1000;
        }
    }

    public void runTorrentUpdater() {
        // Cancelling first keeps only one updater alive. The interval is read now, so a changed
        // pref takes effect on the next call.
        stopTorrentUpdater();
        mUpdater = every(refreshInterval(), this::refresh);
    }

    public void stopTorrentUpdater() {
        if (mUpdater != null) mUpdater.cancel(false);
        mUpdater = null;
    }

    // ---- lists ----

    private static boolean isComplete(TorrentStatus t) {
        // percentDone is a fraction, so 1 means everything is downloaded.
        return t.getPercentDone() >= 1;
    }

    private static boolean isRunning(TorrentStatus t) {
        // Every non-null status other than stopped and finished counts as running.
        return t.getStatus() != null && t.getStatus() != StatusField.stopped && t.getStatus() != StatusField.finished;
    }

    /**
     * A null argument means either value; for example, filter(false, false) returns the incomplete
     * torrents that are not running. It reads the snapshot current at call time.
     */
    private List<TorrentStatus> filter(Boolean complete, Boolean running) {
        List<TorrentStatus> r = new ArrayList<>();
        for (TorrentStatus t : mTorrents)
            if ((complete == null || isComplete(t) == complete) && (running == null || isRunning(t) == running)) r.add(t);
        return r;
    }

    private int[] ids(Collection<?> c) {
        int[] a = new int[c.size()];
        int i = 0;
        // Elements must be TorrentStatus or Integer; anything else throws ClassCastException.
        for (Object o : c) a[i++] = o instanceof TorrentStatus ? ((TorrentStatus) o).getId() : (Integer) o;
        return a;
    }

    public List<TorrentStatus> getAllTorrents() {
        // This is the same list object other readers hold until the next refresh replaces it, so
        // callers should not change it.
        return mTorrents;
    }

    public List<TorrentStatus> getDownloadingTorrents() {
        return filter(false, null);
    }

    public List<TorrentStatus> getCompletedTorrents() {
        return filter(true, null);
    }

    public TorrentStatus getTorrent(int id) {
        for (TorrentStatus t : mTorrents)
            if (t.getId() == id) return t;
        // Null when the id is not in the last refresh.
        return null;
    }

    public int[] getIncompleteStoppedTorrentsIds() {
        return ids(filter(false, false));
    }

    public boolean hasActiveTorrents() {
        return !filter(null, true).isEmpty();
    }

    public Map<String, Object> getGlobalStatus() {
        return mGlobalStatus;
    }

    public TransmissionSession getSession() {
        return mSession;
    }

    // ---- details ----

    public void getTorrentDetails(final int id) {
        // The answer comes back later as SET_TORRENT_DETAILS.
        rpc(() -> details(id));
    }

    private void details(int id) throws Exception {
        List<TorrentStatus> l = mClient.getTorrents(new int[]{id});
        // An unknown or removed id returns an empty list, and then nothing is sent.
        if (!l.isEmpty()) send(SET_TORRENT_DETAILS, new TorrentModel(l.get(0)));
    }

    public void startTorrentDetailsTicker(final int id) {
        // Only one torrent is ticked at a time; starting another cancels the first.
        stopTorrentDetailsTicker();
        mTicker = every(refreshInterval(), () -> details(id));
    }

    public void stopTorrentDetailsTicker() {
        if (mTicker != null) mTicker.cancel(false);
        mTicker = null;
    }

    // ---- adding ----

    interface Add {
        AddedTorrentInfo run() throws Exception;
    }

    /** A URL, magnet, info hash or local .torrent path. Magnets and hashes start at once, others wait for the add dialog. */
    public void addPendingTorrent(final String uri) {
        final boolean magnet = uri.startsWith("magnet:") || isTorrentHash(uri);
        add(() -> mClient.addTorrent(uri, !magnet));
    }

    /** The bytes of a .torrent file. */
    public void addPendingTorrent(final InputStream in) {
        add(() -> {
            try {
                // The whole stream is read on the worker and closed in finally even when the add
                // fails, so the caller hands it over and must not close or reuse it.
                return mClient.addTorrent(IOUtils.toByteArray(in), true);
            } finally {
                in.close();
            }
        });
    }

    private void add(final Add a) {
        // Sent on the caller's thread before any work starts.
        send(MSG_BEFORE_ADD_TORRENT, null);
        // Queued directly rather than through task, so a missing client becomes
        // TORRENT_ADDED_ERROR instead of being skipped silently.
        mWorker.execute(() -> {
            try {
                if (mClient == null) throw new IllegalStateException("ядро не запущено");
                AddedTorrentInfo info = a.run();
                // The session and the lists are reloaded before 7 goes out, so clients already see
                // the new torrent when it arrives.
                mSession = mClient.getSession();
                refresh();
                send(MSG_TORRENT_ADDED, info);
                send(CHECK_INCOMING_TORRENT_PATH, null);
                JSONObject r = new JSONObject();
                // The AddedTorrentInfo object itself goes into the JSON, together with its
                // duplicate flag.
                r.put("torrent_info", info);
                r.put("torrent_exists", info.isDuplicate());
                send(ON_TORRENT_DETAILS_RECEIVED_DEFERRED, r);
            } catch (Exception e) {
                // Falls back to toString when the exception has no message, so the error text is
                // never null.
                send(TORRENT_ADDED_ERROR, e.getMessage() != null ? e.getMessage() : e.toString());
            }
        });
    }

    // ---- actions ----

    public void setTorrentProperties(final int id, final SetTorrentParameters p, final int reqId) {
        rpc(() -> {
            // Clients get 105 only on success, with reqId echoed back so they can match it to
            // their request. A failure is only logged by task.
            mClient.setTorrents(p);
            Bundle b = new Bundle();
            b.putInt("reqId", reqId);
            send(MSG_TORRENT_PROPERTIES_SET, b);
        });
    }

    public void resumeTorrent(final int id, boolean notify) {
        // notify decides only whether 8 is sent; the resume itself always happens.
        if (notify) send(MSG_BEFORE_RESUME_TORRENT, null);
        resume(id);
    }

    private void resume(final int... ids) {
        rpc(() -> {
            // resumeAllTorrents calls this with no ids, so an empty array reaches startTorrents.
            mClient.startTorrents(ids);
            refresh();
        });
    }

    public void forcePauseTorrent(final int id) {
        send(MSG_BEFORE_PAUSE_TORRENT, null);
        pause(new int[]{id});
    }

    private void pause(final int[] ids) {
        rpc(() -> {
            mClient.stopTorrents(ids);
            // 9 is sent after refresh, so clients read the new states.
            refresh();
            send(MSG_TORRENTS_PAUSED, null);
        });
    }

    public void removeTorrent(final int id, final boolean deleteData, boolean notify) {
        if (notify) send(MSG_BEFORE_DELETE_TORRENT, null);
        remove(new int[]{id}, deleteData);
    }

    private void remove(final int[] ids, final boolean deleteData) {
        rpc(() -> {
            mClient.removeTorrents(ids, deleteData);
            refresh();
            send(MSG_TORRENTS_REMOVED, null);
        });
    }

    public void pauseAllTorrents() {
        send(MSG_BEFORE_PAUSE_ALL_TORRENTS, null);
        pause(new int[0]);
    }

    public void resumeAllTorrents() {
        send(MSG_BEFORE_RESUME_ALL_TORRENTS, null);
        resume();
    }

    public void removeAllTorrents(boolean deleteData) {
        send(MSG_BEFORE_DELETE_ALL_TORRENTS, null);
        // Passes null ids on to removeTorrents.
        remove(null, deleteData);
    }

    /** Stops the completed torrents that are still seeding. */
    public void pauseCompletedTorrents() {
        // The filter runs on the worker, on the snapshot current when the task runs. keep is null,
        // so the rules never restart these torrents.
        rpc(() -> pauseSome(filter(true, true), null));
    }

    /** Worker: stops the given running torrents (10 ... 9), remembering their ids in keep. */
    private boolean pauseSome(List<TorrentStatus> list, Set<Integer> keep) throws Exception {
        // An empty list sends no messages and returns false, which checkBattery uses to skip its
        // notification.
        if (list.isEmpty()) return false;
        int[] ids = ids(list);
        send(MSG_BEFORE_PAUSE_TORRENTS, null);
        mClient.stopTorrents(ids);
        // Ids are recorded only after stopTorrents has returned; if it throws, nothing is
        // remembered.
        if (keep != null) for (int id : ids) keep.add(id);
        refresh();
        send(MSG_TORRENTS_PAUSED, null);
        return true;
    }

    /** Worker: starts again the torrents kept by pauseSome (what, then start); returns their ids. */
    private int[] resumeSome(Set<Integer> keep, int what) throws Exception {
        int[] ids = ids(keep);
        // Cleared before the start call, so these ids are not tried again if it fails.
        keep.clear();
        send(what, null);
        mClient.startTorrents(ids);
        refresh();
        return ids;
    }

    // ---- settings ----

    private static void putSetting(Map<SessionField, Object> m, SessionField f, Object v) {
        // Null is skipped, the download folder is passed as text, and every other value is parsed
        // as an int after trimming. For speedLimitDown, "500" puts 500 and speedLimitDownEnabled
        // true, "0" puts 0 and false, and "abc" only logs and puts nothing.
        if (v == null) return;
        if (f == SessionField.downloadDir) {
            m.put(f, v.toString());
            return;
        }
        try {
            int n = Integer.parseInt(v.toString().trim());
            m.put(f, n);
            if (f == SessionField.speedLimitDown) m.put(SessionField.speedLimitDownEnabled, n > 0);
            if (f == SessionField.speedLimitUp) m.put(SessionField.speedLimitUpEnabled, n > 0);
        } catch (NumberFormatException e) {
            Log.w("CoreProxyService", "bad value for " + f + ": " + v);
        }
    }

    private void applySettings(final Map<SessionField, Object> m) {
        rpc(() -> {
            // An empty map skips setSession, but the session is still read again.
            if (!m.isEmpty()) mClient.setSession(m);
            mSession = mClient.getSession();
        });
    }

    public void setSetting(SessionField field, Object value) {
        Map<SessionField, Object> m = new HashMap<>();
        putSetting(m, field, value);
        applySettings(m);
    }

    /** Sends the local download_limit, upload_limit, incoming_port and download_dir to the engine. */
    public void syncSettingsWithLocal() {
        // Values may be of any stored type; putSetting works from their toString.
        Map<String, ?> all = prefs.getAll();
        Map<SessionField, Object> m = new HashMap<>();
        putSetting(m, SessionField.speedLimitDown, all.get("download_limit"));
        putSetting(m, SessionField.speedLimitUp, all.get("upload_limit"));
        putSetting(m, SessionField.peerPort, all.get("incoming_port"));
        putSetting(m, SessionField.downloadDir, all.get("download_dir"));
        applySettings(m);
    }

    public void setDownloadDirectory(String dir) {
        setSetting(SessionField.downloadDir, dir);
    }

    // ---- Wi-Fi only ----

    public boolean isWifiOnlyCondition() {
        // True only when the pref is on and NetworkInfo reports Wi-Fi not enabled.
        return prefs.getBoolean("use_wifi_only", false) && !NetworkInfo.isWifiEnabled(this);
    }

    /** Stops the running torrents while the Wi-Fi only condition holds, starts them again when it ends. */
    public void enableOrDisableTraffic() {
        // Evaluated now on the caller's thread, not when the task runs.
        final boolean off = isWifiOnlyCondition();
        rpc(() -> {
            if (off) {
                // Each call while the condition holds stops whatever is running at that moment and
                // adds its ids to the set. Ids from several calls accumulate until the condition
                // ends.
                pauseSome(filter(null, true), mTrafficPaused);
            } else if (!mTrafficPaused.isEmpty()) {
                resumeSome(mTrafficPaused, MSG_BEFORE_RESUME_TORRENTS);
            }
        });
    }

    private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts before the engine is up are ignored; onCoreStarted runs the check itself.
            if (mClient != null) enableOrDisableTraffic();
        }
    };

    // ---- power ----

    public void checkAcquirePowerLock() {
        // keep_device_awake defaults to true; the active check uses the last refreshed list.
        if (prefs.getBoolean("keep_device_awake", true) && hasActiveTorrents()) acquirePowerLock();
        else releasePowerLock();
    }

    public synchronized void acquirePowerLock() {
        if (mWakeLock == null) {
            mWakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TorrentDownloader:core");
            // Not reference counted, so one release undoes any number of acquires; acquire is also
            // guarded by isHeld.
            mWakeLock.setReferenceCounted(false);
        }
        if (!mWakeLock.isHeld()) mWakeLock.acquire();
    }

    public synchronized void releasePowerLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) mWakeLock.release();
    }

    /** While the UI is away, holds a Wi-Fi lock as long as some torrent is active (checked every 10 s). */
    public void runWifiLockTimer() {
        stopWifiLockTimer();
        if (mWorker.isShutdown()) return;
        // Runs on the worker, queued with the RPC tasks. Inside the lambda, this is the service,
        // so the block shares the monitor of the synchronized lock methods.
        mWifiTimer = mWorker.scheduleWithFixedDelay(() -> {
            synchronized (this) {
                if (mWifiLock == null) {
                    mWifiLock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "TorrentDownloader:core");
                    mWifiLock.setReferenceCounted(false);
                }
                if (hasActiveTorrents()) mWifiLock.acquire();
                else if (mWifiLock.isHeld()) mWifiLock.release();
            }
        }, 0, 10, TimeUnit.SECONDS);
    }

    public synchronized void stopWifiLockTimer() {
        if (mWifiTimer != null) mWifiTimer.cancel(false);
        mWifiTimer = null;
        if (mWifiLock != null && mWifiLock.isHeld()) mWifiLock.release();
    }

    // ---- battery (paid version) ----

    /** Pauses the downloads while the battery is under battery_limit %, restarts them when it is back above. */
    public void runBatteryMonitor() {
        // Does nothing for the free version or when a receiver is already registered, so repeated
        // calls do not register twice.
        if (isFreeVersion || mBatteryReceiver != null) return;
        mBatteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                // The percent is level*100/scale in integer math: level 37 of scale 50 gives 74. A
                // missing level (-1) or a scale of 0 is ignored.
                int level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1), scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                if (level >= 0 && scale > 0) checkBattery(level * 100 / scale);
            }
        };
        // ACTION_BATTERY_CHANGED is sticky, so the current level arrives right after registering.
        registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public void stopBatteryMonitor() {
        // A second call finds null and does nothing.
        if (mBatteryReceiver != null) unregisterReceiver(mBatteryReceiver);
        mBatteryReceiver = null;
    }

    private void checkBattery(final int percent) {
        final int limit;
        try {
            // battery_limit may be stored as any type, and "20%" becomes 20. A missing pref
            // becomes the text null, fails to parse and makes the method return, so without a
            // limit nothing is paused.
            limit = Integer.parseInt(String.valueOf(prefs.getAll().get("battery_limit")).replace("%", "").trim());
        } catch (NumberFormatException e) {
            return;
        }
        rpc(() -> {
            // Below the limit, only incomplete running torrents are stopped, and the notification
            // goes out only if something was. At or above the limit (for example, 20 with limit
            // 20), 28 is sent, the remembered ids are started again, and one 29 follows per id.
            if (percent < limit) {
                if (pauseSome(filter(false, true), mBatteryPaused))
                    VuzeApp.sendNotification(getApplicationContext(), 114512, getString(R.string.proxy_battery_paused, limit),
                            getString(R.string.proxy_battery_paused, limit), getString(R.string.proxy_battery_paused_title), "pauseTorrents");
            } else if (!mBatteryPaused.isEmpty()) {
                for (int id : resumeSome(mBatteryPaused, MSG_BEFORE_RESTART_TORRENT)) send(MSG_RESTART_TORRENT, id);
            }
        });
    }

    /** The torrent-completed notification, as torrent_on_complete_notification says ("0": none). */
    private void notifyCompleted(TorrentStatus t) {
        // Defaults to "1"; only "0" turns the notification off.
        if ("0".equals(prefs.getString("torrent_on_complete_notification", "1"))) return;
        String text = getString(R.string.proxy_torrent_completed, t.getName());
        // The notification id includes the torrent id, so each torrent gets its own notification.
        VuzeApp.sendNotification(getApplicationContext(), 20000 + t.getId(), text, text, getString(R.string.proxy_torrent_completed_title), "torrentCompleted");
    }

    // ---- shutdown ----

    /** Ends the updater, the engine, CoreService and this service (also run when this service is stopped). */
    public void shutdown() {
        // Stops the start-up polling first.
        mHandler.removeCallbacks(mCorePoll);
        stopTorrentUpdater();
        stopTorrentDetailsTicker();
        stopWifiLockTimer();
        stopBatteryMonitor();
        releasePowerLock();
        // Cleared before shutdownCore is queued, so task skips the tasks already in the queue.
        // shutdownCore is queued as a plain Runnable, so it still runs.
        mClient = null;
        if (!mWorker.isShutdown()) mWorker.execute(VuzeManager::shutdownCore);
        // Unbinds only if bindService succeeded. CoreService is then stopped explicitly because it
        // was also started.
        if (mCoreBound) getApplicationContext().unbindService(mCoreConnection);
        mCoreBound = false;
        mCoreMessenger = null;
        stopService(new Intent(this, CoreService.class));
        // Ends this service too; onDestroy also reaches this method.
        stopSelf();
    }
}
