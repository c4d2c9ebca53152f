/*
 * Lists the peers of the current torrent. The fragment is retained, so the one adapter made in
 * onCreate is reattached to each new list view, and updateView hands the model's peer list to it
 * whenever the model or view changes. ToastHandler visibility is switched on while the fragment is
 * resumed and off when it pauses.
 */
package com.calremex.torrent.downloader.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.calremex.torrent.downloader.R;
import com.calremex.torrent.downloader.ToastHandler;
import com.calremex.torrent.downloader.adapters.TorrentPeersAdapter;

public class TorrentPeersFragment extends TorrentFragment {

	private final String FLURRYAGENT_START_EVENT = "STARTED_TORRENT_PEERS_SCREEN_FRAGMENT";
	private final String FLURRYAGENT_STOP_EVENT = "STOPPED_TORRENT_PEERS_SCREEN_FRAGMENT";
	
	private TorrentPeersAdapter peersAdapter;
	private View v;
	private ListView list = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Built once per retained instance; each later view reuses it rather than making a new
	    // adapter.
	    peersAdapter = new TorrentPeersAdapter(this);
	    setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{    		
		v = inflater.inflate(R.layout.torrent_peers_layout, container, false);        

        list = (ListView)v.findViewById(R.id.torrent_peers_list);
		list.setAdapter(peersAdapter);
		
		// A model set before this view existed was skipped by updateView, so it is applied here.
		if (torrentModel != null) {
			updateView();
		}
		
		// With no container the view is still inflated and kept in v, but none is returned to the
		// host.
		return container == null ? null : v;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		ToastHandler.setVisible(true);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		ToastHandler.setVisible(false);
	}	
	
	@Override
	protected String getFlurryAgentStartString()
	{
		return FLURRYAGENT_START_EVENT;
	}
	
	@Override
	protected String getFlurryAgentStopString()
	{
		return FLURRYAGENT_STOP_EVENT;
	}
	
	@Override
	public void updateView() {
		// Skipped while the view is not built or the model has no peer list; the adapter then
		// keeps the peers it last showed.
		if (v != null && torrentModel != null 
				&& torrentModel.getPeers() != null) {
			peersAdapter.setPeers(torrentModel.getPeers());
		}
	}
}
