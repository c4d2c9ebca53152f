/*
 * Robolectric tests of the file browser activities: picking a torrent from the add dialog, opening
 * a finished download's file by its MIME type, and choosing or creating a download folder from
 * settings or for a new torrent. Activities the app launches are only recorded, not started. Each
 * test therefore takes the recorded intent, builds the next activity from it and hands any result
 * back by hand. Files live under the emulated external storage directory.
 */
package com.calremex.torrent.downloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ca.benow.transmission.model.TransmissionSession.SessionField;
import com.calremex.torrent.downloader.activity.BrowserActivity;
import com.calremex.torrent.downloader.activity.MainActivity;
import com.calremex.torrent.downloader.activity.NewTorrentSelectFolderActivity;
import com.calremex.torrent.downloader.activity.SettingsActivity;
import com.calremex.torrent.downloader.activity.SettingsSelectFolderActivity;
import com.calremex.torrent.downloader.service.CoreProxyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File ext = Environment.getExternalStorageDirectory();

    /**
     * Clicks the row whose File has the given name, or fails the test. Rows 0 and 1 are skipped
     * because they are not children of the shown folder: an empty folder lists exactly those two
     * rows, and the tests use row 1 to move to the parent.
     */
    private static void tap(ListView l, String name) {
        for (int i = 2; i < l.getCount(); i++)
            if (((File) l.getItemAtPosition(i)).getName().equals(name)) {
                shadowOf(l).performItemClick(i);
                return;
            }
        fail("no row " + name);
    }

    private static void start() {
        AppHost.start();
        // Tests that need the engine wait up to 20 seconds for it before touching the UI.
        assertTrue(AppHost.waitFor(() -> AppHost.proxy.isCoreInitializedAndRunning(), 20000));
    }

    @Test
    public void browseToTorrentFillsOpenDialog() throws Exception {
        start();
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        File dl = new File(ext, "Download");
        new File(dl, "sub").mkdirs();
        File t = AppHost.torrentFile(dl, "a", 100);
        m.findViewById(R.id.add_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.browse_button).performClick();
        // The browse button starts BrowserActivity for a result, and the recorded intent is used
        // to build that activity here.
        Intent browse = shadowOf(m).getNextStartedActivityForResult().intent;
        BrowserActivity b = Robolectric.buildActivity(BrowserActivity.class, browse).setup().get();
        ListView l = b.getListView();
        tap(l, "sub");
        // The sub folder is empty, so only the two fixed rows remain; row 1 then returns to
        // Download, where a.torrent is listed.
        assertEquals(2, l.getCount());
        shadowOf(l).performItemClick(1);
        tap(l, "a.torrent");
        assertTrue(b.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
        // Handing the browser's result back to MainActivity must leave the add dialog showing,
        // filled with the chosen file's absolute path.
        shadowOf(m).receiveResult(browse, Activity.RESULT_OK, shadowOf(b).getResultIntent());
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(t.getAbsolutePath(), ((EditText) d.findViewById(R.id.torrentUrl)).getText().toString());
    }

    @Test
    public void openFileOfCompletedTorrentByItsType() throws Exception {
        File dir = new File(ext, "Download/done");
        dir.mkdirs();
        File v = new File(dir, "v.mp4");
        v.createNewFile();
        new File(dir, "x.txt").createNewFile();
        // Both extensions are registered so that the browser can look up a type for each file.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        // No engine is started here: the OPEN_FILE action with downloads_path is enough for the
        // browser to list the folder and open files.
        Intent i = new Intent(app, BrowserActivity.class).setAction("com.calremex.torrent.downloader.OPEN_FILE")
                .putExtra("downloads_path", dir.getPath());
        BrowserActivity a = Robolectric.buildActivity(BrowserActivity.class, i).setup().get();
        tap(a.getListView(), "v.mp4");
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(v), view.getData());
        assertEquals("video/mp4", view.getType());
        // With checkActivities on, starting an activity that no app can handle fails. For x.txt
        // this must produce the no-app toast and keep the browser open.
        shadowOf(app).checkActivities(true);
        tap(a.getListView(), "x.txt");
        assertEquals(app.getString(R.string.browser_no_app), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void folderChosenBeforeTheServiceConnectsIsKept() {
        AppHost.start();
        // The proxy is made unbindable so the service never connects. Pressing OK must still save
        // the folder already in the preferences and finish the activity.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, CoreProxyService.class));
        File dir = new File(ext, "early");
        dir.mkdirs();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("download_dir", dir.getPath()).commit();
        SettingsSelectFolderActivity a = Robolectric.buildActivity(SettingsSelectFolderActivity.class).setup().get();
        a.findViewById(R.id.browser_btn_ok).performClick();
        assertTrue(a.isFinishing());
        assertEquals(dir.getPath(), prefs.getString("download_dir", ""));
    }

    @Test
    public void chooseDownloadFolderFromSettingsAfterCreatingOne() throws Exception {
        start();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        File base = new File(ext, "dl"), made = new File(base, "New");
        new File(base, "Old").mkdirs();
        prefs.edit().putString("download_dir", base.getPath()).commit();
        ActivityController<SettingsActivity> sc = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Runs the queued main-looper work, such as the service connection callback, before the
        // preference is clicked.
        AppHost.idle();
        SettingsTest.click(sc.get(), "download_dir");
        Intent pick = shadowOf(sc.get()).getNextStartedActivity();
        // Settings is paused while the folder picker runs and resumed afterwards; only then is its
        // download_dir summary checked.
        sc.pause();
        SettingsSelectFolderActivity a = Robolectric.buildActivity(SettingsSelectFolderActivity.class, pick).setup().get();
        AppHost.idle();
        a.findViewById(R.id.browser_btn_create).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        EditText name = (EditText) d.findViewById(R.id.folderName);
        TextView title = (TextView) d.findViewById(R.id.createFolderDialogTitle);
        // Three names are tried in turn. The one with a slash is rejected as invalid, Old is
        // rejected because it already exists, and New is created and closes the dialog.
        name.setText("bad/name");
        d.findViewById(R.id.create_folder_button).performClick();
        assertEquals(app.getString(R.string.folder_invalid), title.getText().toString());
        name.setText("Old");
        d.findViewById(R.id.create_folder_button).performClick();
        assertEquals(app.getString(R.string.folder_exists), title.getText().toString());
        name.setText("New");
        d.findViewById(R.id.create_folder_button).performClick();
        assertFalse(d.isShowing());
        assertTrue(made.isDirectory());
        a.findViewById(R.id.browser_btn_ok).performClick();
        assertTrue(a.isFinishing());
        assertEquals(made.getPath(), prefs.getString("download_dir", ""));
        // The engine's session download folder changes asynchronously after OK, so it is polled
        // for up to 5 seconds.
        assertTrue(AppHost.waitFor(() -> made.getPath().equals(
                AppHost.proxy.getTorrentClient().getSession().get(SessionField.downloadDir)), 5000));
        sc.resume();
        assertEquals(made.getPath(), SettingsTest.pref(sc.get(), "download_dir").getSummary());

        NewTorrentSelectFolderActivity n = Robolectric.buildActivity(NewTorrentSelectFolderActivity.class).setup().get();
        AppHost.idle();
        // Row 1 moves to the parent of the folder the picker opens in, so Old in dl can be tapped;
        // the result then carries its absolute path as folder.
        shadowOf(n.getListView()).performItemClick(1);
        tap(n.getListView(), "Old");
        n.findViewById(R.id.browser_btn_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(n).getResultCode());
        assertEquals(new File(base, "Old").getAbsolutePath(), shadowOf(n).getResultIntent().getStringExtra("folder"));
    }
}
