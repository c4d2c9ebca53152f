/*
 * Settings-style about page that fills two summaries from VuzeApp and opens the toast gate while
 * it is shown.
 */
package com.calremex.torrent.downloader.fragment;

import android.os.Bundle;
import android.support.v4.preference.PreferenceFragment;

import com.calremex.torrent.downloader.R;
import com.calremex.torrent.downloader.ToastHandler;
import com.calremex.torrent.downloader.VuzeApp;

/**
 * About page: the about preferences with the app's name and version as summaries.
 */
public class AboutFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_about);
		// Both keys must exist in preferences_about, because findPreference returns null
		// otherwise; a failed version lookup leaves a null summary.
		findPreference("about_app_name").setSummary(VuzeApp.getInstance().getAppName());
		findPreference("about_app_version").setSummary(VuzeApp.getInstance().getAppVersion());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Toasts from ToastHandler appear only between this call and onPause.
		ToastHandler.setVisible(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		ToastHandler.setVisible(false);
	}
}
