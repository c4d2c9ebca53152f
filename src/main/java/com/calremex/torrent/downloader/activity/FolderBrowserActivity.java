/*
 * Lets the user walk the device's folder tree and pick a download folder. onCreate probes a
 * removable SD card (KitKat and later) and records its root, whether it can be written and an
 * app-specific "Vuze" folder in Preferences. It then picks the start folder: the restored
 * current_node after rotation, else the download_dir preference, else the parent of primary
 * external storage. refreshFileList rebuilds mFiles for BrowserAdapter after each list click or
 * folder creation. OK stores mCurrentNode in the bound CoreProxyService and in download_dir, then
 * finishes; the service is bound in onResume and unbound in onPause.
 */
package com.calremex.torrent.downloader.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.calremex.torrent.downloader.FileUtils;
import com.calremex.torrent.downloader.Preferences;
import com.calremex.torrent.downloader.R;
import com.calremex.torrent.downloader.ToastHandler;
import com.calremex.torrent.downloader.VuzeApp;
import com.calremex.torrent.downloader.adapters.BrowserAdapter;
import com.calremex.torrent.downloader.service.CoreProxyService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class FolderBrowserActivity extends ListActivity {
	private static final String TAG = FolderBrowserActivity.class
			.getCanonicalName();

	/**
	 * Folder being shown, and the one chosen when OK is pressed; it is saved in
	 * onSaveInstanceState and restored in onCreate.
	 */
	protected File mCurrentNode = null;

	/**
	 * Set to mCurrentNode on each refresh and shown at list position 1, where a click goes up one
	 * level.
	 */
	protected File mLastNode = null;

	/**
	 * Upper limit for going up; refreshFileList sets it to "/" if it is null.
	 */
	protected File mRootNode = null;

	/**
	 * Same list object the adapter was built on, so it is cleared and refilled in place and then
	 * notifyDataSetChanged is called.
	 */
	protected ArrayList<File> mFiles = new ArrayList<File>();

	protected BrowserAdapter mAdapter = null;

	protected SharedPreferences prefs;

	protected TextView tvNotif;

	protected CoreProxyService proxyService;

	/**
	 * Set from bindService's return value and again on connect; doUnbindService only unbinds while
	 * it is true.
	 */
	boolean proxyIsBound = false;

	/**
	 * Result flags set by createFolder and read by the dialog right after that call returns.
	 */
	protected boolean folderExist = false;

	protected boolean folderError = false;

	/**
	 * Marks a restored instance so the saved folder is not replaced by the preference-based start
	 * folder.
	 */
	protected boolean wasRotated = false;

	protected ServiceConnection proxyConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			CoreProxyService.CoreProxyBinder binder = (CoreProxyService.CoreProxyBinder) service;
			proxyService = binder.getService();
			proxyIsBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			proxyService = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate; the bundle holds a File, and its toString path is used to
		// rebuild it.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("current_node")) {
			mCurrentNode = new File(savedInstanceState.getSerializable(
					"current_node").toString());
			wasRotated = true;
		}

		super.onCreate(savedInstanceState);

		setContentView(R.layout.browse_dl_folder_layout);

		tvNotif = (TextView) findViewById(R.id.notif);

		// Must run before refreshFileList and the SD-card button check below, because both read
		// the Preferences values these calls set; an IOException here only skips recording the
		// Vuze folder.
		try {
			if (checkSdcardStatus()) {
				createSdCardDownloadsRootDir();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		prefs = PreferenceManager.getDefaultSharedPreferences(this
				.getApplicationContext());

		// init the back button
		getBackButtonBar();

		findViewById(R.id.browser_btn_ok).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectCurrentFolder();
					}
				});

		findViewById(R.id.browser_btn_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		findViewById(R.id.browser_btn_create).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						createFolderDialog();
					}
				});

		Button btnSdCard = (Button) findViewById(R.id.browser_btn_goto_sdcard);
		// The jump button is offered only when a card exists but its root cannot be written; after
		// the warning it opens the Vuze folder, where writing is expected to work.
		if (VuzeApp.getInstance().getPreferences().hasSDCard() &&
					!VuzeApp.getInstance().getPreferences().isWritableSDCard()) {
			btnSdCard.setVisibility(View.VISIBLE);
			btnSdCard.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AlertDialog.Builder builder = new AlertDialog.Builder(FolderBrowserActivity.this);
					builder.setTitle(getString(R.string.info));
					builder.setMessage(getString(R.string.ext_sdcard_write_warning));
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							goToSdcardSpecialDownloadDir();
						}
					});
					builder.show();
				}
			});
		}
		else {
			btnSdCard.setVisibility(View.GONE);
		}

		// create the browser adapter
		mAdapter = new BrowserAdapter(this, R.layout.browser_adapter_layout,
				mFiles);

		// attach the adapter to the list view
		setListAdapter(mAdapter);

		// Example: with no download_dir and external storage at /storage/emulated/0, browsing
		// starts at /storage/emulated.
		if (!wasRotated) {
			if (prefs.getString("download_dir", "").length() > 0) {
				// get the download directory
				mCurrentNode = new File(prefs.getString("download_dir", ""));
			} else {
				// get the root directory
				mCurrentNode = new File(Environment.getExternalStorageDirectory()
						.getParent());
			}
		}
		// refresh the adapter file list
		refreshFileList();

	}

	@Override
	protected void onStart() {
		super.onStart();
		if (VuzeApp.isFlurryEnabled) {
			FlurryAgent.onStartSession(this);
			FlurryAgent.logEvent("STARTED_FOLDER_BROWSER_SCREEN");
		}
	}

	@Override
	protected void onStop() {
		if (VuzeApp.isFlurryEnabled) {
			FlurryAgent.logEvent("STOPPED_FOLDER_BROWSER_SCREEN");
			FlurryAgent.onEndSession(this);
		}
		super.onStop();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void getBackButtonBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Stores the choice both in the core service, once connected, and in the download_dir
	 * preference. The call to finish() lets subclasses hand the folder back.
	 */
	protected void selectCurrentFolder() {
		// While the service is not yet connected, only the preference is updated.
		if (proxyService != null)
			proxyService.setDownloadDirectory(mCurrentNode.toString());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("download_dir", mCurrentNode.toString());
		editor.commit();
		finish();
	}

	protected void createFolderDialog() {

		// set up dialog
		final Dialog createFolderDialog = new Dialog(this);
		createFolderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		createFolderDialog.setContentView(R.layout.create_folder_layout);

		final EditText folderName = (EditText) createFolderDialog
				.findViewById(R.id.folderName);

		final TextView dialogTitle = (TextView) createFolderDialog
				.findViewById(R.id.createFolderDialogTitle);

		Button cancelButton = (Button) createFolderDialog
				.findViewById(R.id.cancel_create_folder_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				createFolderDialog.dismiss();
			}
		});

		final Button createButton = (Button) createFolderDialog
				.findViewById(R.id.create_folder_button);
		createButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String folderNameStr = folderName.getText().toString();

				// The pattern allows only letters, digits, space and = _ @ ! # ( ) ~ & -, so names
				// with dots or slashes are rejected and the folder is always created directly
				// inside mCurrentNode; blank names are rejected by the trim check.
				if (folderNameStr == null || folderNameStr.trim().length() == 0
						|| !folderNameStr.matches("[a-zA-Z0-9=_@!#()~& -]*")) {
					dialogTitle.setText(getString(R.string.folder_invalid));
				} else {
					// On success createFolder also enters the new folder, so the list shows it as
					// soon as the dialog closes.
					createFolder(folderNameStr);
					if (folderExist) {
						dialogTitle.setText(getResources().getString(
								R.string.folder_exists));
					} else if (folderError) {
						dialogTitle.setText(getResources().getString(
								R.string.folder_error));
					} else {
						createFolderDialog.dismiss();
					}

				}
			}

		});

		folderName.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;

				// The keyboard Go action reuses the button's click handler.
				if (actionId == EditorInfo.IME_ACTION_GO) {
					// the same name check and creation as the button
					createButton.performClick();
					handled = true;
				}
				return handled;
			}

		});

		createFolderDialog.show();
	}

	protected void createFolder(String folder) {
		// Both flags are cleared first so a result from an earlier attempt is not shown for this
		// one.
		folderError = false;
		folderExist = false;
		File myDirectory = new File(mCurrentNode, folder);
		if (!myDirectory.exists()) {
			// If mkdirs fails, for example in a folder that cannot be written, folderError is set
			// and the browser stays where it is.
			if (myDirectory.mkdirs()) {
				myDirectory.mkdirs();
				mCurrentNode = myDirectory;
				refreshFileList();
			} else {
				folderError = true;
			}
		} else {
			folderExist = true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// bindService connects asynchronously, so the settings sync below runs only if a service
		// reference is already held from an earlier connection.
		doBindService();
		if (proxyService != null && proxyService.isCoreInitializedAndRunning()) {
			proxyService.syncSettingsWithLocal();
		}
		ToastHandler.setVisible(true);
	}

	@Override
	public void onPause() {

		super.onPause();
		doUnbindService();
		ToastHandler.setVisible(false);
	}

	public void doBindService() {
		// Bound through the application context; doUnbindService must unbind through the same
		// context.
		proxyIsBound = getApplicationContext().bindService(
				new Intent(this, CoreProxyService.class), proxyConnection,
				Context.BIND_AUTO_CREATE);
	}

	void doUnbindService() {
		if (proxyIsBound) {
			getApplicationContext().unbindService(proxyConnection);
			proxyIsBound = false;
		}
	}

	protected void refreshFileList() {

		Preferences preferences = VuzeApp.getInstance().getPreferences();

		if (mRootNode == null)
			mRootNode = new File("/");

		if (mCurrentNode == null) {
			mCurrentNode = mRootNode;
		}

		String downloadsDir = preferences.getVuzeSDCardRootDir();
		boolean dirIsWritable = preferences.isWritableSDCard();

		// If the card root cannot be written and the current folder is on the card, browsing is
		// kept inside the Vuze folder: a card folder outside it is replaced by that folder.
		if (!dirIsWritable && downloadsDir != null &&
				isOnSdcard(mCurrentNode)) {
			File downloadsDirFile = new File(downloadsDir);
			boolean inSubDir = FileUtils.isInSubDirectory(mCurrentNode, downloadsDirFile);
			if (!inSubDir) {
				mCurrentNode = new File(VuzeApp.getInstance().getPreferences().getVuzeSDCardRootDir());
			}
		}

		// A folder that cannot be written is still listed; only a warning is shown.
		if (!mCurrentNode.canWrite()) {
			showNotification(getString(R.string.notif_dir_not_writable));
		}
		else {
			hideNotification();
		}

		mLastNode = mCurrentNode;
		File[] files = mCurrentNode.listFiles();

		// List layout: position 0 is the root, position 1 is the current folder, then its
		// subfolders in listFiles order; if listFiles returns null (unreadable folder) only those
		// two entries remain.
		mFiles.clear();

		mFiles.add(mRootNode);
		mFiles.add(mLastNode);

		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					mFiles.add(files[i]);
				}
			}
		}

		mAdapter.notifyDataSetChanged();

	}

	private void showNotification(String message) {
		tvNotif.setText(message);
		tvNotif.setVisibility(View.VISIBLE);
	}

	private void hideNotification() {
		tvNotif.setVisibility(View.GONE);
	}

	/**
	 * Compares canonical paths so links and ".." parts do not affect the result; it is false when
	 * no card root is recorded or a path cannot be resolved.
	 */
	private boolean isOnSdcard(File file) {
		boolean onSdcard = false;

		Preferences preferences = VuzeApp.getInstance().getPreferences();

		String sdCardRoot = preferences.getExternalSDCardRootDir();
		if (sdCardRoot != null) {
			File canonicalRoot;
			try {
				canonicalRoot = new File(new File(sdCardRoot).getCanonicalPath());
				File canonicalFile = new File(file.getCanonicalPath());
				onSdcard = FileUtils.isInSubDirectory(canonicalFile, canonicalRoot);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return onSdcard;
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// File is Serializable, so the nodes go straight into the bundle.
		outState.putSerializable("root_node", mRootNode);
		outState.putSerializable("current_node", mCurrentNode);
		outState.putSerializable("last_node", mLastNode);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		// Only folders are listed
		File node = (File) parent.getItemAtPosition(position);

		// Position 1 holds the current folder, so its parent becomes current; at the root nothing
		// changes, which also keeps getParentFile from returning null. Position 0 falls through to
		// the else and jumps to "/".
		if (position == 1) // The current folder entry: go up one level
		{
			if (mCurrentNode.compareTo(mRootNode) != 0) // Don't go above device
			// root
			{
				mCurrentNode = node.getParentFile();
			}
		} else // Ok selected a folder
		{
			if (node.isDirectory()) {
				mCurrentNode = node;
			}
		}

		refreshFileList();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			// action bar back button click.
			case android.R.id.home:
				finish();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	/**
	 * Does nothing when no Vuze folder has been recorded.
	 */
	protected void goToSdcardSpecialDownloadDir() {
		String sdCardDownloadsDir = VuzeApp.getInstance().getPreferences().getVuzeSDCardRootDir();
		if (sdCardDownloadsDir != null) {
			mCurrentNode = new File(sdCardDownloadsDir);
			refreshFileList();
		}
	}


	//KITKAT> : detect the external sdcard and whether its root is writable
	@SuppressLint("NewApi")
    private boolean checkSdcardStatus() {
		// getExternalFilesDirs gives the primary storage at index 0 and a removable card, if any,
		// at index 1; it returns true only on KitKat or later when that second entry exists.
		boolean hasSdcard = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Preferences preferences = VuzeApp.getInstance().getPreferences();
			File[] externalDirs = getExternalFilesDirs(null);
			if (externalDirs.length > 1) {
				VuzeApp.getInstance().getPreferences().setHasSDCard(true);
				//we have the dir on sdcard
				File filesDir = new File(externalDirs[1].getAbsolutePath());
				// Cuts everything from "/Android/" onward; for example
				// ".../card/Android/data/pkg/files" becomes ".../card/".
				String rootDir = filesDir.getAbsolutePath().replaceAll("/Android/.*", "/");
				preferences.setExternalSDCardRootDir(rootDir);
				File testFile = new File(rootDir, ".vuze");
				if (testFile.exists()) {
					testFile.delete();
				}
				// Write test: creating and deleting a ".vuze" file in the card root; an
				// IOException marks the card as not writable.
				try {
					testFile.createNewFile();
					testFile.delete();
					preferences.setWritableSDCard(true);
				} catch (IOException e) {
					preferences.setWritableSDCard(false);
				}
			}
			else {
				preferences.setHasSDCard(false);
				hasSdcard = false;
			}
		}
		else {
			hasSdcard = false;
		}

		return hasSdcard;
	}

	//KITKAT> : create the special download directory on external sdcard
	@SuppressLint("NewApi")
	private boolean createSdCardDownloadsRootDir() throws IOException {
		// Creates "Vuze" inside the app's files folder on the card and records its path only if it
		// can be written; returns false otherwise, and throws when the folder cannot be created.
		boolean ret = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

			File[] externalDirs = getExternalFilesDirs(null);
			if (externalDirs.length > 1) {
				File filesDir = new File(externalDirs[1].getAbsolutePath());
				File vuzeRootDir = new File(filesDir + "/Vuze");
				if (!vuzeRootDir.exists()) {
					ret = vuzeRootDir.mkdirs();

					if (!ret) {
						throw new IOException("Cannot create sdcard downloads dir: " + vuzeRootDir.getAbsolutePath());
					}

				}

				if (vuzeRootDir.canWrite()) {
					ret = true;
					VuzeApp.getInstance().getPreferences().setVuzeSDCardRootDir(vuzeRootDir.getAbsolutePath());
				}
			}
		}

		return ret;
	}

}
