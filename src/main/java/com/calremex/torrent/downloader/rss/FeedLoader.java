/*
 * Fetches a feed by URL, serving it from FeedCache when present and otherwise downloading it on an
 * AsyncTask. It then hands the parsed FeaturedFeed or an Error to caller-supplied Callbacks.
 * Cached text is parsed at once on the calling thread, so callbacks may run before load returns,
 * while downloads report later from onPostExecute. Downloaded text is stored in the cache before
 * it is parsed, and the configured FeedParser does the parsing on both paths.
 */
package com.calremex.torrent.downloader.rss;

import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParserException;

public class FeedLoader {
	private FeedParser parser;
	
	
	public FeedLoader(FeedParser parser) {
		this.parser = parser;
	}
	
	public static class Error {
		public String message;
		
		public Error(String message) {
			this.message = message;
		}
	}
	
	/**
	 * Each load reports through exactly one of these two methods.
	 */
	public static interface Callbacks {
		void onLoad(FeaturedFeed feed, String url);
		void onError(Error error);
	}

	public void load(String url, Callbacks cb) {
		FeedCache feedCache = FeedCache.getInstance();
		FeaturedFeed feed = null;
		String feedStr = null;
		Error error = null;
		
		if (!feedCache.has(url)) {
			DownloadXmlTask task = new DownloadXmlTask();
			task.setCallbacks(cb);
			task.execute(url);
		} else {
			try {
				feedStr = feedCache.get(url);
				// get can still return null here, for instance when the cache expired between has
				// and get, since each runs its own cleanup.
				if (feedStr == null) {
					//cache miss
					DownloadXmlTask task = new DownloadXmlTask();
					task.setCallbacks(cb);
					task.execute(url);
					return;
				}
				feed = parseFeedFromString(feedStr);
			} catch (IOException e) {
				e.printStackTrace();
				error = new Error("Cannot open xml resource: " + feedStr + ", " + e.getMessage());
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				error = new Error("Cannot parse xml file: " + feedStr + ", " + e.getMessage());
			}
			if (error != null) {
				cb.onError(error);
			} else {
				cb.onLoad(feed, url);
			}
		}
	}
	
	private FeaturedFeed parseFeedFromString(String xmlString) throws XmlPullParserException, IOException {
		FeaturedFeed feed = new FeaturedFeed();
		InputStream stream = null;
		try {
			stream = new ByteArrayInputStream(xmlString.getBytes());
			feed = parser.parse(stream);
		} finally {
			if (stream != null) {
				stream.close();
			}
		}
		return feed;
	}
	
	private FeaturedFeed loadFeedFromNetwork(String urlString) throws XmlPullParserException, IOException {
		FeaturedFeed feed = new FeaturedFeed();
		InputStream stream = null;
		try {
			stream = downloadUrl(urlString);
			// The text is cached before parsing, so an unparseable download still stays cached. If
			// the copy fails, the error is reported and nothing is parsed or cached.
			String xmlString = persistFeed(urlString, stream);
			feed = parser.parse(new ByteArrayInputStream(xmlString.getBytes()));
		} finally {
			if (stream != null) {
				stream.close();
			}
		}
		return feed;
	}
	
	/**
	 * Reads the whole stream as UTF-8 and caches it before returning the same text; a copy failure
	 * is logged and rethrown, so nothing is cached.
	 */
	private String persistFeed(String urlString, InputStream stream) throws IOException {
		FeedCache cache = FeedCache.getInstance();
		
		StringWriter writer = new StringWriter();
		try {
			IOUtils.copy(stream, writer, "UTF-8");
			cache.add(urlString, writer.toString());
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		
		return writer.toString();
	}
	
	private InputStream downloadUrl(String urlString) throws IOException {
		URL url = new URL(urlString);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// A stalled read after 10 s or a connect attempt past 15 s surfaces as an IOException in
		// doInBackground.
		conn.setReadTimeout(10000 /* milliseconds */);
		conn.setConnectTimeout(15000 /* milliseconds */);
		conn.setRequestMethod("GET");
		conn.setDoInput(true);
		conn.connect();
		return conn.getInputStream();
	}

	
	private class DownloadXmlTask extends AsyncTask<String, Void, FeaturedFeed> {
		private Callbacks callbacks;
		private String url;
		private Error error;
		
		/**
		 * Must be called before execute, since onPostExecute calls the callbacks without a null
		 * check.
		 */
		public void setCallbacks(Callbacks callbacks) {
			this.callbacks = callbacks;
		}
		
		@Override
		protected FeaturedFeed doInBackground(String... urls) {
			try {
				// url is set on the background thread and read in onPostExecute, which AsyncTask
				// runs afterwards on the main thread.
				url = urls[0];
				return loadFeedFromNetwork(urls[0]);
			} catch (IOException e) {
				e.printStackTrace();
				error = new Error("Cannot open xml resource: " + urls[0] + ", " + e.getMessage());
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				error = new Error("Cannot parse xml file: " + urls[0]  + ", " + e.getMessage());
			}
			return null;
		}
        
        protected void onPostExecute(FeaturedFeed result) {
        	// error is set only by a caught exception, so a null result from the parser still goes
        	// to onLoad.
        	if (error != null) {
        		callbacks.onError(error);
        	} else {
        		callbacks.onLoad(result, url);
        	}
        }
    }
}
