/*
 * Turns a JSON document whose "result" array holds item objects into a FeaturedFeed, mapping each
 * object's fields onto a FeaturedItem through readItem.
 */
package com.calremex.torrent.downloader.rss;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeaturedFeedParserJSON extends FeedParser {
	public FeaturedFeed parse(InputStream is)
	{
		FeaturedFeed feed;
		StringWriter json = new StringWriter();
		// Any read or JSON error, including a missing "result" array or an element that is not an
		// object, returns null rather than a partial feed.
		try {
			IOUtils.copy(is, json, "UTF-8");
			JSONObject jsonObject = new JSONObject (json.toString());
			feed = new FeaturedFeed();
			JSONArray itemsArr = jsonObject.getJSONArray("result");
			for (int i = 0; i < itemsArr.length(); i++) {
				JSONObject itemJson = itemsArr.getJSONObject(i);
				FeaturedItem item = readItem(itemJson);
				feed.add(item);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			feed = null;
		} catch (JSONException e1) {
			e1.printStackTrace();
			feed = null;
		}
		return feed;
	}
	
	
	public FeaturedItem readItem(JSONObject itemJson) 
	{
		FeaturedItem item = new FeaturedItem();
		item.setTitle(itemJson.optString("name"));
		item.setGuid(itemJson.optString("guid"));
		String baseThumbUrl = itemJson.optString("images_base_url");
		String thumbUrl = itemJson.optString("medium_image_name");
		// The thumbnail joins base and name with a slash, so "base" and "a.jpg" give "base/a.jpg".
		if (baseThumbUrl != null && thumbUrl != null) {
			item.setThumbnail(baseThumbUrl + "/" + thumbUrl);
		}
		item.setDescription(itemJson.optString("description"));
		item.setLink(itemJson.optString("torrent_url"));
		// The creation date string is kept as given; FeaturedFeed parses it only when sorting
		// items.
		item.setPubDate(itemJson.optString("creation_dt"));
		return item;
	}
}
