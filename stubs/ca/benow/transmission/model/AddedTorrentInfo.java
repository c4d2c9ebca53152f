// Stands in for the Transmission RPC client library (not served): the torrent-add reply.
package ca.benow.transmission.model;

import org.json.JSONObject;

public class AddedTorrentInfo {

    private final JSONObject json;
    private final boolean duplicate;

    /** json is the "torrent-added" or "torrent-duplicate" object; duplicate tells which. */
    public AddedTorrentInfo(JSONObject json, boolean duplicate) {
        this.json = json;
        this.duplicate = duplicate;
    }

    public int getId() {
        return json.optInt("id");
    }

    public String getName() {
        return json.optString("name", null);
    }

    /** True when the engine already held this torrent (nothing was added). */
    public boolean isDuplicate() {
        return duplicate;
    }
}
