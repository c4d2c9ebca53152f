/*
 * Shows a torrent's files with checkboxes and a download folder, then sends the chosen folder and
 * unwanted files to CoreProxyService and resumes the torrent once the service confirms.
 * onCreateDialog builds the views and file adapter and restores the torrent from saved JSON.
 * onResume binds the service and onPause unbinds it. onStart installs the Add handler, which
 * checks free space first. The adapter reports selection changes through onSelectionChanged, which
 * refreshes the select-all row and the Add button. The torrent and the connected proxyService are
 * shared by every action, so both must be set before any button is pressed.
 */
package com.calremex.torrent.downloader;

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

import com.calremex.torrent.downloader.activity.NewTorrentSelectFolderActivity;
import com.calremex.torrent.downloader.adapters.FileRow;
import com.calremex.torrent.downloader.adapters.TorrentFilesSelectAdapter;
import com.calremex.torrent.downloader.adapters.TorrentModel;
import com.calremex.torrent.downloader.service.CoreProxyService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AddTorrentDialogFragment extends DialogFragment implements TorrentFilesSelectAdapter.AdapterInterface {

    /**
     * Set through setTorrentModel or restored from saved state; cancel, add, setDownloadFolder and
     * the reply handler all read its id.
     */
    public TorrentModel torrent;
    private TorrentFilesSelectAdapter filesAdapter;
    /**
     * Null until setDownloadFolder runs; while null, updateView shows the "download_dir"
     * preference instead.
     */
    private String downloadLocation;
    private AlertDialog mDialog;
    /**
     * Assigned in onServiceConnected and cleared on disconnect, so it is null before the first
     * connection.
     */
    private CoreProxyService proxyService;
    /**
     * Holds the result of bindService; doUnbindService unbinds only while this is true.
     */
    boolean proxyIsBound = false;
    /**
     * Registered with the service on connect so that its replies reach CoreProxyIncomingHandler.
     */
    final Messenger mMessenger = new Messenger(new CoreProxyIncomingHandler());
    private ListView list;

    private ServiceConnection proxyConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            CoreProxyService.CoreProxyBinder binder = (CoreProxyService.CoreProxyBinder)service;
            proxyService = binder.getService();
            // Registering here lets MSG_TORRENT_PROPERTIES_SET replies arrive after a request is
            // sent.
            proxyService.registerClient(mMessenger);
            proxyIsBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            proxyService = null;
        }
    };

    /**
     * Tags the Add request so the reply handler can tell it apart from setDownloadFolder's
     * request, which uses 0.
     */
    private static int REQ_CODE_TORRENT_ADDED = 500;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.add_torrent_dialog_fragment, null);
        builder.setView(v);

        filesAdapter = new TorrentFilesSelectAdapter(getActivity(),this);
        list = (ListView) v.findViewById(R.id.torrent_files_select_list);
        list.setAdapter(filesAdapter);

        Button btn = (Button) v.findViewById(R.id.btn_select_location);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), NewTorrentSelectFolderActivity.class);
                // Started from the activity with request code 100, so the picker's result goes to
                // the activity and not to this fragment.
                getActivity().startActivityForResult(i, 100);
            }
        });

        builder
            .setTitle(R.string.title_add_torrent)
            .setPositiveButton(R.string.add_button, null)
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Cancel removes the already-added torrent through the service.
                    proxyService.removeTorrent(torrent.getId(),true,true);
                }
            });

        CheckBox selectAllCheckbox = (CheckBox) v.findViewById(R.id.select_all_files);
        selectAllCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDeselectAllFiles(((CheckBox)v).isChecked());
            }
        });

        // Rebuilds the torrent from the JSON that onSaveInstanceState stored; if parsing fails the
        // error is only printed and the torrent field stays unset.
        if (savedInstanceState != null && savedInstanceState.getString("torrentModel") != null) {
            try {
                setTorrentModel(new TorrentModel(new JSONObject(savedInstanceState.getString("torrentModel"))));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // getDialog() is still null inside onCreateDialog, so this call changes nothing; the call
        // in onResume fills the views.
        updateView();

        mDialog = builder.create();
        return mDialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the bind in onResume, so no connection outlives the visible dialog.
        doUnbindService();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateView();
        doBindService();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The positive button gets its own listener so the dialog stays open when space is short.
        if (mDialog != null) {
            Button buttonOk = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (buttonOk != null) {
                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The folder is read back from the dl_folder text that updateView filled
                        // in.
                        SetTorrentParameters tp = new SetTorrentParameters(torrent.getId());
                        ArrayList<Integer> rejectedFiles = filesAdapter.getRejectedFileOffsets();
                        TextView downloadDirView = (TextView)getDialog().findViewById(R.id.dl_folder);
                        String location = downloadDirView.getText().toString();
                        tp.setLocation(location);
                        // The unwanted list is sent only when at least one file is deselected.
                        if (rejectedFiles.size() > 0) {
                            tp.filesUnwanted = rejectedFiles;
                        }

                        File downloadDir = new File(location);
                        // Example: wanted files totalling 3 GB against 2 GB free shows the error
                        // and keeps this dialog open. A path that names no partition reports 0
                        // free, so any non-empty selection fails there.
                        if (downloadDir.getFreeSpace() < AddTorrentDialogFragment.getFilesTotalSize(filesAdapter.getWantedFiles())) {
                            AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(getActivity());
                            errorDialogBuilder.setTitle(R.string.title_dialog_err_add_torrent);
                            errorDialogBuilder.setMessage(R.string.msg_dialog_err_not_enough_space);
                            errorDialogBuilder.setCancelable(false);
                            errorDialogBuilder.setNeutralButton(
                                android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    // OK only closes the error; the user can then change the
                                    // folder or the selection.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }

                                }
                            );
                            errorDialogBuilder.show();
                        }
                        else {
                            // Resuming happens later, in CoreProxyIncomingHandler, once the reply
                            // tagged 500 arrives.
                            proxyService.setTorrentProperties(torrent.getId(), tp, REQ_CODE_TORRENT_ADDED);
                            dismiss();
                        }
                    }
                });


            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates no view of its own; the content is the view given to the builder in
        // onCreateDialog.
        return container;
    }

    public void setTorrentModel(TorrentModel torrent) {
        this.torrent = torrent;
    }

    /**
     * Does nothing without a dialog. It shows the folder and its free space, loads the torrent's
     * files into the adapter, then refreshes the select-all row.
     */
    public void updateView() {
        Dialog dialog = getDialog();
        FragmentActivity activity = getActivity();
        if (dialog != null) {
            if (activity != null) {
                TextView downloadDirView = (TextView)dialog.findViewById(R.id.dl_folder);
                StringBuilder location;
                // A folder chosen in this session wins over the stored preference, which defaults
                // to an empty string.
                if (downloadLocation != null) {
                    location = new StringBuilder(downloadLocation);
                } else {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                    location = new StringBuilder(prefs.getString("download_dir",""));
                }

                downloadDirView.setText(location);

                File downloadDir = new File(location.toString());
                TextView freeSpaceView = (TextView)dialog.findViewById(R.id.free_space_txt);
                freeSpaceView.setText(Formatters.formatSize(downloadDir.getFreeSpace()) + " free");
            }

            // The adapter keeps its previous rows when the torrent has no file list yet.
            if (torrent != null && torrent.getFiles() != null) {
                filesAdapter.setFiles(torrent.getFiles());
            }

            updateSelectAllRow();
        }
    }

    /**
     * Needs both the torrent and the dialog. It sets the select-all checkbox, the file-count line
     * and the torrent name.
     */
    public void updateSelectAllRow() {
        Dialog dialog = getDialog();

        if (torrent != null && dialog != null) {
            CheckBox selectAllCheckbox = (CheckBox) dialog.findViewById(R.id.select_all_files);
            TextView filesInfo = (TextView) dialog.findViewById(R.id.file_info_txt);

            // With zero or one file, select-all has nothing to act on, so the checkbox and info
            // line are hidden.
            if (filesAdapter.getCount() <= 1) {
                selectAllCheckbox.setVisibility(View.GONE);
                filesInfo.setVisibility(View.GONE);
            }
            else {
                selectAllCheckbox.setVisibility(View.VISIBLE);
                filesInfo.setVisibility(View.VISIBLE);
            }

            // Checked only when no file is rejected.
            if (filesAdapter.hasRejected()) {
                selectAllCheckbox.setChecked(false);
            }
            else {
                selectAllCheckbox.setChecked(true);
            }

            TextView torrentName = (TextView) dialog.findViewById(R.id.torrent_name);
            torrentName.setText(torrent.getTorrentName());

            // Example: 2 of 5 files wanted, sized 100 and 300 bytes, gives "2/5, " followed by the
            // formatted 400 bytes.
            filesInfo.setText(filesAdapter.getWantedFiles().size()+"/"+filesAdapter.getCount()+", "+Formatters.formatSize(getFilesTotalSize(filesAdapter.getWantedFiles())));
        }
    }

    public void setDownloadFolder(String location) {
        this.downloadLocation = location;
        updateView();

        // Request id 0 means the reply to this update does not resume the torrent.
        SetTorrentParameters tp = new SetTorrentParameters(torrent.getId());
        tp.setLocation(location);
        proxyService.setTorrentProperties(torrent.getId(), tp, 0);
    }

    /**
     * Binds through the application context with auto-create. proxyIsBound is true from here
     * until doUnbindService.
     */
    public void doBindService() {
        proxyIsBound = getActivity().getApplicationContext().bindService(
            new Intent(getActivity(), CoreProxyService.class),
            proxyConnection,
            Context.BIND_AUTO_CREATE
        );
    }

    void doUnbindService() {
        // onResume binds and onPause unbinds, connected or not.
        if (proxyIsBound) {
            // Unbinds through the same application context that bindService used.
            getActivity().getApplicationContext().unbindService(proxyConnection);
            proxyIsBound = false;
        }
    }

    class CoreProxyIncomingHandler extends Handler {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case CoreProxyService.MSG_TORRENT_PROPERTIES_SET:
                    // Only the reply to the Add request resumes the torrent; replies to folder
                    // changes and other messages are ignored.
                    if (msg.obj != null && ((Bundle)msg.obj).getInt("reqId") == REQ_CODE_TORRENT_ADDED) {
                        proxyService.resumeTorrent(torrent.getId(), true);
                    }
                    break;
                default :
                    break;
            }
        }
    }

    /**
     * Plain sum of getSize over the list; an empty list gives 0.
     */
    public static long getFilesTotalSize(List<FileRow> files) {
        long total = 0;
        for (FileRow file : files) {
            total += file.getSize();
        }
        return total;
    }

    public void selectDeselectAllFiles(boolean select) {
        filesAdapter.selectDeselectAll(select);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under "torrentModel", the key onCreateDialog reads back; nothing is stored if
        // toJSON returns null.
        JSONObject json = torrent.toJSON();
        if (json != null) {
            outState.putString("torrentModel", json.toString());
        }
    }

    /**
     * Add is enabled only while at least one file is wanted; with no adapter it is disabled.
     */
    public void updateAddButton() {
        boolean enabled = false;
        if (filesAdapter != null) {
            if (filesAdapter.getWantedFilesCount() > 0) {
                enabled = true;
            }
        }

        if (mDialog != null) {
            mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
        }
    }

    @Override
    public void onSelectionChanged() {
        updateSelectAllRow();
        updateAddButton();
    }
}
