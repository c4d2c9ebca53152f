/*
 * Tab listing completed torrents: it sets torrentsListId for the TorrentsTab base, fetches through
 * mService.getCompletedTorrents() and inflates the completed layout.
 */
package com.calremex.torrent.downloader;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.benow.transmission.model.TorrentStatus;

import java.util.List;

public class CompletedFragment extends TorrentsTab {

	public CompletedFragment()
	{
		torrentsListId = R.id.completed_torrents_list;
	}

	@Override
	public List<TorrentStatus> getTorrents() {
		return mService.getCompletedTorrents();
	}

	@Override
	protected View inflateLayout(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.completed_layout, container, false);
	}
}
