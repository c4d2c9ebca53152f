/*
 * Settings screen that shows one SettingsFragment inside a ViewPager, with an up button and an
 * options menu. Layout id and Flurry event names are supplied to BaseActivity through overrides.
 * The inherited shutdown flag closes the screen in both onCreate and onResume. On tablets in
 * landscape it also starts MainActivity with show_settings set.
 */
package com.calremex.torrent.downloader.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.calremex.torrent.downloader.R;
import com.calremex.torrent.downloader.adapters.PagerAdapter;
import com.calremex.torrent.downloader.fragment.SettingsFragment;

import java.util.List;
import java.util.Vector;

public class SettingsActivity extends BaseActivity {

	private PagerAdapter mPagerAdapter;

	private ViewPager pager;

	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_settings;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);



		// When shutdown is already set, the screen closes before any views are set up.
		if (shutdown) {
			finish();
		} else {
			getBackButtonBar();

			// Both resource booleans must be true. NEW_TASK with CLEAR_TASK starts MainActivity in
			// a fresh task, with show_settings asking it to open settings; the pager setup below
			// still runs.
			if (this.getResources().getBoolean(R.bool.isTablet) &&
					this.getResources().getBoolean(R.bool.isLandscape)) {
				Intent intent = new Intent(this, MainActivity.class);
				intent.putExtra("show_settings", true);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}

			// The pager gets a single page, so the settings fragment is the only one shown.
			List<Fragment> fragments = new Vector<Fragment>();
			// We want SettingsFragment to be the one shown
			SettingsFragment fragment = new SettingsFragment();
			fragments.add(fragment);

			mPagerAdapter = new PagerAdapter(getSupportFragmentManager(),
					fragments);

			this.pager = (ViewPager) findViewById(R.id.settings_pager);
			this.pager.setAdapter(this.mPagerAdapter);
		}

	}

	/**
	 * Uses the support action bar because this class extends BaseActivity, not ListActivity.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void getBackButtonBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu items for use in the action bar
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.settings_options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		Intent shutdownIntent = null;

		switch (item.getItemId()) {

			// Both the up button and the torrentList item just close this screen and return true.
			case android.R.id.home:
				finish();
				break;

			case R.id.torrentList:
				finish();
				break;

			case R.id.shutdown:
				// Sends the FINISH_ACTIVITY broadcast; the item still counts as handled.
				shutdownIntent = new Intent(
						"com.calremex.torrent.downloader.FINISH_ACTIVITY");
				this.sendBroadcast(shutdownIntent);
				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked again on resume because the flag can be set while the screen is in the
		// background.
		if (shutdown) {
			finish();
		}
	}

	@Override
	protected String getFlurryAgentStartString() {
		return "STARTED_SETTINGS_SCREEN";
	}

	@Override
	protected String getFlurryAgentStopString() {
		return "STOPPED_SETTINGS_SCREEN";
	}
}
