/*
 * Tests the built-in media HTTP server. It serves a downloaded file whole or by byte range, and
 * only from inside the download folder. The MediaServerService starts and stops as a cast device
 * connects and disconnects, and a finished torrent's video is cast by its local URL. setUp fills a
 * 1000-byte pattern, sets VuzeMediaServerNanoHTTPD.PORT to a free port, and then fetches the
 * shared server instance, which tearDown stops. Starting a service only queues its intent, so the
 * tests take that intent from the shadow application and run the service by hand. They then fetch
 * files over real HttpURLConnection requests.
 */
package com.calremex.torrent.downloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.widget.ListView;

import ca.benow.transmission.model.TransmissionSession.SessionField;
import com.google.android.gms.cast.MediaInfo;
import com.calremex.torrent.downloader.activity.MainActivity;
import com.calremex.torrent.downloader.activity.TorrentDetailsActivity;
import com.calremex.torrent.downloader.activity.VideoCastPlayerActivity;
import com.calremex.torrent.downloader.server.VuzeMediaServer;
import com.calremex.torrent.downloader.server.VuzeMediaServerNanoHTTPD;
import com.calremex.torrent.downloader.service.MediaServerService;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MediaServerTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * setUp fills this with i*7 cut down to a byte. Each offset then has a known value, so range
     * slices can be compared exactly.
     */
    final byte[] data = new byte[1000];
    VuzeMediaServer server;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        // Opening a socket on port 0 and closing it right away borrows a free port number. The
        // port is free again by the time the server binds it.
        try (ServerSocket s = new ServerSocket(0)) {
            VuzeMediaServerNanoHTTPD.PORT = s.getLocalPort();
        }
        // Fetched after PORT is set. tearDown stops this same instance.
        server = VuzeApp.getInstance().getVuzeMediaServerInstance();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Stores dir as download_dir with commit(), which writes synchronously. It then creates the
     * folder and writes the 1000 data bytes there as film.mp4, and returns that file.
     */
    File downloads(String dir) throws IOException {
        VuzeApp.getInstance().getSharedPreferences().edit().putString("download_dir", dir).commit();
        File f = new File(dir, "film.mp4");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    void runMediaServerService(String action) {
        Intent i;
        // Skips queued start intents meant for other services until one targets
        // MediaServerService. If the queue runs out first, getNextStartedService gives null and
        // the loop throws. The service is then created and given startCommand with flags 0 and
        // startId 1.
        do i = shadowOf(app).getNextStartedService(); while (!MediaServerService.class.getName().equals(i.getComponent().getClassName()));
        assertEquals(action, i.getAction());
        Robolectric.buildService(MediaServerService.class, i).create().startCommand(0, 1);
    }

    /**
     * This only builds the connection. HttpURLConnection sends the request the first time the
     * response code or the body is read. The Range header is added only when range is non-null.
     */
    static HttpURLConnection get(String url, String range) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) c.setRequestProperty("Range", range);
        return c;
    }

    /**
     * getInputStream throws IOException on error statuses, so call this only on responses that
     * should succeed.
     */
    static byte[] body(HttpURLConnection c) throws IOException {
        try (InputStream in = c.getInputStream()) {
            return IOUtils.toByteArray(in);
        }
    }

    @Test
    public void servesDownloadedFileWholeAndFromRangeOnlyInsideFolder() throws IOException {
        File dl = new File(Environment.getExternalStorageDirectory(), "dl");
        downloads(dl.getPath());
        // The secret file sits next to dl, not inside it. The traversal request below must not be
        // able to reach it.
        Files.write(new File(dl.getParentFile(), "secret.txt").toPath(), data);
        MediaServerService.startMediaServer(app);
        runMediaServerService(MediaServerService.ACTION_START);
        assertTrue(AppHost.waitFor(server::isRunning, 5000));
        String base = "http://127.0.0.1:" + VuzeMediaServerNanoHTTPD.PORT;

        HttpURLConnection c = get(base + "/film.mp4", null);
        assertEquals(200, c.getResponseCode());
        assertArrayEquals(data, body(c));
        // Open-ended range from 100. With 1000 bytes the last index is 999, so the reply is 206
        // and covers bytes 100 to 999, which is 900 bytes.
        c = get(base + "/film.mp4", "bytes=100-");
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes 100-999/1000", c.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(data, 100, 1000), body(c));
        // Suffix range of 100 bytes: 1000 - 100 = 900, so bytes 900 to 999 are expected.
        c = get(base + "/film.mp4", "bytes=-100");
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes 900-999/1000", c.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(data, 900, 1000), body(c));
        // A range that cannot be parsed is expected to be ignored, so the reply is a plain 200
        // with the whole file.
        c = get(base + "/film.mp4", "bytes=x-");
        assertEquals(200, c.getResponseCode());
        assertArrayEquals(data, body(c));
        // "/../secret.txt" would climb from dl to its parent folder. The server must answer 404.
        assertEquals(404, get(base + "/../secret.txt", null).getResponseCode());
        // With download_dir empty, the same path that was served above must now give 404. The test
        // therefore expects the folder to be looked up again on each request.
        VuzeApp.getInstance().getSharedPreferences().edit().putString("download_dir", "").commit();
        assertEquals(404, get(base + "/film.mp4", null).getResponseCode());
    }

    @Test
    public void castDeviceStartsAndStopsServerAndMainScreenSaysSo() {
        AppHost.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(AppHost.waitFor(() -> AppHost.proxy.isCoreInitializedAndRunning() && AppHost.proxy.getSession() != null, 20000));
        // Connecting a device is expected to queue an ACTION_START intent for MediaServerService,
        // which runMediaServerService then checks and runs.
        VuzeApp.getCastManager(main).connectDevice("Телевизор");
        runMediaServerService(MediaServerService.ACTION_START);
        // The server state and the exact text of the latest toast must both match before the limit
        // runs out.
        assertTrue(AppHost.waitFor(() -> server.isRunning() && "Media server started.".equals(ShadowToast.getTextOfLatestToast()), 5000));
        VuzeApp.getCastManager(main).disconnectDevice();
        // Disconnecting must queue ACTION_STOP in the same way, and the server must stop.
        runMediaServerService(MediaServerService.ACTION_STOP);
        assertTrue(AppHost.waitFor(() -> !server.isRunning() && "Media server stopped.".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    @Test
    public void playingFinishedVideoWhileConnectedCastsItsLocalUrl() throws Exception {
        AppHost.start();
        assertTrue(AppHost.waitFor(() -> AppHost.proxy.isCoreInitializedAndRunning() && AppHost.proxy.getSession() != null, 20000));
        // The file is written into the engine session's own download dir, and that path is also
        // stored as download_dir. The torrent added next can then match data that is already on
        // disk.
        downloads((String) AppHost.proxy.getSession().get(SessionField.downloadDir));
        // The torrent is built for film.mp4 with data.length bytes, the same name and size as the
        // file written above.
        File t = AppHost.torrentFile(app.getCacheDir(), "film.mp4", data.length);
        int id = AppHost.proxy.getTorrentClient().addTorrent(Files.readAllBytes(t.toPath()), false).getId();
        // The mp4 extension is mapped to video/mp4 so the file is handled as video.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The Wi-Fi address is set to loopback so the URL handed to the cast player points at this
        // host and the test can fetch it.
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        VuzeApp.getCastManager(app).connectDevice("Телевизор");
        runMediaServerService(MediaServerService.ACTION_START);
        assertTrue(AppHost.waitFor(server::isRunning, 5000));

        TorrentDetailsActivity details = Robolectric.buildActivity(TorrentDetailsActivity.class,
                new Intent(app, TorrentDetailsActivity.class).putExtra("torrentId", id)).setup().get();
        ListView files = details.findViewById(R.id.torrent_files_list);
        // The file list fills in asynchronously. Wait until it holds the torrent's single file
        // before populating the rows and clicking the first one.
        assertTrue(AppHost.waitFor(() -> files.getCount() == 1, 10000));
        shadowOf(files).populateItems();
        files.getChildAt(0).performClick();
        Intent cast = shadowOf(details).getNextStartedActivity();
        assertEquals(VideoCastPlayerActivity.class.getName(), cast.getComponent().getClassName());
        // The started intent carries a MediaInfo whose content id is the local server URL.
        // Fetching that URL must return the original 1000 bytes.
        String url = ((MediaInfo) cast.getSerializableExtra("media")).getContentId();
        assertArrayEquals(data, body(get(url, null)));
    }
}
