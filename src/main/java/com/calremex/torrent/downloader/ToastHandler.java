/*
 * Queues toasts onto the main looper behind one static visibility flag, which screens such as
 * AboutFragment set while they are shown.
 */
package com.calremex.torrent.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows toasts on the main thread, only while one of the app's screens is visible.
 */
public class ToastHandler {
	private static volatile boolean visible = false;
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ToastHandler(Context context) {
		this.context = context;
	}

	public static void setVisible(boolean isVisible) {
		visible = isVisible;
	}

	public void toast(String message) {
		toast(message, Toast.LENGTH_SHORT);
	}

	public void toast(final String message, final int duration) {
		if (!visible) return;
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Checked again on the main thread, because the screen may have been hidden
				// between posting and running.
				if (visible) Toast.makeText(context, message, duration).show();
			}
		});
	}
}
