package com.calremex.torrent.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.calremex.torrent.downloader.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void mainScreenStartsEngineAndHidesLoadingDialog() {
        AppHost.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog loading = ShadowDialog.getShownDialogs().get(0);
        assertTrue(AppHost.waitFor(() -> AppHost.proxy.isCoreInitializedAndRunning() && !loading.isShowing(), 20000));
        assertEquals(3, activity.getSupportActionBar().getTabCount());
        assertFalse(activity.isFinishing());
    }
}
