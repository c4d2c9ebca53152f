/*
 * Holds one MainThreadBus, created when the class loads and shared by every caller of getBus().
 */
package com.calremex.torrent.downloader;

import com.squareup.otto.Bus;

/**
 * The single event bus of the app.
 */
public final class BusProvider {
	private static final MainThreadBus BUS = new MainThreadBus(new Bus());

	private BusProvider() {
	}

	public static MainThreadBus getBus() {
		return BUS;
	}
}
