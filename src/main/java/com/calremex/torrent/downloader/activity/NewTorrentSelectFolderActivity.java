/*
 * Folder browser that returns RESULT_OK with the current folder's absolute path as "folder"
 * whenever it finishes, including cancel and up.
 */
package com.calremex.torrent.downloader.activity;

import android.app.Activity;
import android.content.Intent;

public class NewTorrentSelectFolderActivity extends FolderBrowserActivity {

	@Override
	public void finish() {
		Intent data = new Intent();
		data.putExtra("folder", mCurrentNode.getAbsolutePath());
		setResult(Activity.RESULT_OK, data);
		super.finish();
	}
}
