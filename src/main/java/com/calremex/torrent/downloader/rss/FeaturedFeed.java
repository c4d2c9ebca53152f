package com.calremex.torrent.downloader.rss;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FeaturedFeed {
	List<FeaturedItem> items = new ArrayList<FeaturedItem>();
	
	public void add(FeaturedItem item) {
		items.add(item);
	}
	
	/**
	 * Sorts the list in place, newest first, and returns the list itself rather than a copy. Equal
	 * dates keep their order. A date is tried with a zone name such as "GMT", then with an offset
	 * such as "+0000". An item whose date reads with neither goes after every dated one.
	 */
	public List<FeaturedItem> getItems() {
		Collections.sort(items, new Comparator<FeaturedItem>() {
			public int compare(FeaturedItem item1, FeaturedItem item2) {
				Date d1 = parse(item1.getPubDate());
				Date d2 = parse(item2.getPubDate());
				if (d1 == null || d2 == null) {
					return d1 == d2 ? 0 : d1 == null ? 1 : -1;
				}
				return d2.compareTo(d1);
			}

			private Date parse(String date) {
				SimpleDateFormat dfGMT = new SimpleDateFormat("E, d MMM yyyy H:m:s z", Locale.ENGLISH);
				SimpleDateFormat dfLoc = new SimpleDateFormat("E, d MMM yyyy H:m:s Z", Locale.ENGLISH);
				try {
					return dfGMT.parse(date);
				} catch (ParseException ex) {
					try {
						return dfLoc.parse(date);
					} catch (ParseException e) {
						e.printStackTrace();
						return null;
					}
				}
			}
		});
		
		return items;
	}
}
