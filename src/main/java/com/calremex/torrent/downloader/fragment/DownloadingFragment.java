/*
 * Torrent list tab that shows torrents still downloading. getTorrents asks the inherited mService
 * for getDownloadingTorrents, inflateLayout supplies all_torrents_layout, and the two strings name
 * this screen's Flurry start and stop events. It differs from CompletedFragment only in the
 * service call and the event names.
 */
package com.calremex.torrent.downloader.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.benow.transmission.model.TorrentStatus;

import com.calremex.torrent.downloader.R;
import com.calremex.torrent.downloader.TorrentsTab;

import java.util.List;

public class DownloadingFragment extends TorrentsTab {

	private final String FLURRYAGENT_START_EVENT = "STARTED_DOWNLOADING_TORRENTS_SCREEN_FRAGMENT";
	private final String FLURRYAGENT_STOP_EVENT = "STOPPED_DOWNLOADING_TORRENTS_SCREEN_FRAGMENT";

	public DownloadingFragment() {
		super();
		// Same list id as CompletedFragment, because both tabs inflate the same layout.
		this.torrentsListId = R.id.all_torrents_list;
	}

	@Override
	public List<TorrentStatus> getTorrents() {
		// mService is inherited and not set here, so it must be assigned before the list is asked
		// for.
		return mService.getDownloadingTorrents();
	}


	@Override
    protected View inflateLayout(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.all_torrents_layout, container, false);
    }

    @Override
    protected String getFlurryAgentStartString() {
    	return FLURRYAGENT_START_EVENT;
    }

    @Override
    protected String getFlurryAgentStopString() {
    	return FLURRYAGENT_STOP_EVENT;
    }


}
