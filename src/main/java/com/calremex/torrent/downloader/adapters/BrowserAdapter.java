/*
 * Turns each File of the browser list into a single-TextView row, labelling it by its position
 * rather than by the file.
 */
package com.calremex.torrent.downloader.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.List;

/**
 * List of FolderBrowserActivity and BrowserActivity: position 0 is the root ("/"), position 1 the current
 * folder (shown as ".. path", a click goes up), then its entries by name. The row layout is a TextView.
 */
public class BrowserAdapter extends ArrayAdapter<File> {

    public BrowserAdapter(Context context, int resource, List<File> files) {
        super(context, resource, files);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast needs the row layout's root to be a TextView, because no text field id is given
        // to ArrayAdapter.
        TextView row = (TextView) super.getView(position, convertView, parent);
        File file = getItem(position);
        // For example, a current folder "/sdcard/Download" shows ".. /sdcard/Download", and an
        // entry "/sdcard/Download/a.mkv" shows "a.mkv".
        row.setText(position == 0 ? "/" : position == 1 ? ".. " + file.getAbsolutePath() : file.getName());
        return row;
    }
}
