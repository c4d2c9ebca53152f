/*
 * Base for the torrent detail screens: holds the shared TorrentModel and logs a Flurry event as a
 * subclass starts and stops. setTorrentModel stores the model and calls updateView at once, so
 * each subclass's updateView must cope with being called before its view exists.
 */
package com.calremex.torrent.downloader.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.Fragment;

import com.flurry.android.FlurryAgent;
import com.calremex.torrent.downloader.VuzeApp;
import com.calremex.torrent.downloader.adapters.TorrentModel;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public abstract class TorrentFragment extends Fragment {

	protected TorrentModel torrentModel;
	protected abstract String getFlurryAgentStartString();
	protected abstract String getFlurryAgentStopString();	
	public abstract void updateView();
	
	@Override
	public void onStart() {
		super.onStart();
		// Logs only when analytics are enabled, the activity is not finishing and a Flurry session
		// is open; onStop applies the same three checks.
		if (VuzeApp.isFlurryEnabled && !getActivity().isFinishing()) {
			if (FlurryAgent.isSessionActive())
				FlurryAgent.logEvent(getFlurryAgentStartString());
		}
	}
	
	@Override
	public void onStop() {
		if (VuzeApp.isFlurryEnabled && !getActivity().isFinishing()) {
			//Check if session still active
			if (FlurryAgent.isSessionActive())
				FlurryAgent.logEvent(getFlurryAgentStopString());
		}
		super.onStop();
	}
	
	public void setTorrentModel(TorrentModel torrentModel)
	{
		this.torrentModel = torrentModel;
		updateView();
	}
	
	/**
	 * fname must name a TorrentFragment subclass; any other Fragment class fails the cast with a
	 * ClassCastException.
	 */
	public static final TorrentFragment instantiate (Context context, String fname) {
		return (TorrentFragment) Fragment.instantiate(context, fname);
	}	
}
