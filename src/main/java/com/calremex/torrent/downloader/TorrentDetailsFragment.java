/*
 * Renders the summary page of a torrent: name, size, speed, percent done, time left, bytes done,
 * peers and web seeds, all from the inherited torrentModel. The instance is retained across
 * configuration changes. onCreateView fills the view only if a model already exists, and later
 * models arrive through updateView.
 */
package com.calremex.torrent.downloader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calremex.torrent.downloader.fragment.TorrentFragment;

public class TorrentDetailsFragment extends TorrentFragment {

	private View v;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.torrent_details_layout, container, false);
		// A model may arrive before the view exists. Filling the view here covers that case.
		if (torrentModel != null) {
			updateView();
		}
		return container == null ? null : v;
	}

	@Override
	public void updateView() {
		// Does nothing until both the view and the model are present.
		if (v != null && torrentModel != null) {
			((TextView)v.findViewById(R.id.details_title)).setText(torrentModel.getTorrentName());
			((TextView)v.findViewById(R.id.details_size)).setText(Formatters.formatSize(torrentModel.getSize().longValue()));
			((TextView)v.findViewById(R.id.details_up_down)).setText(Formatters.formatSpeed(torrentModel.getSpeed()));
			
			((TextView)v.findViewById(R.id.details_percent)).setText(Formatters.formatPercent(torrentModel.getPercentage() * 100.0, 2));
			((TextView)v.findViewById(R.id.details_time_left)).setText(Formatters.formatEta(torrentModel.getEta().intValue()));
			((TextView)v.findViewById(R.id.details_bytes)).setText(Formatters.formatSizeBytes(torrentModel.getSize().longValue() * torrentModel.getPercentage()));
			((TextView)v.findViewById(R.id.details_peers)).setText(String.valueOf(torrentModel.getPeersConnected()));
			// A null web seed count is shown as "N/A" rather than "null".
			if (torrentModel.getWebseedsSendingToUs() != null) {
				((TextView)v.findViewById(R.id.details_seeds)).setText(String.valueOf(torrentModel.getWebseedsSendingToUs()));			
			} else {
				((TextView)v.findViewById(R.id.details_seeds)).setText("N/A");			
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected String getFlurryAgentStartString() {
		// Returns a fixed label that differs from the stop label below.
		return "STARTED_TORRENT_DETAILS_SCREEN_FRAGMENT";
	}

	@Override
	protected String getFlurryAgentStopString() {
		return "STOPPED_TORRENT_DETAILS_SCREEN_FRAGMENT";
	}
}
