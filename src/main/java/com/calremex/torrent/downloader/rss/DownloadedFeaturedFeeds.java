/*
 * Keeps a list of featured items recorded as downloaded, stored as a JSON array under the
 * "downloaded_feeds" preference. The constructor loads it at once, and add writes the whole list
 * back, so memory and preferences match after each add.
 */
package com.calremex.torrent.downloader.rss;

import com.calremex.torrent.downloader.Preferences;
import com.calremex.torrent.downloader.VuzeApp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadedFeaturedFeeds {
	private Preferences prefs;
	/**
	 * Set true only when the preference exists, even if its JSON failed to parse; items read
	 * before a bad entry are kept.
	 */
	private boolean loaded = false;
	
	private ArrayList<FeaturedItem> items = new ArrayList<FeaturedItem>();
	
	public DownloadedFeaturedFeeds(Preferences prefs)
	{
		this.prefs = prefs;
		loadFromPrefs();
	}
	
	public void loadFromPrefs()
	{
		String feedsStr = prefs.getString("downloaded_feeds");
		items.clear();
		if (feedsStr != null) {
			try {
				JSONArray feedsArr = new JSONArray(feedsStr);
				for (int i = 0; i < feedsArr.length(); i++) {
					JSONObject itemObj = feedsArr.getJSONObject(i);
					items.add(new FeaturedItem(itemObj));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			loaded = true;
		}
	}
	
	public boolean has(String feedGuid)
	{
		for (FeaturedItem item : items) {
			if (item.getGuid().equals(feedGuid)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The list is rewritten to preferences even when the item was already present.
	 */
	public void add(FeaturedItem item)
	{
		if (!items.contains(item)) {
			items.add(item);
		}
		
		persist();
	}
	
	public void persist()
	{
		JSONArray arr = new JSONArray();
		for (FeaturedItem item : items) {
			arr.put(item.toJSON());
		}
		prefs.setPreference("downloaded_feeds", arr.toString());
	}
	
	static DownloadedFeaturedFeeds instance;
	public static DownloadedFeaturedFeeds getInstance()
	{
		if (instance == null) {
			instance = new DownloadedFeaturedFeeds(VuzeApp.getInstance().getPreferences());
		}
		return instance;
	}

}
