/*
 * Checked exception thrown when Profiler has no finished interval to report.
 */
package com.calremex.torrent.downloader;

public class ProfilerException extends Exception {

	public ProfilerException(String message) {
		super(message);
	}
}
