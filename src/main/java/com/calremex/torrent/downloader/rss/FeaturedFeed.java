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
	 * dates give 1, so the comparator never returns 0. A date is tried with a zone name such as
	 * "GMT", then with an offset such as "+0000". If both fail, the result is 1.
	 */
	public List<FeaturedItem> getItems() {
		Collections.sort(items, new Comparator<FeaturedItem>() {
			public int compare(FeaturedItem item1, FeaturedItem item2) {
				int ret = -1;
				String date1 = item1.getPubDate();
				String date2 = item2.getPubDate();
				SimpleDateFormat dfGMT = new SimpleDateFormat("E, d MMM yyyy H:m:s z", Locale.ENGLISH);
				SimpleDateFormat dfLoc = new SimpleDateFormat("E, d MMM yyyy H:m:s Z", Locale.ENGLISH);
				try {
					Date d1 = dfGMT.parse(date1);
					Date d2 = dfGMT.parse(date2);
					if (!d1.after(d2)) {
						ret = 1;
					}
				} catch (ParseException ex) {
					try {
						Date d1 = dfLoc.parse(date1);
						Date d2 = dfLoc.parse(date2);
						if (!d1.after(d2)) {
							ret = 1;
						}
					} catch (ParseException e) {
						e.printStackTrace();
						ret = 1;
					}
				}
				return ret;
			}
		});
		
		return items;
	}
}
