/*
 * Covers the details screen on the default layout. A row tap in the main list starts
 * TorrentDetailsActivity with the engine id, and that activity shows info, files, peers and
 * trackers pages kept current from the engine. Robolectric only records started activities, so
 * each test builds the details activity itself with the same torrentId extra. page, fileList and
 * fileRow reach into those pages. wanted reads a file's flag straight from the engine, so checkbox
 * clicks are checked end to end.
 */
package com.calremex.torrent.downloader;

import static com.calremex.torrent.downloader.TorrentListsTest.add;
import static com.calremex.torrent.downloader.TorrentListsTest.files;
import static com.calremex.torrent.downloader.TorrentListsTest.main;
import static com.calremex.torrent.downloader.TorrentListsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import ca.benow.transmission.model.TorrentStatus.TorrentField;

import com.calremex.torrent.downloader.activity.MainActivity;
import com.calremex.torrent.downloader.activity.TorrentDetailsActivity;
import com.calremex.torrent.downloader.fragment.AllTorrentsFragment;
import com.calremex.torrent.downloader.fragment.TorrentDetailsFragment;
import com.calremex.torrent.downloader.fragment.TorrentFilesFragment;
import com.calremex.torrent.downloader.fragment.TorrentPeersFragment;
import com.calremex.torrent.downloader.fragment.TorrentTrackersFragment;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TorrentDetailsTest {
    static TorrentDetailsActivity details(int id) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), TorrentDetailsActivity.class).putExtra("torrentId", id);
        return Robolectric.buildActivity(TorrentDetailsActivity.class, i).setup().get();
    }

    /**
     * Matches the exact class, so a subclass of the requested tab is not found. It returns null
     * when no such fragment is attached.
     */
    static View page(TorrentDetailsActivity d, Class<?> tab) {
        for (Fragment f : d.getSupportFragmentManager().getFragments()) if (f.getClass() == tab) return f.getView();
        return null;
    }

    static ListView fileList(TorrentDetailsActivity d) {
        return (ListView) page(d, TorrentFilesFragment.class).findViewById(R.id.torrent_files_list);
    }

    /**
     * Index i counts shown child rows, not adapter positions, so null means that row is not laid
     * out yet. The idle call lets a pending refresh be drawn before the count is read.
     */
    static View fileRow(ListView l, int i) {
        AppHost.idle();
        return l.getChildCount() > i ? l.getChildAt(i) : null;
    }

    @Test
    public void rowTapOpensDetailsWhoseFourTabsTheTickerRefreshes() throws Exception {
        MainActivity a = main();
        // Two files of 3000 and 5000 bytes give the total size of 8000 checked below.
        int id = add("show", 3000, 5000);
        ListView all = TorrentListsTest.list(a, AllTorrentsFragment.class);
        assertTrue(AppHost.waitFor(() -> all.getChildCount() == 1, 10000));
        all.performItemClick(all.getChildAt(0), 0, 0);
        // The click only records the started intent. The activity itself is built below from the
        // id that intent carried.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TorrentDetailsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(id, open.getIntExtra("torrentId", 0));
        TorrentDetailsActivity d = details(id);
        ActionBar bar = d.getSupportActionBar();
        assertEquals(4, bar.getTabCount());
        assertEquals(d.getString(R.string.peers_tab), bar.getTabAt(2).getText());
        View info = page(d, TorrentDetailsFragment.class), peers = page(d, TorrentPeersFragment.class);
        ListView trackers = (ListView) page(d, TorrentTrackersFragment.class).findViewById(R.id.torrent_trackers_list);
        // The title, the second file row and the single tracker each come from a different page's
        // refresh, so all three are awaited together before any value is compared.
        assertTrue(AppHost.waitFor(() -> "show".equals(text(info, R.id.details_title)) && fileRow(fileList(d), 1) != null
                && trackers.getAdapter() != null && trackers.getAdapter().getCount() == 1, 10000));
        assertEquals("0", text(info, R.id.details_peers));
        assertEquals(0, ((ListView) peers.findViewById(R.id.torrent_peers_list)).getAdapter().getCount());
        assertEquals("http://tracker.invalid/announce", trackers.getAdapter().getItem(0));
        // A multi-file torrent lists its files under a folder named after it, so index 1 is
        // show/show_1.bin.
        assertEquals("show/show_1.bin", text(fileRow(fileList(d), 1), R.id.torrent_file_name));
        assertEquals(Formatters.formatSize(8000), text(info, R.id.details_size));
        // Both files are written at full length while the screen is open. The info page must then
        // move its percent to 100 without being reopened.
        files("show", 3000, 5000);
        assertTrue(AppHost.waitFor(() -> Formatters.formatPercent(100, 2).equals(text(info, R.id.details_percent)), 10000));
    }

    static boolean trackerListed(TorrentDetailsActivity d) {
        ListView l = (ListView) page(d, TorrentTrackersFragment.class).findViewById(R.id.torrent_trackers_list);
        return l.getAdapter() != null && l.getAdapter().getCount() == 1;
    }

    @Test
    public void trackersStayListedAfterRotation() throws Exception {
        main();
        int id = add("turn", 100);
        ActivityController<TorrentDetailsActivity> c = Robolectric.buildActivity(TorrentDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TorrentDetailsActivity.class).putExtra("torrentId", id)).setup();
        // c.get() is called inside each check because recreate replaces the activity instance, and
        // the trackers list must refill in the new one.
        assertTrue(AppHost.waitFor(() -> trackerListed(c.get()), 10000));
        c.recreate();
        assertTrue(AppHost.waitFor(() -> trackerListed(c.get()), 10000));
    }

    @Test
    public void fileCheckboxRejectsAndAcceptsInEngine() throws Exception {
        main();
        int id = add("pair", 100, 200);
        TorrentDetailsActivity d = details(id);
        assertTrue(AppHost.waitFor(() -> fileRow(fileList(d), 1) != null, 10000));
        // Unticking file 1 must reach the engine as unwanted while file 0 keeps its flag. The
        // checkbox is then awaited unticked, because the row is rebuilt from the engine's state.
        fileRow(fileList(d), 1).findViewById(R.id.select_file_checkbox).performClick();
        assertTrue(AppHost.waitFor(() -> !wanted(id, 1), 10000));
        assertTrue(wanted(id, 0));
        assertTrue(AppHost.waitFor(() -> !((CheckBox) fileRow(fileList(d), 1).findViewById(R.id.select_file_checkbox)).isChecked(), 10000));
        fileRow(fileList(d), 1).findViewById(R.id.select_file_checkbox).performClick();
        assertTrue(AppHost.waitFor(() -> wanted(id, 1), 10000));
    }

    static boolean wanted(int id, int file) throws Exception {
        // Asks the engine for fileStats only. The array is indexed like the torrent's file list,
        // and get(0) relies on the id being known to the engine.
        JSONArray st = (JSONArray) AppHost.proxy.getTorrentClient().getTorrents(new int[]{id}, TorrentField.fileStats).get(0).getField(TorrentField.fileStats);
        return st.getJSONObject(file).getBoolean("wanted");
    }

    @Test
    public void finishedMediaFileIsOfferedForPlaying() throws Exception {
        main();
        // The single file takes the torrent's own name. Its .mp4 ending is what the view intent's
        // video/mp4 type is checked against below.
        int id = add("clip.mp4", 4000);
        File f = files("clip.mp4", 4000);
        TorrentDetailsActivity d = details(id);
        assertTrue(AppHost.waitFor(() -> fileRow(fileList(d), 0) != null
                && fileRow(fileList(d), 0).findViewById(R.id.btn_play_file).getVisibility() == View.VISIBLE, 10000));
        // Earlier recorded starts are cleared, so the next started activity read below can only
        // come from the row click.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        fileRow(fileList(d), 0).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_VIEW intent in EXTRA_INTENT, and that inner intent is
        // unpacked to check the file path and type.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(f.getAbsolutePath(), view.getData().getPath());
        assertEquals("video/mp4", view.getType());
    }
}
