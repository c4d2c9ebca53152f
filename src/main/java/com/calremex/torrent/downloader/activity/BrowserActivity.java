/*
 * Walks the file system in one list. refreshFileList rebuilds mFiles from mCurrentNode, and
 * onListItemClick moves mCurrentNode, opens a file, or returns a picked path and finishes. The
 * intent action fixes the mode at creation; both modes browse alike and differ only in what a tap
 * on a file does.
 */
package com.calremex.torrent.downloader.activity;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.calremex.torrent.downloader.FileUtils;
import com.calremex.torrent.downloader.R;
import com.calremex.torrent.downloader.VuzeApp;
import com.calremex.torrent.downloader.adapters.BrowserAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Browses folders and files. With the OPEN_FILE action a chosen file is opened by its MIME type,
 * otherwise its path is returned as "browseKey". As in FolderBrowserActivity, position 0 is the
 * root and position 1 the current folder (a tap goes up).
 */
public class BrowserActivity extends ListActivity {

	private File mRootNode = new File("/");
	private File mCurrentNode;
	/**
	 * Backing list shared with the adapter. It is always rebuilt in place so the adapter keeps the
	 * same reference.
	 */
	private ArrayList<File> mFiles = new ArrayList<File>();
	private BrowserAdapter mAdapter;
	private boolean openFile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		openFile = "com.calremex.torrent.downloader.OPEN_FILE".equals(getIntent().getAction());
		// Each mode reads its own extra; when the extra is missing, the listing starts at external
		// storage.
		String path = getIntent().getStringExtra(openFile ? "downloads_path" : "browse_path");
		mCurrentNode = path != null ? new File(path) : Environment.getExternalStorageDirectory();
		// Climbs to the nearest existing folder, so a file path "/sdcard/Download/a.mkv" starts at
		// "/sdcard/Download". It stops at the root even if that is not a directory.
		while (!mCurrentNode.isDirectory() && mCurrentNode.getParentFile() != null) {
			mCurrentNode = mCurrentNode.getParentFile();
		}
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		mAdapter = new BrowserAdapter(this, R.layout.browser_adapter_layout, mFiles);
		setListAdapter(mAdapter);
		refreshFileList();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (VuzeApp.isFlurryEnabled) {
			FlurryAgent.onStartSession(this);
			FlurryAgent.logEvent("STARTED_BROWSER_SCREEN");
		}
	}

	@Override
	protected void onStop() {
		if (VuzeApp.isFlurryEnabled) {
			FlurryAgent.logEvent("STOPPED_BROWSER_SCREEN");
			FlurryAgent.onEndSession(this);
		}
		super.onStop();
	}

	/**
	 * Folders first, then files, each sorted by name.
	 */
	protected void refreshFileList() {
		mFiles.clear();
		mFiles.add(mRootNode);
		mFiles.add(mCurrentNode);
		// listFiles returns null for an unreadable folder, which leaves only the two fixed rows.
		File[] files = mCurrentNode.listFiles();
		if (files != null) {
			// File ordering compares path strings and is case-sensitive on Android; the two passes
			// then put folders first.
			Arrays.sort(files);
			for (File f : files) if (f.isDirectory()) mFiles.add(f);
			for (File f : files) if (!f.isDirectory()) mFiles.add(f);
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File node = mFiles.get(position);
		// Position 1 goes up one level, and at the root nothing changes. Position 0 is a folder,
		// so a tap on it falls into the next branch and jumps to "/".
		if (position == 1) {
			if (mCurrentNode.getParentFile() != null) mCurrentNode = mCurrentNode.getParentFile();
		} else if (node.isDirectory()) {
			mCurrentNode = node;
		} else if (openFile) {
			String type = FileUtils.getMimeType(node.getName());
			Intent view = new Intent(Intent.ACTION_VIEW);
			view.setDataAndType(Uri.fromFile(node), type != null ? type : "*/*");
			try {
				startActivity(view);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, R.string.browser_no_app, Toast.LENGTH_SHORT).show();
			}
			// Returns without refreshing, so the screen stays open.
			return;
		} else {
			// In pick mode only files can be chosen; tapping a folder enters it instead.
			setResult(RESULT_OK, new Intent().putExtra("browseKey", node.getAbsolutePath()));
			finish();
			return;
		}
		refreshFileList();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
