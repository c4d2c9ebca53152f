package com.calremex.torrent.downloader;

import static com.calremex.torrent.downloader.TorrentListsTest.add;
import static com.calremex.torrent.downloader.TorrentListsTest.files;
import static com.calremex.torrent.downloader.TorrentListsTest.list;
import static com.calremex.torrent.downloader.TorrentListsTest.main;
import static com.calremex.torrent.downloader.TorrentListsTest.row;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.ProgressBar;

import ca.benow.transmission.SetTorrentParameters;

import com.calremex.torrent.downloader.activity.MainActivity;
import com.calremex.torrent.downloader.fragment.CompletedFragment;
import com.calremex.torrent.downloader.fragment.DownloadingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineStandInTest {
    @Test
    public void partlyPresentFilesCountTheirBytesAndUnwantedOnesAreLeftOut() throws Exception {
        MainActivity a = main();
        int id = add("part", 1000, 3000);
        files("part", 1000, 1500);
        ListView dl = list(a, DownloadingFragment.class), done = list(a, CompletedFragment.class);
        assertTrue(AppHost.waitFor(() -> row(dl, "part") != null
                && ((ProgressBar) row(dl, "part").findViewById(R.id.progressTorrrent)).getProgress() == 62, 10000));
        SetTorrentParameters p = new SetTorrentParameters(id);
        p.filesUnwanted.add(1);
        AppHost.proxy.setTorrentProperties(id, p, 1);
        assertTrue(AppHost.waitFor(() -> row(done, "part") != null && dl.getChildCount() == 0, 10000));
    }
}
