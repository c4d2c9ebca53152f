/*
 * Relays any broadcast it receives as an ACTION_ON_CONNECTIVITY_STATE_CHANGE broadcast, but only
 * while CoreProxyService reports that it is active; otherwise the event is dropped.
 */
package com.calremex.torrent.downloader.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WifiReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (CoreProxyService.isActive()) {
            Intent i = new Intent();
            i.setAction("com.calremex.torrent.downloader.ACTION_ON_CONNECTIVITY_STATE_CHANGE");
            context.sendBroadcast(i);
        }
    }

}
