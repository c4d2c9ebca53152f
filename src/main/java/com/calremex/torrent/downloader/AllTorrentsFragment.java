/*
 * Tab listing every torrent the service reports: it sets torrentsListId for the TorrentsTab base,
 * fetches through mService.getAllTorrents() and inflates the all-torrents layout.
 */
package com.calremex.torrent.downloader;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.benow.transmission.model.TorrentStatus;

import java.util.List;

public class AllTorrentsFragment extends TorrentsTab {

	public AllTorrentsFragment()
	{
		torrentsListId = R.id.all_torrents_list;
	}

	@Override
	public List<TorrentStatus> getTorrents() {
		return mService.getAllTorrents();
	}

	@Override
	protected View inflateLayout(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.all_torrents_layout, container, false);
	}
}
