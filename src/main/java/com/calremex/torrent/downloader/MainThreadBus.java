/*
 * Wraps an Otto bus so that events posted from any thread reach subscribers on the main thread;
 * register and unregister pass straight to the wrapped bus.
 */
package com.calremex.torrent.downloader;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

/**
 * Hands everything to the wrapped bus; a post made off the main thread is delivered on the main looper.
 */
public class MainThreadBus extends Bus {
	private final Bus bus;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public MainThreadBus(Bus bus) {
		this.bus = bus;
	}

	@Override
	public void register(Object object) {
		bus.register(object);
	}

	@Override
	public void unregister(Object object) {
		bus.unregister(object);
	}

	@Override
	public void post(final Object event) {
		// On the main thread the post is delivered synchronously. From another thread it is queued
		// on the main looper and delivered after the caller returns.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			bus.post(event);
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					bus.post(event);
				}
			});
		}
	}
}
