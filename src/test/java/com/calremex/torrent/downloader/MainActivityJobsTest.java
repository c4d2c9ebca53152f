/*
 * Tests MainActivity's jobs over a running engine: opening torrents from view intents, pausing,
 * resuming and removing all torrents, showing speed in the action bar, the network, storage and
 * folder banners, and shutdown from the main and settings menus. A last test drives CoreService
 * directly, checking its config move, its preset file and its status replies. Because the engine
 * works on its own threads, the helpers poll the proxy's torrent list through AppHost.waitFor.
 */
package com.calremex.torrent.downloader;

import static com.calremex.torrent.downloader.AddTorrentTest.main;
import static com.calremex.torrent.downloader.AddTorrentTest.open;
import static com.calremex.torrent.downloader.AddTorrentTest.torrent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ca.benow.transmission.TransmissionClient;
import ca.benow.transmission.model.TorrentStatus;
import ca.benow.transmission.model.TorrentStatus.StatusField;
import ca.benow.transmission.model.TorrentStatus.TorrentField;
import ca.benow.transmission.model.TransmissionSession.SessionField;

import com.calremex.android.core.az.VuzeManager;
import com.calremex.torrent.downloader.activity.BaseActivity;
import com.calremex.torrent.downloader.activity.MainActivity;
import com.calremex.torrent.downloader.activity.SettingsActivity;
import com.calremex.torrent.downloader.fragment.AllTorrentsFragment;
import com.calremex.torrent.downloader.service.CoreProxyService;
import com.calremex.torrent.downloader.service.CoreService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest {
    /**
     * Two 40-character strings that the tests pass to addPendingTorrent and open in place of a
     * torrent file path.
     */
    static final String H1 = "1111111111111111111111111111111111111111", H2 = "2222222222222222222222222222222222222222";
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * True only when the list holds exactly n torrents and every one has status s; the first
     * torrent with another status ends the check.
     */
    static boolean all(int n, StatusField s) {
        List<TorrentStatus> l = AppHost.proxy.getAllTorrents();
        for (TorrentStatus t : l) if (t.getStatus() != s) return false;
        return l.size() == n;
    }

    /**
     * Searches the view tree depth first for the first TextView whose text starts with prefix, and
     * returns null when none matches.
     */
    static TextView textStarting(View v, String prefix) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = textStarting(((ViewGroup) v).getChildAt(i), prefix);
            if (t != null) return t;
        }
        return null;
    }

    /**
     * Returns null while the notifications view is hidden, so a test can tell no banner apart from
     * any banner text.
     */
    static String banner(MainActivity a) {
        return a.findViewById(R.id.notifications_view).getVisibility() == View.VISIBLE ? ((TextView) a.findViewById(R.id.notifications_text)).getText().toString() : null;
    }

    @After
    public void resetShutdown() {
        // The shutdown tests set BaseActivity's static shutdown flag. Clearing it after each test
        // keeps later tests from starting in the shut-down state.
        ReflectionHelpers.setStaticField(BaseActivity.class, "shutdown", false);
    }

    @Test
    public void opensTorrentFromViewIntent() throws Exception {
        AppHost.start();
        File t = AppHost.torrentFile(app.getCacheDir(), "view", 3, 4);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(t))).setup();
        AddTorrentTest.addDialog(c.get(), "view");
        // The first view intent opens the add dialog at creation. A second one, delivered between
        // pause and resume, must open the dialog again for the new file.
        c.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(AppHost.torrentFile(app.getCacheDir(), "next", 3)))).resume();
        AddTorrentTest.addDialog(c.get(), "next");
    }

    @Test
    public void opensViewIntentTorrentOnceTheEngineIsUp() throws Exception {
        // Holding the RPC port on loopback keeps the engine from starting, so the activity has to
        // keep the view intent until the engine comes up.
        ServerSocket busy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        VuzeManager.rpcPort = busy.getLocalPort();
        try {
            AppHost.start();
            File t = AppHost.torrentFile(app.getCacheDir(), "late", 3);
            MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(t))).setup().get();
            // A condition that never holds simply pumps the main looper for one second.
            AppHost.waitFor(() -> false, 1000);
            assertFalse(AppHost.proxy.isCoreInitializedAndRunning());
            busy.close();
            VuzeManager.rpcPort = 0;
            VuzeManager.shutdownCore();
            // Once the port is free, a new CoreService starts the engine. The pending add dialog
            // must then open, and the first dialog shown must be closed by then.
            Robolectric.buildService(CoreService.class).create();
            AddTorrentTest.addDialog(a, "late");
            assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
        } finally {
            // Restored even when an assertion fails; closing an already closed ServerSocket has no
            // effect.
            VuzeManager.rpcPort = 0;
            busy.close();
        }
    }

    @Test
    public void pausesAndResumesAll() {
        MainActivity a = main();
        AppHost.proxy.addPendingTorrent(H1);
        AppHost.proxy.addPendingTorrent(H2);
        assertTrue(AppHost.waitFor(() -> all(2, StatusField.downloading), 10000));
        // The menu items act on every torrent, so each step waits until both torrents reach the
        // same status.
        shadowOf(a).clickMenuItem(R.id.pauseAll);
        assertTrue(AppHost.waitFor(() -> all(2, StatusField.stopped), 10000));
        shadowOf(a).clickMenuItem(R.id.resumeAll);
        assertTrue(AppHost.waitFor(() -> all(2, StatusField.downloading), 10000));
    }

    @Test
    public void removesAllKeepingOrDeletingFiles() throws Exception {
        MainActivity a = main();
        File t = AppHost.torrentFile(app.getCacheDir(), "kept", 4);
        // Two passes on the same torrent file: the first keeps the data and the second deletes it.
        for (boolean delete : new boolean[]{false, true}) {
            AppHost.proxy.addPendingTorrent(t.getPath());
            assertTrue(AppHost.waitFor(() -> torrent("kept") != null, 10000));
            File data = new File((String) torrent("kept").getField(TorrentField.downloadDir), "kept");
            // A 4-byte file with the torrent's name is written into its download folder, so there
            // is data to keep or delete.
            Files.write(data.toPath(), new byte[4]);
            shadowOf(a).clickMenuItem(R.id.removeAll);
            Dialog d = ShadowDialog.getLatestDialog();
            // The dialog deletes files unless the label is clicked; clicking it switches deletion
            // off for the keep pass.
            if (!delete) d.findViewById(R.id.delete_files_label).performClick();
            d.findViewById(R.id.delete_btn).performClick();
            assertTrue(AppHost.waitFor(() -> AppHost.proxy.getAllTorrents().isEmpty(), 10000));
            assertEquals(!delete, data.exists());
        }
    }

    /** The row of torrent "grow" and the action bar both show this download speed (upload 0). */
    static boolean shown(MainActivity a, ListView all, String speed) {
        // row is null until the list shows grow. The action bar text is found anywhere in the
        // window by its prefix.
        View row = TorrentListsTest.row(all, "grow");
        return row != null && speed.equals(TorrentListsTest.text(row, R.id.speed))
                && textStarting(a.getWindow().getDecorView(), "↓ " + speed + ", ↑ " + Formatters.formatSpeed(0)) != null;
    }

    @Test
    public void showsSpeedInActionBar() throws Exception {
        MainActivity a = main();
        int id = TorrentListsTest.add("grow", 100000000);
        AppHost.proxy.resumeTorrent(id, false);
        ListView all = TorrentListsTest.list(a, AllTorrentsFragment.class);
        assertTrue(AppHost.waitFor(() -> AppHost.proxy.getTorrent(id).getStatus() == StatusField.downloading
                && shown(a, all, Formatters.formatSpeed(0)), 10000));
        // A one-element array lets the lambda add 100000 to the amount passed to
        // TorrentListsTest.files on each poll. Polling continues until a positive rate shows in
        // both places. After the polling stops, both places must return to zero.
        long[] written = {0};
        assertTrue(AppHost.waitFor(() -> {
            TorrentListsTest.files("grow", written[0] += 100000);
            double rate = ((Number) AppHost.proxy.getTorrent(id).getField(TorrentField.rateDownload)).doubleValue();
            return rate > 0 && shown(a, all, Formatters.formatSpeed(rate));
        }, 10000));
        assertTrue(AppHost.waitFor(() -> shown(a, all, Formatters.formatSpeed(0)), 10000));
    }

    @Test
    public void showsNetworkStorageAndFolderBanners() {
        // The current network info is saved so it can be restored after the no-network check.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo net = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        AppHost.start();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        assertEquals(a.getString(R.string.notif_network_not_available), banner(a));
        shadowOf(cm).setActiveNetworkInfo(net);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Pausing and resuming makes the activity check its state again, and removed storage must
        // then show the SD card banner.
        c.pause().resume();
        assertEquals(a.getString(R.string.notif_sdcard_not_available), banner(a));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage back and use_wifi_only set, the next resume must show the Wi-Fi banner.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("use_wifi_only", true).commit();
        c.pause().resume();
        assertEquals(a.getString(R.string.notif_wifi_disabled), banner(a));
        assertTrue(AppHost.waitFor(() -> AppHost.proxy.isCoreInitializedAndRunning(), 20000));
        // The download folder is set to a path that does not exist, so the opened torrent stops
        // and the banner names that path.
        String missing = new File(app.getCacheDir(), "missing").getPath();
        AppHost.proxy.setDownloadDirectory(missing);
        open(a, H1);
        assertTrue(AppHost.waitFor(() -> all(1, StatusField.stopped) && a.getString(R.string.notif_dl_dir_not_writable, missing).equals(banner(a)), 10000));
    }

    @Test
    public void shutdownFromMainMenuEndsEngineAndServices() {
        AppHost.start();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(AppHost.waitFor(() -> AppHost.proxy.isCoreInitializedAndRunning(), 20000));
        shadowOf(c.get()).clickMenuItem(R.id.shutdown);
        AppHost.idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        // Shutdown must send FINISH_ACTIVITY as an activity intent, stop the proxy itself and stop
        // CoreService, after which the engine's RPC URL becomes null.
        assertEquals("com.calremex.torrent.downloader.FINISH_ACTIVITY", next.getAction());
        assertTrue(shadowOf(AppHost.proxy).isStoppedBySelf());
        assertEquals(CoreService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(AppHost.waitFor(() -> VuzeManager.getRpcUrl() == null, 10000));
        AppHost.proxy.onDestroy(); // stopped and unbound: the system ends it
        // Delivering the recorded finish intent to the main activity must make it finish.
        c.pause().newIntent(next).resume();
        assertTrue(AppHost.waitFor(() -> c.get().isFinishing(), 10000));
        c.pause().stop().destroy();
    }

    @Test
    public void exitOnLoadingDialogBeforeTheServiceConnects() {
        AppHost.start();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, CoreProxyService.class));
        Robolectric.buildActivity(MainActivity.class).setup();
        // Because the proxy is unbindable, the first dialog shown stays up. Its exit button must
        // send FINISH_ACTIVITY as the last broadcast.
        ShadowDialog.getShownDialogs().get(0).findViewById(R.id.exit_button).performClick();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.calremex.torrent.downloader.FINISH_ACTIVITY", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void shutdownFromSettingsMenuClosesAppAndStopsServices() {
        AppHost.start();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(AppHost.waitFor(() -> AppHost.proxy.isCoreInitializedAndRunning(), 20000));
        // The main activity is stopped while settings is in front, and it receives the finish
        // intent when it comes back.
        c.pause().stop();
        ActivityController<SettingsActivity> s = Robolectric.buildActivity(SettingsActivity.class).setup();
        shadowOf(s.get()).clickMenuItem(R.id.shutdown);
        AppHost.idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals("com.calremex.torrent.downloader.FINISH_ACTIVITY", next.getAction());
        c.newIntent(next).start().resume();
        assertTrue(AppHost.waitFor(() -> c.get().isFinishing(), 10000));
        c.pause().stop().destroy();
        List<String> stopped = new ArrayList<>();
        // Drains the whole queue of stopped services, since the proxy need not be the first one
        // stopped.
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) stopped.add(i.getComponent().getClassName());
        assertTrue(stopped.contains(CoreProxyService.class.getName()));
        AppHost.proxy.onDestroy();
        assertTrue(AppHost.waitFor(() -> VuzeManager.getRpcUrl() == null, 10000));
        // Settings must finish on its next resume after shutdown.
        s.pause().resume();
        assertTrue(s.get().isFinishing());
    }

    @Test
    public void coreServiceMigratesConfigWritesPresetAndAnswersStatus() throws Exception {
        // A config file under the old external Vuze folder must be moved into the app's files
        // directory when CoreService is created.
        File old = new File(Environment.getExternalStorageDirectory(), "Vuze/.vuze/old.config");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), "x".getBytes());
        VuzeManager.shutdownCore();
        // The engine is stopped first so that creating CoreService runs its setup again; the
        // binder from onBind(null) backs the Messenger.
        Messenger core = new Messenger(Robolectric.buildService(CoreService.class).create().get().onBind(null));
        assertFalse(old.exists());
        assertTrue(new File(app.getFilesDir(), ".vuze/old.config").exists());
        String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + app.getString(R.string.downloads_folder);
        // The preset file must hold the default save path, with its spaces escaped, set to the
        // downloads folder under external storage. The engine's session must report that same
        // folder over RPC.
        assertEquals("Default\\ save\\ path=string:" + dir, new String(Files.readAllBytes(new File(app.getFilesDir(), ".vuze/custom/mypresets.config.applied").toPath())));
        assertEquals(dir, new TransmissionClient(new URL(VuzeManager.getRpcUrl())).getSession().get(SessionField.downloadDir));
        List<Boolean> running = new ArrayList<>();
        Message m = Message.obtain(null, 1);
        // The handler records true only for a reply whose what is 3 and whose Bundle has
        // is_running set; any other reply is recorded as false.
        m.replyTo = new Messenger(new Handler(Looper.getMainLooper(), r -> running.add(r.what == 3 && ((Bundle) r.obj).getBoolean("is_running"))));
        core.send(m);
        core.send(Message.obtain(null, 3));
        AppHost.idle();
        VuzeManager.shutdownCore();
        core.send(Message.obtain(null, 3));
        AppHost.idle();
        // One status reply while the engine runs and one after shutdownCore must give true, then
        // false.
        assertEquals(List.of(true, false), running);
    }
}
