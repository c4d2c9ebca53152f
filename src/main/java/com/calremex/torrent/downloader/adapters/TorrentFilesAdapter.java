/*
 * Lists a torrent's files, each with a wanted checkbox and, for completed media files, a play
 * button. setFiles parses the file array into FileRows and swaps them in through refreshAdapter.
 * setDownloadDir must be called before play buttons can appear. Checkbox and row taps go back
 * through acceptOrRejectFile to the TorrentFilesFragment, and play taps call its playFile.
 */
package com.calremex.torrent.downloader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.calremex.torrent.downloader.FileUtils;
import com.calremex.torrent.downloader.R;
import com.calremex.torrent.downloader.fragment.TorrentFilesFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TorrentFilesAdapter extends BaseAdapter {

    Context context;
    /**
     * Set only by the fragment constructor; every row callback goes through it.
     */
    TorrentFilesFragment fragment;
    ArrayList<FileRow> list;
    /**
     * Holds the row most recently bound by getView. Click handlers do not read it; they use the
     * captured position or file instead.
     */
    FileRow fileRow;
    String downloadDir;

    public TorrentFilesAdapter(Context c) {
        context = c;
        list = new ArrayList<FileRow>();
    }

    public TorrentFilesAdapter(TorrentFilesFragment fragment) {
        context = fragment.getActivity().getApplicationContext();
        list = new ArrayList<FileRow>();
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public FileRow getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call, and convertView is not reused.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View row = inflater.inflate(R.layout.torrent_files_row, parent,
                false);

        TextView fileName = (TextView) row.findViewById(R.id.torrent_file_name);
        TextView size = (TextView) row.findViewById(R.id.torrent_file_size);
        final ImageView playBtn = (ImageView) row
                .findViewById(R.id.btn_play_file);

        fileRow = list.get(position);

        final CheckBox checkBox = (CheckBox) row
                .findViewById(R.id.select_file_checkbox);
        checkBox.setChecked(fileRow.wanted);

        // A checkbox tap has already toggled the box before onClick runs, so its state is sent as
        // is. A tap elsewhere on the row toggles the box first and then sends the new state.
        View.OnClickListener rowClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) row
                        .findViewById(R.id.select_file_checkbox);
                if (v instanceof CheckBox) {
                    acceptOrRejectFile(position, checkBox.isChecked());
                } else {
                    checkBox.setChecked(!checkBox.isChecked());
                    acceptOrRejectFile(position, checkBox.isChecked());
                }
            }
        };

        checkBox.setOnClickListener(rowClickListener);
        row.setOnClickListener(rowClickListener);

        if (fileRow != null) {
            fileName.setText(fileRow.getFileName());
            size.setText(fileRow.getFormattedSize());
            // The play button needs a known directory and a fully downloaded file: a length of
            // 1000 with 1000 bytes completed qualifies, but 999 does not.
            if (downloadDir != null
                    && fileRow.getSize() == fileRow.getBytesCompleted()) {

                final File file = new File(downloadDir, fileRow.getFileName());
                if (file != null && FileUtils.isMedia(file.getAbsolutePath())) {
                    final View.OnClickListener onClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fragment.playFile(file);
                        }
                    };
                    // Images get a view icon in its place, while other media keep the image the
                    // layout gives playBtn.
                    if (FileUtils.isImage(file.getAbsolutePath()))
                        playBtn.setImageDrawable(context.getResources()
                                .getDrawable(R.drawable.ic_action_view_img));

                    playBtn.setVisibility(View.VISIBLE);
                    // For a playable file, a tap on the row now plays it instead of toggling the
                    // checkbox; the checkbox still toggles on its own tap.
                    row.setOnClickListener(onClick);
                } else {
                    playBtn.setVisibility(View.GONE);
                }
            } else {
                playBtn.setVisibility(View.GONE);
            }
        }

        return row;
    }

    public void acceptOrRejectFile(Integer position, boolean accept) {
        fragment.acceptOrRejectFile(position, accept);
    }

    /**
     * Synchronized, so concurrent callers cannot interleave their clear and addAll.
     */
    public synchronized void refreshAdapter(List<FileRow> dataitems) {
        list.clear();
        list.addAll(dataitems);
        notifyDataSetChanged();
    }

    public void setFiles(JSONArray arr) {
        // A null array leaves the current list in place.
        if (arr != null) {
            ArrayList<FileRow> tmpList = new ArrayList<FileRow>();
            for (int i = 0; i < arr.length(); i++) {
                try {
                    JSONObject rowJson = arr.getJSONObject(i);
                    // Name, length and bytesCompleted are required, and wanted defaults to true
                    // when absent. An entry that fails to parse is logged and skipped, so list
                    // positions then no longer match indexes in arr.
                    FileRow row = new FileRow(rowJson.getString("name"),
                            rowJson.getLong("length"),
                            rowJson.getLong("bytesCompleted"),
                            rowJson.has("wanted") ? arr.getJSONObject(i)
                                    .getBoolean("wanted") : true);
                    tmpList.add(row);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            refreshAdapter(tmpList);
        }
    }

    public void setDownloadDir(String downloadDir) {
        this.downloadDir = downloadDir;
    }
}
