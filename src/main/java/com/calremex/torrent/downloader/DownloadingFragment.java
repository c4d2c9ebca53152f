/*
 * Tab listing downloading torrents: it sets torrentsListId for the TorrentsTab base, fetches
 * through mService.getDownloadingTorrents() and inflates the downloading layout.
 */
package com.calremex.torrent.downloader;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.benow.transmission.model.TorrentStatus;

import java.util.List;

public class DownloadingFragment extends TorrentsTab {

	public DownloadingFragment()
	{
		torrentsListId = R.id.downloading_torrents_list;
	}
	
	@Override
	public List<TorrentStatus> getTorrents() {
		return mService.getDownloadingTorrents();
	}
	
	@Override
	protected View inflateLayout(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.downloading_layout, container, false);
	}
}
