/*
 * Detail panel for one torrent, filled from the inherited torrentModel. The instance is retained
 * across configuration changes. onCreateView fills the view if a model is already set, and
 * updateView can be called again later; it does nothing until both the view and the model exist.
 * The two strings name this screen's Flurry start and stop events.
 */
package com.calremex.torrent.downloader.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calremex.torrent.downloader.Formatters;
import com.calremex.torrent.downloader.R;

public class TorrentDetailsFragment extends TorrentFragment {
	
	private final String FLURRYAGENT_START_EVENT = "STARTED_TORRENT_DETAILS_SCREEN_FRAGMENT";
	private final String FLURRYAGENT_STOP_EVENT = "STOPPED_TORRENT_DETAILS_SCREEN_FRAGMENT";
	
	private View v;
	
	 @Override
  public void onCreate(Bundle savedInstanceState) {
  	super.onCreate(savedInstanceState);
  	// Retaining the instance keeps torrentModel when the activity is recreated, so the new view
  	// can be filled right away.
  	setRetainInstance(true);
  }
	
	
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	  v = inflater.inflate(R.layout.torrent_details_layout, container, false);
	  
	  // With no model yet the layout stays empty until updateView is called later.
	  if(torrentModel != null) {
		  updateView();
	  }
		  
	  return container == null ? null : v;
  }
 

@Override
	public void updateView() {
		// Both checks make a call before onCreateView, or before a model is set, do nothing.
		if (v !=null && this.torrentModel != null) {
            ((TextView)v.findViewById(R.id.details_title)).setText(torrentModel.getTorrentName());
            ((TextView)v.findViewById(R.id.details_size)).setText(Formatters.formatSize(torrentModel.getSize().longValue()));
            ((TextView)v.findViewById(R.id.details_up_down)).setText(Formatters.formatSpeed(torrentModel.getSpeed()));
            ((TextView)v.findViewById(R.id.details_percent)).setText(Formatters.formatPercent(torrentModel.getPercentage()*100, 2));
            ((TextView)v.findViewById(R.id.details_time_left)).setText(Formatters.formatEta(torrentModel.getEta().intValue()));
            ((TextView)v.findViewById(R.id.details_bytes)).setText(Formatters.formatSizeBytes(torrentModel.getSize().longValue() * torrentModel.getPercentage()));
            ((TextView)v.findViewById(R.id.details_peers)).setText(String.valueOf(torrentModel.getPeersConnected()));
            // A missing web seed count shows "N/A".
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
    	return FLURRYAGENT_START_EVENT;
    }

    @Override
    protected String getFlurryAgentStopString() {
    	return FLURRYAGENT_STOP_EVENT;
    }


}
