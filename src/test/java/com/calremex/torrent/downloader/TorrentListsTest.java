/*
 * Tests the three torrent lists of the main screen against the running engine, and holds helpers
 * that the other test classes import. main starts the host and the activity, and add hands a
 * generated .torrent to the app's service and waits for the engine to list it. files fakes
 * finished downloads by creating files of the right length, and row and text read what a list
 * shows. Torrents are found by name, so names must be unique within a test.
 */
package com.calremex.torrent.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ca.benow.transmission.model.TorrentStatus;
import ca.benow.transmission.model.TorrentStatus.StatusField;

import com.calremex.torrent.downloader.activity.BrowserActivity;
import com.calremex.torrent.downloader.activity.MainActivity;
import com.calremex.torrent.downloader.adapters.AllTorrentsAdapter;
import com.calremex.torrent.downloader.fragment.AllTorrentsFragment;
import com.calremex.torrent.downloader.fragment.CompletedFragment;
import com.calremex.torrent.downloader.fragment.DownloadingFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TorrentListsTest {
    /**
     * Fails the test unless the engine is running within 20 seconds, so every caller can use
     * AppHost.proxy straight away.
     */
    static MainActivity main() {
        AppHost.start();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(AppHost.waitFor(() -> AppHost.proxy.isCoreInitializedAndRunning(), 20000));
        return a;
    }

    /** Adds a .torrent made here through the app's service; returns its engine id. */
    static int add(String name, long... sizes) throws Exception {
        File t = AppHost.torrentFile(RuntimeEnvironment.getApplication().getCacheDir(), name, sizes);
        AppHost.proxy.addPendingTorrent(t.getPath());
        // The add completes asynchronously, so the torrent is awaited by name for up to ten
        // seconds. If two torrents share a name, the first one listed wins.
        assertTrue(AppHost.waitFor(() -> status(name) != null, 10000));
        return status(name).getId();
    }

    static TorrentStatus status(String name) {
        for (TorrentStatus s : AppHost.proxy.getAllTorrents()) if (s.getName().equals(name)) return s;
        return null;
    }

    /** Writes the torrent's files with these lengths under its download folder; returns the last. */
    static File files(String name, long... sizes) throws Exception {
        // status(name) must already find the torrent, or this throws. The folder is the engine's
        // downloadDir for that torrent. With no sizes the loop is skipped and null is returned.
        File dir = new File((String) status(name).getField(TorrentStatus.TorrentField.downloadDir)), f = null;
        for (int i = 0; i < sizes.length; i++) {
            // One size writes a file named after the torrent directly in the folder. More sizes
            // write name/name_i.bin, so files("beta", 1000, 2000) makes beta/beta_0.bin of 1000
            // bytes and beta/beta_1.bin of 2000 bytes and returns the latter.
            f = sizes.length == 1 ? new File(dir, name) : new File(dir, name + "/" + name + "_" + i + ".bin");
            f.getParentFile().mkdirs();
            // Only the length is set and no data is written, so the contents of the added bytes
            // are not defined.
            try (RandomAccessFile r = new RandomAccessFile(f, "rw")) { r.setLength(sizes[i]); }
        }
        return f;
    }

    static StatusField engineStatus(int id) throws Exception {
        return AppHost.proxy.getTorrentClient().getTorrents(new int[]{id}).get(0).getStatus();
    }

    static ListView list(FragmentActivity a, Class<?> tab) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f.getClass() == tab) return (ListView) f.getView().findViewById(R.id.all_torrents_list);
        return null;
    }

    /** The shown row of the list's entry with that name (null until shown). */
    static View row(ListView l, String name) {
        // The idle call comes first so that rows from a pending refresh are laid out. Only shown
        // children are searched, so an off-screen entry also gives null.
        AppHost.idle();
        for (int i = 0; i < l.getChildCount(); i++) {
            View r = l.getChildAt(i);
            if (name.equals(text(r, R.id.torentName))) return r;
        }
        return null;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void tabsListTorrentsAndSplitDownloadingFromCompleted() throws Exception {
        MainActivity a = main();
        add("alpha", 1000);
        add("beta", 1000, 2000);
        files("beta", 1000, 2000);
        ListView all = list(a, AllTorrentsFragment.class), dl = list(a, DownloadingFragment.class), done = list(a, CompletedFragment.class);
        // The three lists refresh independently, so the test waits until the completed list shows
        // beta and the full list shows both rows.
        assertTrue(AppHost.waitFor(() -> row(done, "beta") != null && all.getChildCount() == 2, 10000));
        View alpha = row(all, "alpha"), beta = row(all, "beta");
        // beta's two files of 1000 and 2000 bytes add up to the 3000 shown.
        assertEquals(Formatters.formatSize(3000), text(beta, R.id.size));
        assertEquals(Formatters.formatSpeed(0), text(alpha, R.id.speed));
        // alpha was never started and has no data on disk, so it shows the paused status text at
        // progress 0. beta's files were written in full, so it shows Completed at 100.
        assertEquals("Пауза", text(alpha, R.id.status));
        assertEquals("Completed", text(beta, R.id.status));
        assertEquals(0, ((ProgressBar) alpha.findViewById(R.id.progressTorrrent)).getProgress());
        assertEquals(100, ((ProgressBar) beta.findViewById(R.id.progressTorrrent)).getProgress());
        assertEquals(1, dl.getChildCount());
        assertTrue(row(dl, "alpha") != null);
        assertEquals(1, done.getChildCount());
    }

    @Test
    public void rowButtonStartsPausesAndOpensCompletedFolder() throws Exception {
        MainActivity a = main();
        int id = add("gamma", 5000);
        add("delta", 700);
        File f = files("delta", 700);
        ListView all = list(a, AllTorrentsFragment.class);
        assertTrue(AppHost.waitFor(() -> row(all, "gamma") != null, 10000));
        // The row button toggles. The first click must start gamma in the engine and change its
        // status text to the downloading one, and the second click stops it.
        row(all, "gamma").findViewById(R.id.btnTorrentStatus).performClick();
        assertTrue(AppHost.waitFor(() -> engineStatus(id) == StatusField.downloading
                && text(row(all, "gamma"), R.id.status).startsWith("Загрузка"), 10000));
        row(all, "gamma").findViewById(R.id.btnTorrentStatus).performClick();
        assertTrue(AppHost.waitFor(() -> engineStatus(id) == StatusField.stopped, 10000));
        assertTrue(AppHost.waitFor(() -> "Completed".equals(text(row(all, "delta"), R.id.status)), 10000));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // On a completed torrent the same button opens BrowserActivity on the folder holding its
        // file. For a single-file torrent that folder is the download folder itself.
        row(all, "delta").findViewById(R.id.btnTorrentStatus).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("com.calremex.torrent.downloader.OPEN_FILE", open.getAction());
        assertEquals(f.getParent(), open.getStringExtra("downloads_path"));
    }

    @Test
    public void recycledRowShowsItsNewTorrentsErrorAndNoOldButton() throws Exception {
        MainActivity a = main();
        ListView all = list(a, AllTorrentsFragment.class);
        AllTorrentsAdapter adapter = null;
        // A fresh adapter over the real fragment is driven directly, so getView can be handed a
        // recycled row without the list's own refresh getting in the way.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof AllTorrentsFragment) adapter = new AllTorrentsAdapter((TorrentsTab) f);
        adapter.setTorrents(List.of(new TorrentStatus(new JSONObject("{\"id\":1,\"name\":\"a\",\"status\":4}"), 15)));
        // A null convertView makes a new row for torrent a. That row is then passed back as
        // convertView for torrent b, which carries an error string.
        View row = adapter.getView(0, null, all);
        adapter.setTorrents(List.of(new TorrentStatus(new JSONObject(
                "{\"id\":2,\"name\":\"b\",\"status\":2,\"errorString\":[2,\"Tracker gave an error\"]}"), 15)));
        assertEquals(row, adapter.getView(0, row, all));
        assertEquals("Tracker gave an error", text(row, R.id.status));
        // Reusing the row must also drop the click listener that was set up for a.
        assertFalse(row.findViewById(R.id.btnTorrentStatus).hasOnClickListeners());
    }

    @Test
    public void searchOpensWebSearchAndRefusesEmptyWords() {
        MainActivity a = main();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Here exit_button opens the search dialog, and the dialog's own exit_button submits the
        // words typed in torrentSearch.
        a.findViewById(R.id.exit_button).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.exit_button).performClick();
        AppHost.idle();
        // An empty field only shows the empty_search toast: nothing starts and the dialog stays
        // open.
        assertEquals(a.getString(R.string.empty_search), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(d.isShowing());
        ((EditText) d.findViewById(R.id.torrentSearch)).setText("free film");
        d.findViewById(R.id.exit_button).performClick();
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // Spaces in the words become + and torrent is appended, so "free film" ends the URL as
        // free+film+torrent.
        assertTrue(web.getDataString(), web.getDataString().endsWith("free+film+torrent"));
        assertTrue(!d.isShowing());
    }
}
