/*
 * Hosts the settings screen as a ViewPager with a single page, a SettingsFragment from the
 * fragment package, and shows an up arrow on Honeycomb and later. On a tablet in landscape it also
 * starts MainActivity in a cleared new task with the show_settings extra. The options menu either
 * closes this screen or broadcasts the FINISH_ACTIVITY action.
 */
package com.calremex.torrent.downloader;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.calremex.torrent.downloader.activity.MainActivity;
import com.calremex.torrent.downloader.adapters.PagerAdapter;
import com.calremex.torrent.downloader.fragment.SettingsFragment;

import java.util.List;
import java.util.Vector;

public class SettingsActivity extends ActionBarActivity {

	// Pager
	private PagerAdapter mPagerAdapter;
	// Pager container
	private ViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getBackButtonBar();

		// This branch does not call finish(), so the rest of onCreate still runs and the pager is
		// still built.
		if (getResources().getBoolean(R.bool.isTablet) && getResources().getBoolean(R.bool.isLandscape)) {
			Intent i = new Intent(this, MainActivity.class);
			i.putExtra("show_settings", true);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);
		}
		// The adapter gets a list with one element, so the pager has only one page to show.
		List<Fragment> fragments = new Vector<Fragment>();
		SettingsFragment fr = new SettingsFragment();

		fragments.add(fr);

		mPagerAdapter = new PagerAdapter(getSupportFragmentManager(), fragments);

		pager = (ViewPager) findViewById(R.id.settings_pager);
		pager.setAdapter(mPagerAdapter);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void getBackButtonBar() {
		// This check repeats the caller's version guard, so calling the method directly stays
		// version-checked too.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			android.support.v7.app.ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.settings_options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// The list item and the home arrow both just finish, which returns to the activity
		// underneath.
		case R.id.torrentList:
			this.finish();
			return true;
		case android.R.id.home:
			this.finish();
			return true;
		case R.id.shutdown: {
			// Sends a broadcast instead of finishing this activity. Whatever listens for the
			// action reacts to it; this activity is not closed here.
			Intent killAll = new Intent("com.calremex.torrent.downloader.FINISH_ACTIVITY");
			sendBroadcast(killAll);
			return true;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
