/*
 * Backs the torrent list. setTorrents wraps each TorrentStatus in a TorrentModel, and getView
 * binds one row per model, reusing recycled rows through a ViewHolder kept in the row's tag. Each
 * row's action button is chosen from the torrent's state and forwards pause, resume or open-folder
 * requests to the owning TorrentsTab. Rows in error get red status text, and their ids are
 * collected in errorIds.
 */
package com.calremex.torrent.downloader.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ca.benow.transmission.model.TorrentStatus;

import com.calremex.torrent.downloader.Formatters;
import com.calremex.torrent.downloader.R;
import com.calremex.torrent.downloader.TorrentsTab;
import com.calremex.torrent.downloader.VuzeApp;
import com.calremex.torrent.downloader.activity.BrowserActivity;

import java.util.ArrayList;
import java.util.List;

public class AllTorrentsAdapter extends BaseAdapter {

    /**
     * Holds the ids, as strings, of torrents whose last bound row had an error; getView adds and
     * removes them and never adds the same id twice.
     */
    ArrayList<String> errorIds = new ArrayList<String>();
    TorrentsTab fragment;
    ArrayList<TorrentModel> list;

    public AllTorrentsAdapter(TorrentsTab fragment) {
        this.fragment = fragment;
        list = new ArrayList<TorrentModel>();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes when rows are removed or the list is replaced.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View row = convertView;
        ViewHolder viewHolder;
        // A fresh row is inflated and its views looked up only once; a recycled row reuses the
        // holder stored in its tag.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) fragment.getActivityContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.torrent_row, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.torrentName = (TextView) row.findViewById(R.id.torentName);
            viewHolder.size = (TextView) row.findViewById(R.id.size);
            viewHolder.speed = (TextView) row.findViewById(R.id.speed);
            viewHolder.status = (TextView) row.findViewById(R.id.status);
            viewHolder.progress = (ProgressBar) row.findViewById(R.id.progressTorrrent);
            viewHolder.torrentStatus = (ImageView) row.findViewById(R.id.btnTorrentStatus);
            row.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) row.getTag();
        }
        final TorrentModel torrentRow = list.get(position);
        viewHolder.torrentName.setText(torrentRow.getTorrentName());
        viewHolder.size.setText(Formatters.formatSize(torrentRow.getSize()));
        viewHolder.speed.setText(Formatters.formatSpeed(torrentRow.getSpeed()));
        viewHolder.status.setSelected(true);
        viewHolder.status.setText(torrentRow.getHumanStatus());
        // The value is scaled by 100 and truncated by the cast, so 0.425 becomes 42.
        viewHolder.progress.setProgress((int) (torrentRow.getPercentage() * 100.0));

        final ImageView torrentStatusBtn = viewHolder.torrentStatus;
        torrentStatusBtn.setTag(position);
        // A status with no action of its own (checking, queued) leaves the button empty.
        torrentStatusBtn.setImageDrawable(null);
        torrentStatusBtn.setOnClickListener(null);

        // The checks run in order and the last match wins, so a completed torrent shows the
        // open-folder button even if it is also downloading or stopped.
        if (torrentRow.getStatus() == TorrentStatus.StatusField.downloading) {
            torrentStatusBtn.setImageDrawable(VuzeApp.getInstance().getResources().getDrawable(R.drawable.pause));
            torrentStatusBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The id comes from this row's captured model, so a recycled view never acts
                    // on a torrent bound to it earlier.
                    fragment.pauseTorrent(String.valueOf(torrentRow.getId()));
                }
            });
        }

        if (torrentRow.getStatus() == TorrentStatus.StatusField.stopped) {
            torrentStatusBtn.setImageDrawable(VuzeApp.getInstance().getResources().getDrawable(R.drawable.start));
            torrentStatusBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.resumeTorrent(String.valueOf(torrentRow.getId()));
                }
            });
        }

        if (torrentRow.isCompleted()) {
            torrentStatusBtn.setImageDrawable(VuzeApp.getInstance().getResources().getDrawable(R.drawable.open_folder));
            torrentStatusBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // BrowserActivity receives the download directory under "downloads_path"
                    // together with the OPEN_FILE action.
                    Intent browse = new Intent(fragment.getActivityContext(), BrowserActivity.class);
                    Uri uri = Uri.parse(torrentRow.downloadDir);

                    browse.setAction("com.calremex.torrent.downloader.OPEN_FILE");
                    browse.putExtra("downloads_path", uri.toString());
                    fragment.startActivity(browse);
                }
            });
        }

        // The text colour is set in both branches because a recycled row may still be red from an
        // earlier torrent that had an error.
        if (torrentRow.hasError()) {
            viewHolder.status.setTextColor(Color.RED);
            if (!errorIds.contains(String.valueOf(torrentRow.getId()))) {
                errorIds.add(String.valueOf(torrentRow.getId()));
            }
        } else {
            viewHolder.status.setTextColor(Color.BLACK);
            if (errorIds.contains(String.valueOf(torrentRow.getId()))) {
                errorIds.remove(String.valueOf(torrentRow.getId()));
            }
        }


        return row;

    }

    /**
     * Replaces the whole list, turning each status into a new TorrentModel; an empty input leaves
     * the adapter empty.
     */
    public void setTorrents(List<TorrentStatus> torrents) {
        list.clear();
        for (TorrentStatus t : torrents) {
            list.add(new TorrentModel(t));
        }
        this.notifyDataSetChanged();
    }

    public void removeTorrents() {
        if (!list.isEmpty())
            list.clear();
        // Runs even when the list was already empty.
        this.notifyDataSetChanged();
    }

    public void removeTorrent(int index) {
        // An index at or past the end is ignored, and in that case no change is announced.
        if (list.size() > index) {
            list.remove(index);
            this.notifyDataSetChanged();
        }

    }

    /**
     * Views of one inflated row, looked up once and kept in the row's tag.
     */
    protected static class ViewHolder {
        public ProgressBar progress;

        public TextView size;

        public TextView speed;

        public TextView status;

        public TextView torrentName;

        public ImageView torrentStatus;
    }
}
