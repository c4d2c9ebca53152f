/*
 * Shows a torrent's peers, one row each with the address, the client name and formatted upload and
 * download rates. setPeers updates the row list in place from a JSON array of peer objects: it
 * replaces a row where it differs, appends new rows, trims the tail, and then asks the list to
 * redraw. getView inflates a fresh row for every position.
 */
package com.calremex.torrent.downloader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calremex.torrent.downloader.Formatters;
import com.calremex.torrent.downloader.R;
import com.calremex.torrent.downloader.fragment.TorrentPeersFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class TorrentPeersAdapter extends BaseAdapter {
	TorrentPeersFragment fragment;
	ArrayList<PeerRow> list;
	/**
	 * Static, so every instance shares it; it only holds the row being bound in getView.
	 */
	static PeerRow peerRow;
	
	public TorrentPeersAdapter(TorrentPeersFragment fragment){
		super();
		this.fragment = fragment;
		list = new ArrayList<PeerRow>();
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The fragment must be attached, since the inflater comes from its activity.
		LayoutInflater inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = inflater.inflate(R.layout.torrent_peers_row,parent,false);
		
		TextView peerIp = (TextView)row.findViewById(R.id.torrent_peer_ip);
		TextView peerClient = (TextView)row.findViewById(R.id.torrent_peer_client);
		TextView peerUp = (TextView)row.findViewById(R.id.peer_Up);
		TextView peerDown = (TextView)row.findViewById(R.id.peer_Down);
		
		peerRow = list.get(position);
		
		peerIp.setText(peerRow.getPeerIp());
		peerClient.setText(peerRow.getPeerClient());
		peerUp.setText(peerRow.getPeerUp());
		peerDown.setText(peerRow.getPeerDown());
		
		return row;
	}

	public void setPeers(JSONArray arr) {
		int i;
		for(i = 0; i < arr.length(); i++) {
			try {
				// A peer missing any of the four keys throws JSONException, which is printed, and
				// that peer is skipped.
				PeerRow row = new PeerRow(arr.getJSONObject(i).getString("address"), arr.getJSONObject(i).getString("clientName"),
						"\u2191 " + Formatters.formatSpeed(arr.getJSONObject(i).getDouble("rateToPeer")), 
						"\u2193 " + Formatters.formatSpeed(arr.getJSONObject(i).getDouble("rateToClient")));
				if(list.size() > i) {
					// A slot is set only where equals reports a difference; otherwise the existing
					// row object is kept.
					if(!list.get(i).equals(row)) {
						list.set(i, row);
					}
				}
				else {
					list.add(row);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// drop rows of peers that are gone
		for(int j = arr.length(), size = list.size(); j < size; j++) {
			list.remove(list.size() - 1);
		}
		notifyDataSetChanged();
	}
}
