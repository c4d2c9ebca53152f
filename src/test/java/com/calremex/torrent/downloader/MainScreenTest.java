/*
 * Checks how the main screen behaves when the engine starts and when it cannot start. In the first
 * test the core comes up, the loading dialog closes and three tabs are shown. In the second test
 * the engine's RPC port is taken in advance, so start fails and an error dialog with the
 * init-failed message replaces the loading dialog. The failure test changes static state
 * (VuzeManager.rpcPort and CoreProxyService.coreStartTimeout) and resets it in its finally block
 * so later tests see the usual values.
 */
package com.calremex.torrent.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.calremex.android.core.az.VuzeManager;
import com.calremex.torrent.downloader.activity.MainActivity;
import com.calremex.torrent.downloader.service.CoreProxyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void mainScreenStartsEngineAndHidesLoadingDialog() {
        AppHost.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The loading dialog is the first one shown during setup. It is captured before the wait
        // so the condition can check that this exact dialog has closed.
        Dialog loading = ShadowDialog.getShownDialogs().get(0);
        assertTrue(AppHost.waitFor(() -> AppHost.proxy.isCoreInitializedAndRunning() && !loading.isShowing(), 20000));
        assertEquals(3, activity.getSupportActionBar().getTabCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void failureDialogWhenEngineCannotStart() throws Exception {
        // Asking for port 0 on loopback with a backlog of 1 gets a free port. Keeping this socket
        // open until finally keeps that port busy while the engine tries to use it for RPC.
        ServerSocket busy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        VuzeManager.rpcPort = busy.getLocalPort();
        try {
            AppHost.start();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Dialog loading = ShadowDialog.getLatestDialog();
            // The timeout is zeroed only after the activity is set up, and is put back to 30000 in
            // finally.
            CoreProxyService.coreStartTimeout = 0;
            // The condition passes once a different dialog is the latest one and the original
            // loading dialog is no longer showing.
            assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != loading && !loading.isShowing(), 10000));
            TextView msg = ShadowDialog.getLatestDialog().findViewById(R.id.error_message_text);
            assertEquals(activity.getString(R.string.msg_dialog_init_failed), msg.getText().toString());
            assertFalse(AppHost.proxy.isCoreInitializedAndRunning());
        } finally {
            VuzeManager.rpcPort = 0;
            CoreProxyService.coreStartTimeout = 30000;
            busy.close();
        }
    }
}
