/*
 * Robolectric tests for adding torrents from the main screen, run against a live engine through
 * AppHost.proxy. Each test opens MainActivity and waits until the proxy has a client. It then
 * types a path, URL, magnet or hash into the add dialog and presses open. Finally, it checks the
 * proxy's torrent list, the add-torrent dialog fragment, and the toasts or alert dialogs shown.
 * The proxy's list changes only after an RPC and a refresh on its worker, so the checks poll with
 * AppHost.waitFor and time limits instead of asserting right away.
 */
package com.calremex.torrent.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ca.benow.transmission.model.TorrentStatus;
import ca.benow.transmission.model.TorrentStatus.StatusField;
import ca.benow.transmission.model.TorrentStatus.TorrentField;

import com.calremex.torrent.downloader.activity.MainActivity;
import com.calremex.torrent.downloader.activity.NewTorrentSelectFolderActivity;
import com.calremex.torrent.downloader.fragment.AddTorrentDialogFragment;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AddTorrentTest {
    static MainActivity main() {
        AppHost.start();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits up to 20 s, since the engine starts asynchronously and nothing can be added before
        // the proxy has its client.
        assertTrue(AppHost.waitFor(() -> AppHost.proxy.isCoreInitializedAndRunning(), 20000));
        return a;
    }

    static void open(MainActivity a, String text) {
        shadowOf(a).clickMenuItem(R.id.add);
        // Relies on the add menu item opening a dialog that is then the latest one.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.torrentUrl)).setText(text);
        d.findViewById(R.id.open_button).performClick();
    }

    static TorrentStatus torrent(String name) {
        // Searches the proxy's last refreshed snapshot, so a new torrent shows up only after a
        // refresh; null when absent.
        for (TorrentStatus t : AppHost.proxy.getAllTorrents()) if (t.getName().equals(name)) return t;
        return null;
    }

    static File file(Activity a, String name, long... sizes) throws Exception {
        return AppHost.torrentFile(a.getCacheDir(), name, sizes);
    }

    /** Waits for the add dialog of the named torrent with its files listed. */
    static AlertDialog addDialog(MainActivity a, String name) {
        // Polls for up to 10 s for the fragment tagged add_new_torrent_dialog whose dialog is
        // showing, names this torrent and lists at least one file; the dialog is then fetched once
        // more to return it.
        assertTrue(AppHost.waitFor(() -> {
            AddTorrentDialogFragment f = (AddTorrentDialogFragment) a.getSupportFragmentManager().findFragmentByTag("add_new_torrent_dialog");
            Dialog d = f == null ? null : f.getDialog();
            return d != null && d.isShowing() && name.equals(((TextView) d.findViewById(R.id.torrent_name)).getText().toString())
                    && ((ListView) d.findViewById(R.id.torrent_files_select_list)).getAdapter().getCount() > 0;
        }, 10000));
        return (AlertDialog) ((AddTorrentDialogFragment) a.getSupportFragmentManager().findFragmentByTag("add_new_torrent_dialog")).getDialog();
    }

    @Test
    public void addsLocalTorrentFilePausedAndOpensAddDialog() throws Exception {
        MainActivity a = main();
        open(a, file(a, "local", 10, 20).getPath());
        addDialog(a, "local");
        // A local .torrent file is added stopped and waits for the dialog, unlike a magnet.
        assertEquals(StatusField.stopped, torrent("local").getStatus());
        assertTrue(ShadowToast.showedToast(a.getString(R.string.notif_torrent_added, "local")));
    }

    @Test
    public void knownTorrentAddedAgainOpensNoDialog() throws Exception {
        MainActivity a = main();
        File f = file(a, "twice", 10, 20);
        open(a, f.getPath());
        // Accepting the dialog starts the torrent; the second add begins only once it is
        // downloading.
        addDialog(a, "twice").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(() -> torrent("twice").getStatus() == StatusField.downloading, 10000));
        ShadowToast.reset();
        open(a, f.getPath());
        assertTrue(AppHost.waitFor(() -> ShadowToast.showedToast(a.getString(R.string.notif_torrent_added, "twice")), 10000));
        // The condition is never true, so this just waits 500 ms, giving a late dialog time to
        // appear before its absence is checked.
        AppHost.waitFor(() -> false, 500);
        assertNull(a.getSupportFragmentManager().findFragmentByTag("add_new_torrent_dialog"));
        assertEquals(1, AppHost.proxy.getAllTorrents().size());
    }

    @Test
    public void addsMagnetAndHashStarted() {
        MainActivity a = main();
        String hash = "0123456789abcdef0123456789abcdef01234567";
        // Replacing 0 with f makes the magnet's hash differ from the bare one, so the two become
        // separate torrents.
        open(a, "magnet:?xt=urn:btih:" + hash.replace('0', 'f') + "&dn=Film");
        open(a, hash);
        // A 32-character string from a-z and 2-7, which isTorrentHash accepts; it is only counted,
        // not looked up by name.
        open(a, "CEIRGRCVMZTXQ2LKNNWG23TPOBYXE4ZW");
        assertTrue(AppHost.waitFor(() -> torrent("Magnet Film") != null && torrent("Magnet " + hash) != null, 10000));
        // All three adds must land, which is checked separately from the two named ones.
        assertTrue(AppHost.waitFor(() -> AppHost.proxy.getAllTorrents().size() == 3, 3000));
        assertEquals(StatusField.downloading, torrent("Magnet Film").getStatus());
        assertEquals(StatusField.downloading, torrent("Magnet " + hash).getStatus());
        // Magnets and hashes start without opening the add dialog.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("add_new_torrent_dialog"));
    }

    @Test
    public void addsFromUrlOrTellsWhyNot() throws Exception {
        MainActivity a = main();
        byte[] body = Files.readAllBytes(file(a, "web", 7).toPath());
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/web.torrent", ex -> {
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        s.start();
        String url = "http://" + s.getAddress().getHostString() + ":" + s.getAddress().getPort();
        try {
            open(a, url + "/web.torrent");
            addDialog(a, "web");
            // No context serves this path, so HttpServer answers 404 and the add fails.
            open(a, url + "/gone.torrent");
            // The error text, formatted with an empty argument, is the common prefix of any such
            // toast.
            String error = a.getString(R.string.error_add_torrent, "");
            assertTrue(AppHost.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(error), 10000));
            // The failed add leaves only the first torrent.
            assertEquals(1, AppHost.proxy.getAllTorrents().size());
        } finally {
            s.stop(0);
        }
    }

    @Test
    public void ignoresEmptyFieldAndRefusesBadOrMissingFile() throws Exception {
        MainActivity a = main();
        open(a, "");
        // An empty field produces neither a dialog nor a toast.
        AppHost.idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, ShadowToast.shownToastCount());
        File txt = new File(a.getCacheDir(), "notes.txt");
        Files.write(txt.toPath(), new byte[]{1});
        open(a, txt.getPath());
        // A file not ending in .torrent is refused as invalid before any add.
        assertEquals(a.getString(R.string.title_dialog_invalid_file), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        open(a, new File(a.getCacheDir(), "gone.torrent").getPath());
        // A .torrent path that does not exist gets the file-not-found dialog instead.
        assertEquals(a.getString(R.string.title_dialog_file_not_found), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        AppHost.waitFor(() -> false, 500);
        // After a 500 ms wait, neither refused input has added anything.
        assertTrue(AppHost.proxy.getAllTorrents().isEmpty());
    }

    @Test
    public void addDialogPicksFilesAndAddResumesIt() throws Exception {
        MainActivity a = main();
        open(a, file(a, "pick", 10, 20).getPath());
        AlertDialog d = addDialog(a, "pick");
        d.findViewById(R.id.select_all_files).performClick();
        AppHost.idle();
        // The add button is disabled after this click, so no file is selected at that point.
        assertFalse(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((ListView) d.findViewById(R.id.torrent_files_select_list)).getChildAt(1).performClick();
        // Choosing the second row leaves one of two files selected, which the info line shows as
        // 1/2.
        assertTrue(((TextView) d.findViewById(R.id.file_info_txt)).getText().toString().startsWith("1/2"));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(() -> torrent("pick").getStatus() == StatusField.downloading, 10000));
        int id = torrent("pick").getId();
        // fileStats is not among the fields the proxy refreshes, so it is fetched straight from
        // the engine for this id.
        JSONArray stats = (JSONArray) AppHost.proxy.getTorrentClient().getTorrents(new int[]{id}, TorrentField.fileStats).get(0).getField(TorrentField.fileStats);
        // Only the chosen second file is wanted.
        assertFalse(stats.getJSONObject(0).getBoolean("wanted"));
        assertTrue(stats.getJSONObject(1).getBoolean("wanted"));
    }

    @Test
    public void addDialogTakesChosenFolder() throws Exception {
        MainActivity a = main();
        open(a, file(a, "dir", 5).getPath());
        AlertDialog d = addDialog(a, "dir");
        d.findViewById(R.id.btn_select_location).performClick();
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(NewTorrentSelectFolderActivity.class.getName(), req.intent.getComponent().getClassName());
        // The folder picker is started for a result with request code 100.
        assertEquals(100, req.requestCode);
        String folder = new File(a.getCacheDir(), "chosen").getPath();
        // Feeds back the chosen folder in the folder extra, as the picker would.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, new Intent().putExtra("folder", folder));
        assertEquals(folder, ((TextView) d.findViewById(R.id.dl_folder)).getText().toString());
        // The chosen folder reaches the engine as the torrent's downloadDir while the dialog is
        // still open, and the torrent stays stopped.
        assertTrue(AppHost.waitFor(() -> folder.equals(torrent("dir").getField(TorrentField.downloadDir)), 10000));
        assertEquals(StatusField.stopped, torrent("dir").getStatus());
    }

    @Test
    public void addDialogRefusesWhenSpaceIsShortAndCancelRemovesIt() throws Exception {
        MainActivity a = main();
        // 1L << 50 bytes is 1,125,899,906,842,624 bytes, far beyond any cache directory's free
        // space.
        open(a, file(a, "huge", 1L << 50).getPath());
        AlertDialog d = addDialog(a, "huge");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(a.getString(R.string.msg_dialog_err_not_enough_space), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The refusal leaves the dialog open, and after 500 ms the torrent is still stopped.
        assertTrue(d.isShowing());
        AppHost.waitFor(() -> false, 500);
        assertEquals(StatusField.stopped, torrent("huge").getStatus());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Cancelling removes the torrent that was added stopped when the file was opened.
        assertTrue(AppHost.waitFor(() -> AppHost.proxy.getAllTorrents().isEmpty(), 10000));
    }
}
