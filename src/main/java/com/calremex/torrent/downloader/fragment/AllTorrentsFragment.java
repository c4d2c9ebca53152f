/*
 * One torrents tab that lists every torrent without filtering, by giving TorrentsTab its list view
 * id, its layout, its data source and its Flurry event names.
 */
package com.calremex.torrent.downloader.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.benow.transmission.model.TorrentStatus;

import com.calremex.torrent.downloader.R;
import com.calremex.torrent.downloader.TorrentsTab;

import java.util.List;

public class AllTorrentsFragment extends TorrentsTab {

    public AllTorrentsFragment() {
        // Set in the constructor so the base class has the list id before any view work.
        torrentsListId = R.id.all_torrents_list;
    }

    @Override
    public List<TorrentStatus> getTorrents(){
        // Uses the base class's service handle and returns all torrents, with no status filter.
        return mService.getAllTorrents();
    }

    @Override
    protected View inflateLayout(LayoutInflater inflater, ViewGroup container){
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

    /**
     * Event names returned through the two Flurry hooks above.
     */
    private final String FLURRYAGENT_START_EVENT = "STARTED_ALL_TORRENTS_SCREEN_FRAGMENT";
    private final String FLURRYAGENT_STOP_EVENT = "STOPPED_ALL_TORRENTS_SCREEN_FRAGMENT";

}
