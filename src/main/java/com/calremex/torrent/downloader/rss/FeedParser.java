/*
 * Contract for turning a stream into a FeaturedFeed, used by FeedLoader on both paths.
 */
package com.calremex.torrent.downloader.rss;

import java.io.InputStream;

public abstract class FeedParser {
	public abstract FeaturedFeed parse(InputStream is);
}
