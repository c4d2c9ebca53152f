/*
 * Holds the six text fields of one featured-feed entry and converts them to and from org.json
 * objects. The JSON constructor reads each field with optString and a null default, so a missing
 * key leaves that field null. toJSON writes the fields back, and org.json's put drops a key whose
 * value is null, so a null field round-trips as an absent key. equals and hashCode both use the
 * same six-element list, so two items match only when every field matches, with null equal to
 * null.
 */
package com.calremex.torrent.downloader.rss;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the featured feed. Equal when all fields are equal.
 */
public class FeaturedItem {
	private String title, guid, thumbnail, description, link, pubDate;

	public FeaturedItem() {
	}

	public FeaturedItem(JSONObject json) {
		title = json.optString("title", null);
		guid = json.optString("guid", null);
		thumbnail = json.optString("thumbnail", null);
		description = json.optString("description", null);
		link = json.optString("link", null);
		pubDate = json.optString("pubDate", null);
	}

	public JSONObject toJSON() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("title", title);
			obj.put("guid", guid);
			obj.put("thumbnail", thumbnail);
			obj.put("description", description);
			obj.put("link", link);
			obj.put("pubDate", pubDate);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * The same list feeds both sides of equals and hashCode; a new field has to be added here too,
	 * or items that differ only in it will compare equal.
	 */
	private List<String> fields() {
		return Arrays.asList(title, guid, thumbnail, description, link, pubDate);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof FeaturedItem && fields().equals(((FeaturedItem) o).fields());
	}

	@Override
	public int hashCode() {
		return fields().hashCode();
	}

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getGuid() { return guid; }
	public void setGuid(String guid) { this.guid = guid; }
	public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getLink() { return link; }
	public void setLink(String link) { this.link = link; }
	public String getPubDate() { return pubDate; }
	public void setPubDate(String pubDate) { this.pubDate = pubDate; }
}
