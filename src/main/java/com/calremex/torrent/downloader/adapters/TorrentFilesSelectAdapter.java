/*
 * Shows a torrent's files as rows with a checkbox each, and keeps the positions of unwanted files
 * in rejectedFiles in step with each row's wanted flag. setFiles loads the rows through the
 * superclass and then rebuilds the rejected list from those flags. Clicks on a row or its
 * checkbox, and selectDeselectAll, all go through acceptOrRejectFile and then tell the callback
 * that the selection changed.
 */
package com.calremex.torrent.downloader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calremex.torrent.downloader.R;

import java.util.ArrayList;

import org.json.JSONArray;

public class TorrentFilesSelectAdapter extends TorrentFilesAdapter {
	public interface AdapterInterface {
		void onSelectionChanged();
	}
	/**
	 * Positions of files marked unwanted, each listed once; getRejectedFileOffsets hands out this
	 * same list rather than a copy.
	 */
	private ArrayList<Integer> rejectedFiles;
	private AdapterInterface adapterInterfaceCallback;
	
	public TorrentFilesSelectAdapter(Context c, AdapterInterface fragment) {
		super(c);
		rejectedFiles = new ArrayList<Integer>();
		adapterInterfaceCallback = fragment;
	}
	
	protected View.OnClickListener createRowClickListener(final int position, final View row) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox checkBox = (CheckBox) row.findViewById(R.id.select_file_checkbox);
				// A tap on the checkbox has already toggled it, so its state is read as is. A tap
				// elsewhere on the row toggles it here first, so both paths end with the box and
				// the wanted flag agreeing.
				if(v instanceof CheckBox) {
					acceptOrRejectFile(position, checkBox.isChecked());
				}
				else {
					checkBox.setChecked(!checkBox.isChecked());
					acceptOrRejectFile(position, checkBox.isChecked());
				}
				adapterInterfaceCallback.onSelectionChanged();
			}
		};
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		fileRow = list.get(position);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = inflater.inflate(R.layout.torrent_select_files_row,parent,false);
		TextView fileName = (TextView) row.findViewById(R.id.torrent_file_name);
		TextView size = (TextView) row.findViewById(R.id.torrent_file_size);
		CheckBox checkBox = (CheckBox) row.findViewById(R.id.select_file_checkbox);
		
		checkBox.setChecked(fileRow.wanted);
		
		View.OnClickListener rowClickListener = createRowClickListener(position, row);
		checkBox.setOnClickListener(rowClickListener);
		row.setOnClickListener(rowClickListener);
		
		if(fileRow != null) {
			fileName.setText(fileRow.getFileName());
			size.setText(fileRow.getFormattedSize());
		}
		
		return row;
	}
	
	@Override
	public void setFiles(JSONArray arr) {
		super.setFiles(arr);
		// Cleared first so that positions left from a previous file list do not survive the
		// rebuild.
		rejectedFiles.clear();
		for(int i = 0; i < getCount(); i++) {
			FileRow item = getItem(i);
			acceptOrRejectFile(i, item.wanted);
		}
		
	}
	
	public boolean hasRejected() {
		return rejectedFiles.size() > 0;
	}
	
	@Override
	public void acceptOrRejectFile(Integer position, boolean accept) {
		if(!accept) {
			// This check keeps a position from being listed twice when a file is rejected again.
			if(rejectedFiles.indexOf(position) == -1) {
				rejectedFiles.add(position);
			}
			getItem(position).wanted = false;
			}
		else {
			// position is an Integer, so this removes that value rather than the element at that
			// index; a position that is not listed leaves the list unchanged.
			rejectedFiles.remove(position);
			getItem(position).wanted = true;
		}
	}
	
	public void selectDeselectAll(boolean select) {
		for(int i = 0; i < getCount(); i++) {
			acceptOrRejectFile(i, select);
		}
		// The callback fires once, after the whole loop. notifyDataSetChanged then redraws the
		// rows so their checkboxes show the new flags.
		adapterInterfaceCallback.onSelectionChanged();
		
		notifyDataSetChanged();
	}
	
	public ArrayList<Integer> getRejectedFileOffsets() {
		return rejectedFiles;
	}

	public ArrayList<FileRow> getWantedFiles() {
		ArrayList<FileRow> files = new ArrayList<>();
		for(FileRow file : list) {
			if(file.wanted) {
				files.add(file);
			}
		}
		
		return files;
	}

	public int getWantedFilesCount() {
		return getWantedFiles().size();
	}
}
