/*
 * Lists the announce URLs of the current torrent's trackers. The adapter is built in updateView
 * from the first tracker list it sees, and onCreateView resets it so each new view gets its own
 * adapter and list binding. Later updates on the same view refill that adapter in place.
 */
package com.calremex.torrent.downloader.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calremex.torrent.downloader.R;
import com.calremex.torrent.downloader.ToastHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class TorrentTrackersFragment extends TorrentFragment {
	private final String FLURRYAGENT_START_EVENT = "STARTED_TORRENT_TRACKERS_SCREEN_FRAGMENT";
	private final String FLURRYAGENT_STOP_EVENT = "STOPPED_TORRENT_TRACKERS_SCREEN_FRAGMENT";
	
	private ListView list = null;
	private View v;
	
	/**
	 * Created lazily in updateView, because it needs the activity as context and the first tracker
	 * list. Each new view gets a new one.
	 */
	ArrayAdapter<String> adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{    		
		v = inflater.inflate(R.layout.torrent_trackers_layout, container, false);
		// Dropping the old adapter, which belongs to the previous view, makes the next updateView
		// build a new one and attach it to this view's ListView.
		adapter = null;
		
		if (torrentModel != null) {
			updateView();
		}
		
		return container == null ? null : v;
	}

	@Override
	protected String getFlurryAgentStartString() {
		return FLURRYAGENT_START_EVENT;
	}

	@Override
	protected String getFlurryAgentStopString() {
		return FLURRYAGENT_STOP_EVENT;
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
	public void updateView() {
		if (v != null && torrentModel != null 
			&& torrentModel.getTrackers() != null)
		{
			JSONArray arr = torrentModel.getTrackers();
			List<String> trackers = new ArrayList<String>();
		    // Each tracker object contributes its "announce" string; an entry that is not an
		    // object or lacks that key is printed and skipped, so three entries with one missing
		    // the key give two rows.
		    for (int i=0; i<arr.length(); i++) {
		        try {
					trackers.add(arr.getJSONObject(i).getString("announce"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
		    }
		    if (adapter == null) {
				adapter = new ArrayAdapter<String>(
					getActivity(), R.layout.torrent_trackers_row, R.id.torrent_tracker_id, 
					trackers);
				// The ListView is looked up only when the adapter is made; later updates reach it
				// through the adapter.
				list = (ListView)v.findViewById(R.id.torrent_trackers_list);
				list.setAdapter(adapter);
		    } else {
		    	// Clearing and re-adding replaces the rows in place; ArrayAdapter notifies the
		    	// list after each change by default.
		    	adapter.clear();
		    	for (String tracker : trackers) {
		    		adapter.add(tracker);
		    	}
		    }
		}
	}
}
