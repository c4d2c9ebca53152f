/*
 * Shows the FAQ screen. onCreate sets the layout, turns on the up arrow on API 11 and later, then
 * fills a one-page ViewPager with a single FaqFragment through PagerAdapter. The options menu can
 * finish back to the caller, open MainActivity, or broadcast a finish action.
 */
package com.calremex.torrent.downloader.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.calremex.torrent.downloader.R;
import com.calremex.torrent.downloader.adapters.PagerAdapter;
import com.calremex.torrent.downloader.fragment.FaqFragment;

import java.util.List;
import java.util.Vector;

public class FaqActivity extends ActionBarActivity {

    private ViewPager pager;
	private PagerAdapter mPagerAdapter;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
		getBackButtonBar();
		// Must run after setContentView, because initialiseFragment looks up faq_pager in that
		// layout.
		initialiseFragment();
    }

	@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
	public void getBackButtonBar()
	{
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);	
		}
	}
	
	public void initialiseFragment()
	{
		List<Fragment> fragments = new Vector<Fragment>();
		FaqFragment fragment = new FaqFragment();
		fragments.add(fragment);
		mPagerAdapter = new PagerAdapter(getSupportFragmentManager(),fragments);
		pager = (ViewPager) findViewById(R.id.faq_pager);
		pager.setAdapter(mPagerAdapter);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The ids switched on in onOptionsItemSelected are expected to come from this
		// faq_options_menu resource.
		getMenuInflater().inflate(R.menu.faq_options_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		switch(item.getItemId())
		{
			case android.R.id.home :
				finish();
				result = true;
				break;
			case R.id.torrentList :
				Intent i = new Intent(this,MainActivity.class);
				startActivity(i);
				result = true;
				break;
			// Handled the same as home, so both return to whichever screen started this activity.
			case R.id.back_to_settings :
				finish();
				result = true;
				break;
			case R.id.shutdown :
				// Any receiver registered for this action string gets it, so other open screens
				// can close too.
				Intent shutdownIntent = new Intent("com.calremex.torrent.downloader.FINISH_ACTIVITY");
				sendBroadcast(shutdownIntent);
				result = true;
				break;
			default :
				// Unmatched ids go to the superclass, whose return value says whether it consumed
				// them.
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

}
