/*
 * Tests the featured feed screen against the web service stub. Items are sorted newest first, and
 * tapping one adds its torrent to the engine. A second visit is served without new requests and
 * marks the item already taken. Items with undated entries sort last, and an unreachable address
 * shows an error over an empty list.
 */
package com.calremex.torrent.downloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ca.benow.transmission.model.TorrentStatus;
import com.calremex.torrent.downloader.activity.FeaturedFeedsActivity;
import com.calremex.torrent.downloader.activity.MainActivity;
import com.calremex.torrent.downloader.rss.FeaturedFeed;
import com.calremex.torrent.downloader.rss.FeaturedItem;
import com.calremex.torrent.webservice.WebServiceStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class FeaturedFeedsTest {
    /**
     * Waits up to 10 seconds for the list to hold four items, then populates the ListView's child
     * views so that mark can reach them through getChildAt.
     */
    static FeaturedFeedsActivity loaded(Intent i) {
        FeaturedFeedsActivity a = Robolectric.buildActivity(FeaturedFeedsActivity.class, i).setup().get();
        ListView l = a.findViewById(R.id.feeds_list);
        assertTrue(AppHost.waitFor(() -> l.getCount() == 4, 10000));
        shadowOf(l).populateItems();
        return a;
    }

    /**
     * Returns the visibility of the row's downloaded mark; row is a child index and is valid only
     * after loaded has populated the items.
     */
    static int mark(ListView l, int row) {
        return l.getChildAt(row).findViewById(R.id.feed_downloaded).getVisibility();
    }

    @Test
    public void listsNewestFirstAddsTakenItemAndRemembersItFromCache() {
        AppHost.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(AppHost.waitFor(() -> AppHost.proxy.isCoreInitializedAndRunning(), 20000));
        main.findViewById(R.id.feeds_button).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        FeaturedFeedsActivity feeds = loaded(open);
        ListView l = feeds.findViewById(R.id.feeds_list);
        String order = "";
        for (int k = 0; k < 4; k++) order += ((FeaturedItem) l.getItemAtPosition(k)).getGuid() + " ";
        assertEquals("feat-1004 feat-1002 feat-1001 feat-1003 ", order);

        shadowOf(l).performItemClick(0);
        Intent view = shadowOf(feeds).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The feed screen's view intent is handed to a new MainActivity, and the torrent must then
        // appear in the engine under a name ending in Audiobook Classic.
        Robolectric.buildActivity(MainActivity.class, view).setup();
        assertTrue(AppHost.waitFor(() -> {
            for (TorrentStatus t : AppHost.proxy.getAllTorrents()) if (t.getName().endsWith("Audiobook Classic")) return true;
            return false;
        }, 10000));

        // Reopening with the same intent must not raise the stub's request count, and only the
        // first row, the item just taken, carries the mark.
        int requests = WebServiceStub.requests();
        ListView again = loaded(open).findViewById(R.id.feeds_list);
        assertEquals(requests, WebServiceStub.requests());
        assertEquals(View.VISIBLE, mark(again, 0));
        assertEquals(View.GONE, mark(again, 1));
    }

    @Test
    public void itemWithUnreadableDateGoesAfterDatedOnes() {
        FeaturedFeed feed = new FeaturedFeed();
        // The empty date cannot be parsed, so it sorts after Wed 5 Mar and Tue 4 Mar. Cutting each
        // date to its first three letters gives Wed Tue ?.
        for (String date : new String[]{"", "Tue, 4 Mar 2014 09:30:00 GMT", "Wed, 5 Mar 2014 09:30:00 GMT"}) {
            FeaturedItem item = new FeaturedItem();
            item.setPubDate(date);
            feed.add(item);
        }
        String order = "";
        for (FeaturedItem item : feed.getItems()) order += item.getPubDate().isEmpty() ? "? " : item.getPubDate().substring(0, 3) + " ";
        assertEquals("Wed Tue ? ", order);
    }

    @Test
    public void unreachableServiceShowsError() throws Exception {
        AppHost.start();
        // Binding and then closing a socket yields a local port where nothing listens, so the feed
        // request fails.
        ServerSocket s = new ServerSocket(0);
        s.close();
        FeaturedFeedsActivity.FEED_URL = "http://127.0.0.1:" + s.getLocalPort() + "/featured";
        FeaturedFeedsActivity a = Robolectric.buildActivity(FeaturedFeedsActivity.class).setup().get();
        TextView status = a.findViewById(R.id.feeds_status);
        // Formatting the error string with an empty argument leaves the text that comes before the
        // error detail, and the status text must start with it.
        String prefix = a.getString(R.string.feeds_load_error, "");
        assertTrue(AppHost.waitFor(() -> status.getText().toString().startsWith(prefix), 20000));
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(0, ((ListView) a.findViewById(R.id.feeds_list)).getCount());
    }
}
