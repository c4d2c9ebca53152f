// Stands in for the Transmission RPC client library (not served): one torrent as torrent-get returns it.
package ca.benow.transmission.model;

import org.json.JSONObject;

public class TorrentStatus {

    /** torrent-get field names, as the engine spells them. */
    public enum TorrentField {
        id, name, hashString, status, percentDone, totalSize, sizeWhenDone, leftUntilDone, rateDownload, rateUpload,
        eta, error, errorString, downloadDir, files, fileStats, peers, isFinished, metadataPercentComplete,
        peersConnected, peersGettingFromUs, peersSendingToUs, recheckProgress, seedRatioMode, trackers,
        uploadRatio, webseedsSendingToUs, addedDate, magnetLink, downloadLimit, downloadLimited, uploadLimit,
        uploadLimited
    }

    /** The first seven follow the engine's status codes 0..6 (RPC version 14 on). */
    public enum StatusField { stopped, checkWait, checking, downloadWait, downloading, seedWait, seeding, finished }

    private static final StatusField[] OLD_CODES = { StatusField.checkWait, StatusField.checking,
            StatusField.downloading, StatusField.seeding, StatusField.stopped }; // 1, 2, 4, 8, 16

    private final JSONObject json;
    private final int rpcVersion;

    public TorrentStatus(JSONObject json, int rpcVersion) {
        this.json = json;
        this.rpcVersion = rpcVersion;
    }

    /** The value as the reply holds it (Integer, Long, Double, Boolean, String, JSONArray ...), null if absent. */
    public Object getField(TorrentField f) {
        Object o = json.opt(f.name());
        return o == JSONObject.NULL ? null : o;
    }

    public int getId() {
        return json.optInt("id");
    }

    public String getName() {
        return json.optString("name");
    }

    public double getPercentDone() {
        return json.optDouble("percentDone", 0);
    }

    /** A stopped torrent whose isFinished is true is finished; null when the status is absent or unknown. */
    public StatusField getStatus() {
        int s = json.optInt("status", -1);
        StatusField f = null;
        if (rpcVersion >= 14) {
            if (s >= 0 && s <= 6)
                f = StatusField.values()[s];
        } else if (s > 0 && Integer.bitCount(s) == 1 && s <= 16) {
            f = OLD_CODES[Integer.numberOfTrailingZeros(s)];
        }
        if (f == StatusField.stopped && json.optBoolean("isFinished"))
            f = StatusField.finished;
        return f;
    }
}
