/*
 * Caches feed text per URL in memory and in the "feed_cache" preference, with one shared expiry
 * time for all entries. Each write moves the expiry 24 hours ahead, and has and get first check it
 * and drop everything once it has passed. The constructor starts with an empty list, so only
 * entries added through this instance are found.
 */
package com.calremex.torrent.downloader.rss;

import com.calremex.torrent.downloader.Preferences;
import com.calremex.torrent.downloader.VuzeApp;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedCache {
	private static FeedCache instance;
	
	private Preferences prefs;
	private ArrayList<FeedCacheItem> items = new ArrayList<FeedCacheItem>();
	private boolean loaded = false;
	
	public FeedCache(Preferences prefs) {
		this.prefs = prefs;
	}
	
	public static FeedCache getInstance() {
		if (FeedCache.instance == null) {
			FeedCache.instance = new FeedCache(VuzeApp.getInstance().getPreferences());
		}
		
		return FeedCache.instance;
	}
	
	public boolean has(String url) {
		cacheCleanup();
		
		for (FeedCacheItem item : items) {
			if (item.url.equals(url)) {
				return true;
			}
		}
		return false;
	}
	
	public String get(String url) {
		cacheCleanup();
		
		for (FeedCacheItem item : items) {
			if (item.url.equals(url)) {
				return item.data;
			}
		}
		return null;
	}
	
	/**
	 * An existing URL has its text replaced, so the list holds at most one entry per URL.
	 */
	public void add(String url, String xmlString) {
		for (FeedCacheItem item : items) {
			if (item.url.equals(url)) {
				item.data = xmlString;
				persist();
				return;
			}
		}
		items.add(new FeedCacheItem(url, xmlString));
		persist();
	}
	
	public static class FeedCacheItem {
		String url, data;
		
		public FeedCacheItem(String url, String xmlString) {
			this.url = url;
			this.data = xmlString;
		}
		
		public JSONObject toJSON() {
			JSONObject obj = new JSONObject();
			try {
				obj.put("url", url);
				obj.put("data", data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return obj;
		}
	}
	
	public void persist() {
		JSONArray arr = new JSONArray();
		for (FeedCacheItem item : items) {
			arr.put(item.toJSON());
		}
		prefs.setPreference("feed_cache", arr.toString());
		
		Calendar rightNow = Calendar.getInstance();
		// 24*60*60*1000 is 86,400,000 ms. For example, a write at 10:00 sets expiry to 10:00 the
		// next day, and a later write at 18:00 pushes it to 18:00 for every entry, old ones
		// included.
		prefs.setPreference("feed_cache_expire", rightNow.getTimeInMillis() + 24 * 60 * 60 * 1000); //cache expires in 24h
	}
	
	public boolean cacheCleanup() {
		long expDate = prefs.getPreferences().getLong("feed_cache_expire", 0);
		Calendar rightNow = Calendar.getInstance();
		// An absent expiry reads as 0, and then the cache never expires.
		if (expDate > 0 && expDate < rightNow.getTimeInMillis()) {
			prefs.setPreference("feed_cache", null);
			items = new ArrayList<FeedCache.FeedCacheItem>();
			return true;
		}
		return false;
	}
}
