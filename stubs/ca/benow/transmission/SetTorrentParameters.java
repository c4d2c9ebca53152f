// Stands in for the Transmission RPC client library (not served): the arguments of one torrent-set.
package ca.benow.transmission;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetTorrentParameters {

    public final int id;
    /** File indexes to download / to skip; empty lists are not sent. */
    public List<Integer> filesWanted = new ArrayList<Integer>();
    public List<Integer> filesUnwanted = new ArrayList<Integer>();
    /** New download folder (no data is moved); null leaves it. */
    public String location;

    public SetTorrentParameters(int id) {
        this.id = id;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    JSONObject toArguments() throws JSONException {
        JSONObject a = new JSONObject().put("ids", new JSONArray().put(id));
        if (filesWanted != null && !filesWanted.isEmpty())
            a.put("files-wanted", new JSONArray(filesWanted));
        if (filesUnwanted != null && !filesUnwanted.isEmpty())
            a.put("files-unwanted", new JSONArray(filesUnwanted));
        if (location != null)
            a.put("location", location);
        return a;
    }
}
