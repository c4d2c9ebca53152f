/*
 * Lets the user review a torrent already known to the core service, choose which files to download
 * and where to save them, and then start it. The fragment binds to CoreProxyService on resume and
 * unbinds on pause, and proxyService stays null until the connection callback runs. Add checks
 * free space, sends the chosen location and unwanted files tagged with REQ_CODE_TORRENT_ADDED, and
 * the message handler resumes the torrent once the service confirms those properties. Cancel
 * removes the torrent. Selection changes from the adapter come back through onSelectionChanged,
 * which keeps the model's "wanted" flags, the select-all row and the Add button in step.
 */
package com.calremex.torrent.downloader.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import ca.benow.transmission.SetTorrentParameters;

import com.flurry.android.FlurryAgent;
import com.calremex.torrent.downloader.Formatters;
import com.calremex.torrent.downloader.R;
import com.calremex.torrent.downloader.VuzeApp;
import com.calremex.torrent.downloader.activity.NewTorrentSelectFolderActivity;
import com.calremex.torrent.downloader.adapters.FileRow;
import com.calremex.torrent.downloader.adapters.TorrentFilesSelectAdapter;
import com.calremex.torrent.downloader.adapters.TorrentModel;
import com.calremex.torrent.downloader.service.CoreProxyService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddTorrentDialogFragment extends DialogFragment implements TorrentFilesSelectAdapter.AdapterInterface {

    /**
     * Must be set through setTorrentModel before the dialog is shown; nearly every handler reads
     * its id.
     */
    public TorrentModel torrent;

    private TorrentFilesSelectAdapter filesAdapter;

    private ListView list;

    private CoreProxyService proxyService;

    /**
     * Folder picked by the user; while it is null, updateView falls back to the "download_dir"
     * preference.
     */
    private String downloadLocation;

    private final String FLURRYAGENT_START_EVENT = "STARTED_ADD_TORRENT_DIALOG_SCREEN_FRAGMENT";
    private final String FLURRYAGENT_STOP_EVENT = "STOPPED_ADD_TORRENT_DIALOG_SCREEN_FRAGMENT";

    /**
     * Kept so onStart and updateAddButton can reach the positive button, which exists only after
     * the dialog is created.
     */
    private AlertDialog mDialog;

    /**
     * Tags the Add request so the handler can tell it apart from folder changes, which are sent
     * with reqId 0.
     */
    private static int REQ_CODE_TORRENT_ADDED = 500;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View v = getActivity().getLayoutInflater().inflate(R.layout.add_torrent_dialog_fragment, null);
        builder.setView(v);

        filesAdapter = new TorrentFilesSelectAdapter(this.getActivity(), this);

        list = (ListView) v.findViewById(R.id.torrent_files_select_list);
        list.setAdapter(filesAdapter);

        Button btn = (Button) v.findViewById(R.id.btn_select_location);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), NewTorrentSelectFolderActivity.class);
                // Started from the activity, so the result goes to the activity's onActivityResult
                // with request code 100.
                getActivity().startActivityForResult(i, 100);
            }
        });

        // The positive button gets a null listener here; its real listener is attached in onStart
        // so that a click can keep the dialog open when space is short.
        builder.setTitle(R.string.title_add_torrent)
                .setPositiveButton(R.string.add_button, null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel deletes the torrent from the core, passing true for both flags.
                        proxyService.removeTorrent(torrent.getId(), true, true);
                    }
                });

        CheckBox selectAllCheckbox = (CheckBox) v.findViewById(R.id.select_all_files);
        selectAllCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox ckb = (CheckBox) v;
                selectDeselectAllFiles(ckb.isChecked());
            }
        });

        // Rebuilds the torrent from the JSON written in onSaveInstanceState; if parsing fails, the
        // error is printed and torrent keeps its current value.
        if (savedInstanceState != null
                && savedInstanceState.getString("torrentModel") != null){
            try {
                setTorrentModel(new TorrentModel(new JSONObject(savedInstanceState.getString("torrentModel"))));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        updateView();

        mDialog = builder.create();
        return mDialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        doUnbindService();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateView();
        // Binding again on each resume pairs with the unbind in onPause.
        doBindService();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Logs only when Flurry is enabled, the activity is not finishing and a session is active.
        if (VuzeApp.isFlurryEnabled && !getActivity().isFinishing()){
            if(FlurryAgent.isSessionActive())  FlurryAgent.logEvent(FLURRYAGENT_START_EVENT);
        }
        if (mDialog != null) {
            Button buttonOk = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (buttonOk != null) {
                // Replacing the button's own click listener skips AlertDialog's automatic dismiss,
                // so dismiss happens only on the success branch below.
                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SetTorrentParameters tp = new SetTorrentParameters(torrent.getId());
                        ArrayList<Integer> rejectedFiles = filesAdapter.getRejectedFileOffsets();
                        TextView downloadDirView = (TextView) getDialog().findViewById(R.id.dl_folder);
                        String location = downloadDirView.getText().toString();
                        tp.setLocation(location);
                        // filesUnwanted is left unset when every file is wanted.
                        if (rejectedFiles.size() > 0) {
                            tp.filesUnwanted = rejectedFiles;
                        }

                        File downloadDir = new File(location);
                        // Compares the free space at the chosen path with the total size of the
                        // wanted files. Example: wanted files of 300 MB and 200 MB need 500 MB, so
                        // 400 MB free shows the error and the dialog stays open.
                        if (downloadDir.getFreeSpace() < getFilesTotalSize(filesAdapter.getWantedFiles())) {
                            AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(getActivity());
                            errorDialogBuilder.setTitle(R.string.title_dialog_err_add_torrent);
                            errorDialogBuilder.setMessage(R.string.msg_dialog_err_not_enough_space);
                            errorDialogBuilder.setCancelable(false);
                            errorDialogBuilder.setNeutralButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,int which) {}
                            });
                            errorDialogBuilder.show();
                        } else {
                            // The handler resumes the torrent only after the service confirms this
                            // request.
                            proxyService.setTorrentProperties(torrent.getId(), tp, REQ_CODE_TORRENT_ADDED);
                            dismiss();
                        }
                    }
                });
            }

        }
    }

    @Override
    public void onStop() {
        if (VuzeApp.isFlurryEnabled && !getActivity().isFinishing()) {
            if (FlurryAgent.isSessionActive()) FlurryAgent.logEvent(FLURRYAGENT_STOP_EVENT);
        }
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return container;
    }

    public AddTorrentDialogFragment() {
        // Required empty public constructor
    }

    public void setTorrentModel(TorrentModel torrent){
        this.torrent = torrent;
    }

    /**
     * Does nothing until getDialog() is non-null, so the call made inside onCreateDialog has no
     * effect and the call from onResume fills in the views.
     */
    public void updateView(){
        Dialog dialog = getDialog();
        FragmentActivity activity = getActivity();

        if (dialog != null) {
            if (activity != null) {
                TextView downloadDirView = (TextView) dialog.findViewById(R.id.dl_folder);
                StringBuilder location;
                if (downloadLocation != null) {
                    location = new StringBuilder(downloadLocation);
                } else {
                    SharedPreferences prefs = PreferenceManager
                            .getDefaultSharedPreferences(activity.getApplicationContext());
                    // Falls back to an empty path when the preference is unset.
                    location = new StringBuilder(prefs.getString("download_dir", ""));
                }

                // Set the location/free space UI
                downloadDirView.setText(location);
                File downloadDir = new File(location.toString());
                TextView freeSpaceView = (TextView) dialog.findViewById(R.id.free_space_txt);
                // Free space is measured at the displayed path and shown as a formatted size
                // followed by a text label.
                freeSpaceView.setText(Formatters.formatSize(downloadDir.getFreeSpace()) + " Свободно");
            }

            // The file list is refreshed only when the torrent has a files array.
            if (torrent != null && torrent.getFiles() != null) {
                filesAdapter.setFiles(torrent.getFiles());
            }
            updateSelectAllRow();
        }
    }

    public void updateSelectAllRow(){
        Dialog dialog = getDialog();
        if (torrent == null || dialog == null) return;

        CheckBox selectAllCheckbox = (CheckBox) dialog.findViewById(R.id.select_all_files);
        TextView filesInfo = (TextView) dialog.findViewById(R.id.file_info_txt);

        // Check if we should hide select all row
        if (filesAdapter.getCount() <= 1) {
            selectAllCheckbox.setVisibility(View.GONE);
            filesInfo.setVisibility(View.GONE);
        } else {
            selectAllCheckbox.setVisibility(View.VISIBLE);
            filesInfo.setVisibility(View.VISIBLE);
        }

        // Check if we have any rejected files
        if (filesAdapter.hasRejected()){
            selectAllCheckbox.setChecked(false);
        } else {
            selectAllCheckbox.setChecked(true);
        }

        TextView torrentName = (TextView) dialog.findViewById(R.id.torrent_name);
        torrentName.setText(torrent.getTorrentName());

        // Shows wanted count / total count and the wanted size; for example 3 of 5 files gives
        // "3/5, " followed by their formatted total.
        filesInfo.setText(filesAdapter.getWantedFiles().size()+"/"+filesAdapter.getCount()+", "+Formatters.formatSize(getFilesTotalSize(filesAdapter.getWantedFiles())));
    }

    /**
     * Applies a newly picked folder at once through reqId 0, which the handler ignores, so the
     * torrent is not resumed. Both torrent and proxyService must already be set.
     */
    public void setDownloadFolder(String location) {
        downloadLocation = location;
        updateView();
        SetTorrentParameters tp = new SetTorrentParameters(torrent.getId());
        tp.setLocation(location);
        proxyService.setTorrentProperties(torrent.getId(), tp, 0);
    }

    public void doBindService() {
        // proxyIsBound is true from here until doUnbindService. proxyService stays null until
        // onServiceConnected.
        proxyIsBound = getActivity().getApplicationContext().bindService(new Intent(getActivity(), CoreProxyService.class), proxyConnection, Context.BIND_AUTO_CREATE);
    }

    void doUnbindService() {
        // Unbinds a binding made in doBindService, connected or not.
        if (proxyIsBound) {
            getActivity().getApplicationContext().unbindService(proxyConnection);
            proxyIsBound = false;
        }
    }

    /**
     * Written by doBindService and cleared by doUnbindService; it guards against unbinding twice.
     */
    boolean proxyIsBound = false;
    /**
     * Reply channel; the service sends messages here once it is registered in onServiceConnected.
     */
    final Messenger mMessenger = new Messenger(new CoreProxyIncomingHandler());

    private ServiceConnection proxyConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            CoreProxyService.CoreProxyBinder binder = (CoreProxyService.CoreProxyBinder) service;
            proxyService = binder.getService();
            // Registering the messenger is what routes MSG_TORRENT_PROPERTIES_SET back to
            // CoreProxyIncomingHandler.
            proxyService.registerClient(mMessenger);
            proxyIsBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Calls made after this point see a null proxyService until the service connects
            // again.
            proxyService = null;
        }
    };

    /**
     * Sums file sizes as a long; an empty list gives 0.
     */
    public static long getFilesTotalSize(List<FileRow> files) {
        long total = 0;
        for (FileRow file : files) {
            total += file.getSize();
        }
        return total;
    }

    public void selectDeselectAllFiles(boolean select){
        // The adapter updates its rows and reports back through onSelectionChanged.
        filesAdapter.selectDeselectAll(select);
    }

    /**
     * Runs on the thread whose Looper was current when the fragment was built; it expects msg.obj
     * to be a Bundle holding "reqId".
     */
    class CoreProxyIncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Torrent properties were set
                case CoreProxyService.MSG_TORRENT_PROPERTIES_SET:
                    if (msg.obj != null) {
                        Bundle b = (Bundle) msg.obj;
                        // Only the Add request's confirmation starts the download; after that the
                        // client is unregistered so later replies no longer reach this fragment.
                        if (b.getInt("reqId") == REQ_CODE_TORRENT_ADDED) {
                            proxyService.resumeTorrent(torrent.getId(), true);
                            proxyService.unregisterClient(mMessenger);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved as a JSON string so onCreateDialog can rebuild the model, including the "wanted"
        // flags written by updateTorrentModelFiles.
        JSONObject json = torrent.toJSON();
        if (json != null) {
            outState.putString("torrentModel", json.toString());
        }
    }

    /**
     * Add is enabled only while at least one file is wanted.
     */
    public void updateAddButton() {
        boolean enabled = false;
        if (filesAdapter != null){
            if (filesAdapter.getWantedFilesCount() > 0) enabled = true;
        }
        if (mDialog != null) {
            Button btn = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            btn.setEnabled(enabled);
        }
    }

    @Override
    public void onSelectionChanged() {
        // The model is updated first, so the saved state and the views below read the same
        // selection.
        updateTorrentModelFiles();
        updateSelectAllRow();
        updateAddButton();
    }

    /**
     * Sets each file's "wanted" flag from its index in the adapter's rejected offsets, so those
     * offsets must match positions in the files array. Example: three files with rejected [1] give
     * true, false, true.
     */
    private void updateTorrentModelFiles() {
        if (torrent != null && torrent.getFiles() != null) {
            JSONArray arr = torrent.getFiles();
            ArrayList<Integer> rejectedFileOffsets = filesAdapter.getRejectedFileOffsets();
            for (int i = 0; i < arr.length(); i++){
                try {
                    JSONObject rowJson = arr.getJSONObject(i);
                    if (rejectedFileOffsets.contains(i)) {
                        rowJson.put("wanted", false);
                        arr.put(i, rowJson);
                    } else {
                        rowJson.put("wanted", true);
                        arr.put(i, rowJson);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
