/*
 * Shows the three tab names as a selectable list and reports a tapped position to the hosting
 * activity through Callbacks. It remembers the checked row so that it can be cleared later.
 */
package com.calremex.torrent.downloader.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calremex.torrent.downloader.R;

/**
 * Tablet landscape list of the three torrent tabs; a tap tells the activity which one to show.
 */
public class TorrentTabsFragment extends ListFragment {

    public interface Callbacks {
        void onItemSelected(int id);
    }

    private Callbacks mCallbacks;
    private int mActivatedPosition = ListView.INVALID_POSITION;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Row order sets the positions sent to the activity: 0 is all torrents, 1 downloading, 2
        // completed.
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_activated_1,
                android.R.id.text1, new String[] { getString(R.string.allTorrents_tab),
                getString(R.string.downloading_tab), getString(R.string.completed_tab) }));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Callbacks, or this cast throws ClassCastException.
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so that later clicks reach no stale activity.
        mCallbacks = null;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        mActivatedPosition = position;
        if (mCallbacks != null) {
            mCallbacks.onItemSelected(position);
        }
    }

    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // Single choice keeps the tapped row checked in the activated layout; call this only once
        // the list view exists.
        getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }

    public void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            // INVALID_POSITION unchecks the previously activated row instead.
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }
        mActivatedPosition = position;
    }
}
