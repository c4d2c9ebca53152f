/*
 * Loads the featured feed once in onCreate through FeedLoader and the JSON parser. The result
 * arrives in onLoad or onError, which fill the adapter or show a status line. Each row marks items
 * already in DownloadedFeaturedFeeds, and a tap records the item there before opening MainActivity
 * with the item's link.
 */
package com.calremex.torrent.downloader.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calremex.torrent.downloader.R;
import com.calremex.torrent.downloader.rss.DownloadedFeaturedFeeds;
import com.calremex.torrent.downloader.rss.FeaturedFeed;
import com.calremex.torrent.downloader.rss.FeaturedFeedParserJSON;
import com.calremex.torrent.downloader.rss.FeaturedItem;
import com.calremex.torrent.downloader.rss.FeedLoader;

/**
 * Lists the featured feed, newest first. A tap hands the item's torrent to the main screen.
 */
public class FeaturedFeedsActivity extends BaseActivity implements FeedLoader.Callbacks {

	/**
	 * Public and mutable; it is read once per onCreate when the load starts.
	 */
	public static String FEED_URL = "http://www.service-host.example/admin/android/featured";

	private ArrayAdapter<FeaturedItem> adapter;
	private TextView status;

	@Override
	protected int getLayoutResourceId() {
		return R.layout.featured_feeds_layout;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		status = (TextView) findViewById(R.id.feeds_status);
		adapter = new ArrayAdapter<FeaturedItem>(this, R.layout.featured_feed_item, R.id.feed_title) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// super.getView inflates or reuses the row and fills feed_title with the item's
				// toString(); the next lines overwrite it with the real fields.
				View row = super.getView(position, convertView, parent);
				FeaturedItem item = getItem(position);
				((TextView) row.findViewById(R.id.feed_title)).setText(item.getTitle());
				((TextView) row.findViewById(R.id.feed_date)).setText(item.getPubDate());
				((TextView) row.findViewById(R.id.feed_description)).setText(item.getDescription());
				row.findViewById(R.id.feed_downloaded).setVisibility(
						DownloadedFeaturedFeeds.getInstance().has(item.getGuid()) ? View.VISIBLE : View.GONE);
				return row;
			}
		};
		ListView list = (ListView) findViewById(R.id.feeds_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FeaturedItem item = adapter.getItem(position);
				DownloadedFeaturedFeeds.getInstance().add(item);
				// Redraws so the downloaded marker appears on the tapped row right away.
				adapter.notifyDataSetChanged();
				// Uses ACTION_VIEW with the link as data, addressed explicitly to MainActivity.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink()),
						FeaturedFeedsActivity.this, MainActivity.class));
			}
		});
		new FeedLoader(new FeaturedFeedParserJSON()).load(FEED_URL, this);
	}

	@Override
	public void onLoad(FeaturedFeed feed, String url) {
		// A null feed is reported like a load failure for the same url.
		if (feed == null) {
			onError(new FeedLoader.Error(url));
			return;
		}
		adapter.clear();
		adapter.addAll(feed.getItems());
		// The status text is reset to the empty message each time, replacing any earlier error,
		// and is shown only when there are no items.
		status.setText(R.string.feeds_empty);
		status.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onError(FeedLoader.Error error) {
		// The loader's message fills the string resource's placeholder; the list keeps whatever it
		// showed before.
		status.setText(getString(R.string.feeds_load_error, error.message));
		status.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Fixed event names replace the class-name defaults of BaseActivity.
	 */
	@Override
	protected String getFlurryAgentStartString() {
		return "STARTED_FEATURED_FEEDS_SCREEN";
	}

	@Override
	protected String getFlurryAgentStopString() {
		return "STOPPED_FEATURED_FEEDS_SCREEN";
	}
}
