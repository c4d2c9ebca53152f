/*
 * Checks the two-pane layout that the sw600dp-land qualifier selects. The tab list swaps the
 * torrent list pane, and a row tap fills an inline details panel rather than starting an activity.
 * The settings menu item swaps a side pane and widens it. Torrent setup and list reading come from
 * TorrentListsTest, and pane returns whatever fragment a container currently holds.
 */
package com.calremex.torrent.downloader;

import static com.calremex.torrent.downloader.TorrentListsTest.add;
import static com.calremex.torrent.downloader.TorrentListsTest.main;
import static com.calremex.torrent.downloader.TorrentListsTest.row;
import static com.calremex.torrent.downloader.TorrentListsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.calremex.torrent.downloader.activity.MainActivity;
import com.calremex.torrent.downloader.fragment.CompletedFragment;
import com.calremex.torrent.downloader.fragment.DownloadingFragment;
import com.calremex.torrent.downloader.fragment.SettingsFragment;
import com.calremex.torrent.downloader.fragment.TorrentDetailsFragment;
import com.calremex.torrent.downloader.fragment.TorrentTabsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-land")
public class TabletTest {
    /**
     * AppHost.idle runs first so that a fragment replacement triggered by the previous click is in
     * place before the container is queried.
     */
    static Fragment pane(MainActivity a, int id) {
        AppHost.idle();
        return a.getSupportFragmentManager().findFragmentById(id);
    }

    @Test
    public void tabsListSwitchesListPane() {
        MainActivity a = main();
        ListView tabs = ((TorrentTabsFragment) a.getSupportFragmentManager().findFragmentByTag("torrent_tabs")).getListView();
        assertEquals(3, tabs.getCount());
        // Positions 1 and 2 pick the downloading and completed lists. The views passed in are the
        // list's shown children at those positions.
        tabs.performItemClick(tabs.getChildAt(1), 1, 1);
        assertTrue(pane(a, R.id.item_torrents) instanceof DownloadingFragment);
        tabs.performItemClick(tabs.getChildAt(2), 2, 2);
        assertTrue(pane(a, R.id.item_torrents) instanceof CompletedFragment);
    }

    @Test
    public void rowTapOpensDetailsPanelWithItsButtonsAndCloseHidesIt() throws Exception {
        MainActivity a = main();
        add("tab", 1234);
        View panel = a.findViewById(R.id.torrent_details_panel);
        assertEquals(View.GONE, panel.getVisibility());
        ListView l = (ListView) pane(a, R.id.item_torrents).getView().findViewById(R.id.all_torrents_list);
        // The row appears only after the list refreshes from the engine, so the test waits for it
        // for up to ten seconds.
        assertTrue(AppHost.waitFor(() -> row(l, "tab") != null, 10000));
        l.performItemClick(row(l, "tab"), 0, 0);
        assertEquals(View.VISIBLE, panel.getVisibility());
        ViewPager pager = (ViewPager) a.findViewById(R.id.item_torrent_details_pager);
        assertTrue(AppHost.waitFor(() -> pager.findViewById(R.id.details_title) != null && "tab".equals(text(pager, R.id.details_title)), 10000));
        int[] buttons = {R.id.details_menu, R.id.files_menu, R.id.peers_menu, R.id.trackers_menu};
        // Clicks run from the last button back to the first, so each click moves the pager away
        // from its current page and the loop ends on page 0. A forward order would begin with a
        // click on the page already shown, which proves nothing.
        for (int i = 3; i >= 0; i--) {
            a.findViewById(buttons[i]).performClick();
            assertEquals(i, pager.getCurrentItem());
        }
        a.findViewById(R.id.close_details_button).performClick();
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void settingsPaneOpensAndCloses() {
        MainActivity a = main();
        LinearLayout settings = (LinearLayout) a.findViewById(R.id.settings_main_layout);
        shadowOf(a).clickMenuItem(R.id.settings);
        assertTrue(pane(a, R.id.frame_settings) instanceof SettingsFragment);
        // An open settings pane gets a positive layout weight. Closing it sets the weight back to
        // 0 and puts TorrentDetailsFragment back in frame_settings.
        assertTrue(((LinearLayout.LayoutParams) settings.getLayoutParams()).weight > 0);
        a.findViewById(R.id.close_settings_button).performClick();
        assertTrue(pane(a, R.id.frame_settings) instanceof TorrentDetailsFragment);
        assertEquals(0f, ((LinearLayout.LayoutParams) settings.getLayoutParams()).weight, 0);
    }
}
