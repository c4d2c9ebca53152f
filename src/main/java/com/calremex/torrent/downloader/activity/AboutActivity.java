/*
 * Hosts a single AboutFragment in a ViewPager and offers up navigation plus an options menu.
 * onCreate sets the layout, enables the up arrow and attaches the pager adapter, in that order,
 * because the pager is looked up in the layout that setContentView installs.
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
import com.calremex.torrent.downloader.fragment.AboutFragment;

import java.util.List;
import java.util.Vector;

public class AboutActivity extends ActionBarActivity {

    private ViewPager pager;
	private PagerAdapter mPagerAdapter;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
		getBackButtonBar();
		initialiseFragment();
    }

	@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
	public void getBackButtonBar()
	{
		// The up arrow is enabled only on Honeycomb or later; older versions show no up
		// affordance.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	public void initialiseFragment()
	{
		// A one-element list, so the pager has exactly one page.
		List<Fragment> fragments = new Vector<Fragment>();
		AboutFragment fragment = new AboutFragment();
		fragments.add(fragment);
		mPagerAdapter = new PagerAdapter(getSupportFragmentManager(),fragments);
		pager = (ViewPager) findViewById(R.id.about_pager);
		pager.setAdapter(mPagerAdapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Uses the same menu resource as the help screen.
		getMenuInflater().inflate(R.menu.faq_options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Up and back_to_settings both just finish this screen. torrentList opens MainActivity and
		// leaves this screen on the stack. shutdown only sends the FINISH_ACTIVITY broadcast and
		// does not finish this screen itself.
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
			case R.id.back_to_settings :
				finish();
				result = true;
				break;
			case R.id.shutdown :
				Intent shutdownIntent = new Intent("com.calremex.torrent.downloader.FINISH_ACTIVITY");
				sendBroadcast(shutdownIntent);
				result = true;
				break;
			default :
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
}
