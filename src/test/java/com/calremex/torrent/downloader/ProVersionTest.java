/*
 * Checks free versus paid behaviour: whether the pro button and the upgrade menu item show, the
 * limits kept in free mode, and how stored test purchases decide paid status. IabHelper's test
 * purchases are cleared around every test so no purchase carries over. start() brings up the
 * engine and the main activity and keeps the controller in c, so tests can pause and resume the
 * activity.
 */
package com.calremex.torrent.downloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import ca.benow.transmission.model.TorrentStatus;
import ca.benow.transmission.model.TorrentStatus.StatusField;
import ca.benow.transmission.model.TransmissionSession.SessionField;
import com.calremex.inappbilling.IabHelper;
import com.calremex.inappbilling.Purchase;
import com.calremex.torrent.downloader.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ProVersionTest {
    ActivityController<MainActivity> c;

    /**
     * With both annotations this runs before and after each test.
     */
    @Before
    @After
    public void clearPurchases() {
        IabHelper.clearTestPurchases();
    }

    MainActivity start() {
        AppHost.start();
        c = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(AppHost.waitFor(() -> AppHost.proxy.isCoreInitializedAndRunning() && AppHost.proxy.getSession() != null, 20000));
        AppHost.idle();
        return c.get();
    }

    /**
     * Reads whether the pro button is visible and asserts that the upgrade menu item matches it.
     * Every call therefore also checks that the two stay in step.
     */
    static boolean proShown(MainActivity a) {
        boolean button = a.findViewById(R.id.getpro_button).getVisibility() == View.VISIBLE;
        assertEquals(button, shadowOf(a).getOptionsMenu().findItem(R.id.upgrade_to_pro).isVisible());
        return button;
    }

    /**
     * Looks the id up in the full torrent list and returns null when no torrent has it.
     */
    StatusField status(int id) {
        for (TorrentStatus t : AppHost.proxy.getAllTorrents()) if (t.getId() == id) return t.getStatus();
        return null;
    }

    @Test
    public void unpaidShowsProButtonAndKeepsFreeLimits() throws Exception {
        MainActivity a = start();
        assertTrue(proShown(a));
        String dl = (String) AppHost.proxy.getSession().get(SessionField.downloadDir);
        // The file is written with its full 100 bytes before its torrent is added, so the torrent
        // is expected to become seeding.
        Files.write(new File(dl, "done.bin").toPath(), new byte[100]);
        File t = AppHost.torrentFile(a.getCacheDir(), "done.bin", 100);
        int done = AppHost.proxy.getTorrentClient().addTorrent(Files.readAllBytes(t.toPath()), false).getId();
        // The dn value ends in "free". The wait below expects a toast whose text ends with that
        // name.
        AppHost.proxy.addPendingTorrent("magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567&dn=free");
        assertTrue(AppHost.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("free")
                && status(done) == StatusField.seeding, 10000));
        // In the free version no receiver may be registered for battery-change broadcasts.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).isEmpty());
        c.pause();
        // waitFor returning false means the done torrent stayed seeding for the whole 2000 limit
        // after the pause.
        assertFalse(AppHost.waitFor(() -> status(done) != StatusField.seeding, 2000));
    }

    @Test
    public void upgradeButtonRunsPurchaseFlowWhichEndsUnpaid() {
        MainActivity a = start();
        // No purchase is stored, so the flow is expected to leave the app free and the pro
        // controls visible.
        a.findViewById(R.id.getpro_button).performClick();
        AppHost.idle();
        assertTrue(VuzeApp.isFreeVersion());
        assertTrue(proShown(a));
    }

    @Test
    public void purchaseCheckSetsPaidOnlyForExpectedPayload() {
        // A purchase of the right product with a different payload must not switch to paid mode.
        IabHelper.putTestPurchase(new Purchase("vuzetorrentplus", "other-payload"));
        MainActivity a = start();
        assertTrue(VuzeApp.isFreeVersion());
        assertTrue(proShown(a));
        IabHelper.putTestPurchase(new Purchase("vuzetorrentplus", "YOUR_DEVELOPER_PAYLOAD"));
        // The matching purchase is stored only after start. The test expects pause and resume to
        // check purchases again and switch to paid.
        c.pause().resume();
        AppHost.idle();
        assertFalse(VuzeApp.isFreeVersion());
        assertFalse(proShown(a));
    }
}
