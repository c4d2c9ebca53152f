/*
 * Tests the settings screen end to end: how it opens, the summaries it shows for stored values,
 * how edits reach the running engine, completion notifications and the wake lock, reset to
 * defaults, and the FAQ and About screens with their menus. The helpers find the single
 * PreferenceFragment, tap a preference's row in its ListView, and then type into or pick from the
 * dialog that opens. After each change they idle the looper so listeners run. Values are read back
 * from the default SharedPreferences, which is also where the screen stores them.
 */
package com.calremex.torrent.downloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.ListView;

import ca.benow.transmission.TransmissionClient;
import ca.benow.transmission.model.TorrentStatus.StatusField;
import ca.benow.transmission.model.TorrentStatus.TorrentField;
import ca.benow.transmission.model.TransmissionSession.SessionField;
import com.calremex.torrent.downloader.activity.AboutActivity;
import com.calremex.torrent.downloader.activity.FaqActivity;
import com.calremex.torrent.downloader.activity.MainActivity;
import com.calremex.torrent.downloader.activity.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Returns the first non-null fragment, cast to PreferenceFragment, so the activity must host
     * only that fragment. With no fragment it returns null and pref() then throws.
     */
    static PreferenceFragment fragment(AppCompatActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (f != null) return (PreferenceFragment) f;
        return null;
    }

    static Preference pref(AppCompatActivity a, String key) {
        return fragment(a).findPreference(key);
    }

    /** Taps the preference's row in the settings list; returns the dialog it shows, if any. */
    static Dialog click(SettingsActivity s, String key) {
        Preference p = pref(s, key);
        ListView l = (ListView) fragment(s).getView().findViewById(android.R.id.list);
        // Rows are matched by identity with the Preference object rather than by a fixed index. If
        // no row matches, nothing is clicked.
        for (int i = 0; i < l.getCount(); i++) if (l.getItemAtPosition(i) == p) shadowOf(l).performItemClick(i);
        // This is whichever dialog was shown last. If the tap opened none, such as a checkbox
        // toggle, it may be an earlier dialog.
        return ShadowDialog.getLatestDialog();
    }

    private static void enter(SettingsActivity s, String key, String text) {
        AlertDialog d = (AlertDialog) click(s, key);
        ((EditTextPreference) pref(s, key)).getEditText().setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    private static void choose(SettingsActivity s, String key, int row) {
        AlertDialog d = (AlertDialog) click(s, key);
        // row counts from 0 in the dialog's choice list.
        shadowOf(d.getListView()).performItemClick(row);
        d.dismiss(); // the list posts its dismiss to a decor view Robolectric never attaches
        AppHost.idle();
    }

    private static CharSequence summary(AppCompatActivity s, String key) {
        return pref(s, key).getSummary();
    }

    private static SettingsActivity settings() {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AppHost.idle();
        return s;
    }

    /**
     * The condition must become true within 5000, since the engine applies changes asynchronously.
     */
    private static void engine(Callable<Boolean> c) {
        assertTrue(AppHost.waitFor(c, 5000));
    }

    private static TransmissionClient client() {
        return AppHost.proxy.getTorrentClient();
    }

    private static void start() {
        AppHost.start();
        assertTrue(AppHost.waitFor(() -> AppHost.proxy.isCoreInitializedAndRunning(), 20000));
    }

    @Test
    public void openedFromMenuAndOptionsButtonShowsEachValue() throws Exception {
        start();
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The options button and the settings menu item must both start SettingsActivity. The
        // intent from the menu is reused to build the screen below.
        m.findViewById(R.id.options_button).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        shadowOf(m).clickMenuItem(R.id.settings);
        Intent open = shadowOf(m).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());
        // Waiting until incoming_port is in prefs means the engine has already written its values
        // there. Only then are the others overwritten.
        engine(() -> prefs.contains("incoming_port"));
        prefs.edit().putString("download_limit", "40").putString("upload_limit", "20").putString("download_dir", "/x/y")
                .putString("refresh_interval", "5000").putString("torrent_on_complete_notification", "0").commit();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        AppHost.idle();
        // Limits show as "N kB/s". A refresh_interval of "5000" shows as "5 сек.". A completion
        // action of "0" shows the first label of settings_torrent_completed_actions.
        assertEquals("40 kB/s", summary(s, "download_limit"));
        assertEquals("20 kB/s", summary(s, "upload_limit"));
        assertEquals(client().getSession().get(SessionField.peerPort).toString(), summary(s, "incoming_port"));
        assertEquals("/x/y", summary(s, "download_dir"));
        assertEquals("5 сек.", summary(s, "refresh_interval"));
        assertEquals(app.getResources().getStringArray(R.array.settings_torrent_completed_actions)[0],
                summary(s, "torrent_on_complete_notification"));
        // In the free version these two preferences are absent from the screen.
        assertNull(pref(s, "battery_limit"));
        assertNull(pref(s, "pause_completed_torrents"));

        // After switching to paid, a new settings screen must include both preferences.
        // battery_limit is stored as an int and shown as "30%".
        VuzeApp.getInstance().getPreferences().setPaidVersion(true);
        prefs.edit().putInt("battery_limit", 30).commit();
        SettingsActivity paid = settings();
        assertEquals("30%", summary(paid, "battery_limit"));
        assertNotNull(pref(paid, "pause_completed_torrents"));
    }

    @Test
    public void changesReachTheEngine() throws Exception {
        start();
        File t = AppHost.torrentFile(new File(Environment.getExternalStorageDirectory(), "t"), "w", 5000);
        int id = client().addTorrent(t.getPath(), false).getId();
        // The torrent must be active so the wifi-only toggle below has an effect that can be seen.
        engine(() -> AppHost.proxy.hasActiveTorrents());
        SettingsActivity s = settings();
        // An empty limit is stored as "0".
        enter(s, "download_limit", "");
        assertEquals("0", prefs.getString("download_limit", null));
        enter(s, "download_limit", "50");
        assertEquals("50 kB/s", summary(s, "download_limit"));
        enter(s, "incoming_port", "6890");
        // The limit, its enabled flag and the peer port are checked in one wait, since they reach
        // the session asynchronously.
        engine(() -> Integer.valueOf(50).equals(client().getSession().get(SessionField.speedLimitDown))
                && Boolean.TRUE.equals(client().getSession().get(SessionField.speedLimitDownEnabled))
                && Integer.valueOf(6890).equals(client().getSession().get(SessionField.peerPort)));

        Callable<StatusField> status = () -> client().getTorrents(new int[]{id}, TorrentField.status).get(0).getStatus();
        // use_wifi_only starts off, so the first tap stops the torrent and the second sets it
        // downloading again.
        click(s, "use_wifi_only");
        engine(() -> status.call() == StatusField.stopped);
        click(s, "use_wifi_only");
        engine(() -> status.call() == StatusField.downloading);

        int[] updates = {0};
        // Counts messages with what equal to 23 that reach this Messenger on the main looper.
        AppHost.proxy.registerClient(new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            if (msg.what == 23) updates[0]++;
            return true;
        })));
        // Row 5 of the refresh_interval choices is shown as "1 min".
        choose(s, "refresh_interval", 5);
        assertEquals("1 min", summary(s, "refresh_interval"));
        engine(() -> updates[0] > 0);
        // Used only as a 300 pause so that messages already in flight arrive before the counter is
        // zeroed. After that none may arrive within 2500.
        AppHost.waitFor(() -> false, 300);
        updates[0] = 0;
        assertFalse(AppHost.waitFor(() -> updates[0] > 0, 2500));
    }

    @Test
    public void completionNotificationAndKeepAwakeFollowTheirSettings() throws Exception {
        // Setup and adding torrents use TorrentListsTest helpers. Torrent "c" of 1000 bytes is
        // resumed before its files are supplied.
        TorrentListsTest.main();
        int id = TorrentListsTest.add("c", 1000);
        AppHost.proxy.resumeTorrent(id, false);
        // While the torrent downloads, the latest wake lock must be held.
        engine(() -> ShadowPowerManager.getLatestWakeLock() != null && ShadowPowerManager.getLatestWakeLock().isHeld());
        TorrentListsTest.files("c", 1000);
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        engine(() -> nm.getAllNotifications().size() == 1);
        // Turning keep_device_awake off must release the lock. Completion action "0" must stop any
        // further notification, so the count stays at 1 after "d" completes.
        prefs.edit().putBoolean("keep_device_awake", false).putString("torrent_on_complete_notification", "0").commit();
        engine(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
        AppHost.proxy.resumeTorrent(TorrentListsTest.add("d", 1000), false);
        TorrentListsTest.files("d", 1000);
        engine(() -> AppHost.proxy.getCompletedTorrents().size() == 2);
        // A 1500 pause gives a late notification time to appear before the count is checked.
        AppHost.waitFor(() -> false, 1500);
        assertEquals(1, nm.getAllNotifications().size());
    }

    @Test
    public void resetRestoresDefaults() throws Exception {
        start();
        VuzeApp.getInstance().getPreferences().setPaidVersion(true);
        SettingsActivity s = settings();
        // Several settings are moved away from their defaults, and download_dir is written
        // directly, so reset has something to undo.
        enter(s, "upload_limit", "70");
        choose(s, "refresh_interval", 2);
        click(s, "use_wifi_only");
        // pause_completed_torrents starts checked, so this tap stores false.
        click(s, "pause_completed_torrents");
        assertFalse(prefs.getBoolean("pause_completed_torrents", true));
        prefs.edit().putString("download_dir", "/elsewhere").commit();
        ((AlertDialog) click(s, "reset_settings")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // After reset the default dir, Download under external storage, must appear in prefs, in
        // the summary and in the engine session.
        String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download";
        assertEquals("0", prefs.getString("upload_limit", null));
        assertEquals("1000", prefs.getString("refresh_interval", null));
        assertFalse(prefs.getBoolean("use_wifi_only", true));
        assertTrue(((CheckBoxPreference) pref(s, "pause_completed_torrents")).isChecked());
        assertEquals(dir, prefs.getString("download_dir", null));
        assertEquals("0 kB/s", summary(s, "upload_limit"));
        assertEquals(dir, summary(s, "download_dir"));
        engine(() -> dir.equals(client().getSession().get(SessionField.downloadDir))
                && Integer.valueOf(0).equals(client().getSession().get(SessionField.speedLimitUp)));
    }

    /**
     * Runs the options menu by hand on a RoboMenu. shutdown must broadcast FINISH_ACTIVITY as the
     * latest broadcast. When backToSettings is true, torrentList must start MainActivity without
     * finishing, and back_to_settings must then finish the activity. When it is false, torrentList
     * alone must finish it.
     */
    private void menu(AppCompatActivity a, boolean backToSettings) {
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        a.onOptionsItemSelected(menu.findItem(R.id.shutdown));
        assertEquals("com.calremex.torrent.downloader.FINISH_ACTIVITY",
                shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
        a.onOptionsItemSelected(menu.findItem(R.id.torrentList));
        if (backToSettings) {
            assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            assertFalse(a.isFinishing());
            a.onOptionsItemSelected(menu.findItem(R.id.back_to_settings));
        }
        assertTrue(a.isFinishing());
    }

    @Test
    public void faqAndAboutOpenFromSettingsWithTheirMenus() throws Exception {
        start();
        SettingsActivity s = settings();
        click(s, "pref_faq");
        Intent faq = shadowOf(s).getNextStartedActivity();
        click(s, "pref_about");
        Intent about = shadowOf(s).getNextStartedActivity();
        // No active network is set before FaqActivity starts. The test expects it to load the
        // bundled FAQ page while a loader dialog shows.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityController<FaqActivity> fc = Robolectric.buildActivity(FaqActivity.class, faq).setup();
        FaqActivity f = fc.get();
        AppHost.idle();
        Dialog loader = ShadowDialog.getLatestDialog();
        assertTrue(loader.isShowing());
        assertEquals("file:///android_asset/faq/faq.html", shadowOf((WebView) f.findViewById(R.id.faq_view)).getLastLoadedUrl());
        // read() returns -1 only at end of stream, so this checks that the asset exists and is not
        // empty.
        assertTrue(app.getAssets().open("faq/faq.html").read() >= 0);
        menu(f, true);
        // Destroying the activity must also dismiss its loader dialog.
        fc.pause().stop().destroy();
        assertFalse(loader.isShowing());

        AboutActivity a = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        AppHost.idle();
        assertEquals(app.getString(R.string.app_name), summary(a, "about_app_name"));
        assertEquals("1.0", summary(a, "about_app_version"));
        menu(a, true);
        // The settings screen is checked last, with backToSettings false.
        menu(s, false);
    }
}
