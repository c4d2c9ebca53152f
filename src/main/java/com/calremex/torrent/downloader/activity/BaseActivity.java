/*
 * Common base for the ActionBar screens. onCreate sets the subclass's layout and fetches the
 * shared cast manager. When analytics are on, onStart and onStop open and close a Flurry session
 * around the screen's start and stop events.
 */
package com.calremex.torrent.downloader.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.flurry.android.FlurryAgent;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.calremex.torrent.downloader.VuzeApp;

/**
 * Base of the app's screens: sets the layout, holds the cast manager and the app-wide shutdown flag,
 * and reports the screen to analytics when enabled.
 */
public abstract class BaseActivity extends ActionBarActivity {

	/** Set when the app is shutting down; screens opened meanwhile close themselves. */
	protected static boolean shutdown = false;

	protected VideoCastManager mCastManager;

	/**
	 * Read in onCreate right after super.onCreate, so subclasses may look up their views as soon
	 * as super.onCreate returns.
	 */
	protected abstract int getLayoutResourceId();

	protected String getFlurryAgentStartString() {
		return "STARTED_" + getClass().getSimpleName();
	}

	protected String getFlurryAgentStopString() {
		return "STOPPED_" + getClass().getSimpleName();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutResourceId());
		mCastManager = VuzeApp.getCastManager(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (VuzeApp.isFlurryEnabled) {
			FlurryAgent.onStartSession(this);
			FlurryAgent.logEvent(getFlurryAgentStartString());
		}
	}

	@Override
	protected void onStop() {
		// The stop event is logged before the session ends, mirroring the order used in onStart.
		if (VuzeApp.isFlurryEnabled) {
			FlurryAgent.logEvent(getFlurryAgentStopString());
			FlurryAgent.onEndSession(this);
		}
		super.onStop();
	}
}
