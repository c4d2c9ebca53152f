/*
 * Folder browser used unchanged: OK saves the choice to download_dir and the core service.
 */
package com.calremex.torrent.downloader.activity;

public class SettingsSelectFolderActivity extends FolderBrowserActivity {
}
