/*
 * Holds one torrent's state for display and can be filled in three ways: from a Transmission
 * TorrentStatus, from the JSON that its own toJSON writes, or from freshly added torrent info with
 * only an id, a name and zero progress. setFromTorrentStatus normalises the RPC fields, including
 * the two forms an error can take and the per-file wanted flags. getHumanStatus turns the status
 * and error into a display line; along the way it may rewrite error to 1000, so later calls and
 * hasError see that value.
 */
package com.calremex.torrent.downloader.adapters;

import ca.benow.transmission.TransmissionClient;
import ca.benow.transmission.model.AddedTorrentInfo;
import ca.benow.transmission.model.TorrentStatus;

import com.calremex.torrent.downloader.Formatters;
import com.calremex.torrent.downloader.activity.MainActivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TorrentModel {

    /**
     * Display text for eight statuses. getHumanStatus returns null for any status that has no key
     * here, including a null status.
     */
    public static final HashMap<TorrentStatus.StatusField, String> statusMapping = new HashMap<>();
    static {
        statusMapping.put(TorrentStatus.StatusField.checking,     "Checking");
        statusMapping.put(TorrentStatus.StatusField.checkWait,    "\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430...");
        statusMapping.put(TorrentStatus.StatusField.downloading,  "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430");
        statusMapping.put(TorrentStatus.StatusField.downloadWait, "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430...");
        statusMapping.put(TorrentStatus.StatusField.seeding,      "\u0420\u0430\u0437\u0434\u0430\u0447\u0430");
        statusMapping.put(TorrentStatus.StatusField.seedWait,     "Seeding...");
        statusMapping.put(TorrentStatus.StatusField.stopped,      "\u041f\u0430\u0443\u0437\u0430");
        statusMapping.put(TorrentStatus.StatusField.finished,     "Completed");
    }

    int id;

    private Boolean isFinished;
    String torrentName;

    double percentage;

    long size;

    boolean isMagnet = false;


    double speedDown, speedUp;

    int eta;

    TorrentStatus.StatusField status;

    int error;

    String errorMsg;

    public String downloadDir;

    private Integer peersSendingToUs;
    private Integer peersGettingFromUs;
    private Integer peersConnected;

    private double recheckProgress;
    private Integer seedRatioMode;

    private Integer sizeWhenDone;

    private JSONArray trackers;

    private double uploadRatio;

    private Integer webseedsSendingToUs;

    private JSONArray files;

    private JSONArray fileStats;

    private JSONArray peers;

    private double metadataPercentComplete;

    private String hashString;

    /**
     * Fields that the status does not supply keep their Java defaults.
     */
    public TorrentModel(TorrentStatus ts) {
        setFromTorrentStatus(ts);
    }

    /**
     * A JSONException is only printed, so the fields read before the failure stay set and the rest
     * keep their defaults.
     */
    public TorrentModel(JSONObject json) {
        try {
            setFromJSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a minimal status holding just id, name and percentDone 0.0 and runs it through the
     * normal path, so every other field ends up null or left at its default.
     */
    public TorrentModel(AddedTorrentInfo ti, TransmissionClient tc) {
        JSONObject torrentProps = new JSONObject();
        try {
            torrentProps.put("id", ti.getId());
            torrentProps.put("name", ti.getName());
            torrentProps.put("percentDone", 0.0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TorrentStatus ts = new TorrentStatus(torrentProps, tc.getRpcVersion());
        setFromTorrentStatus(ts);
    }

    /**
     * Only keys that are present overwrite a field; absent keys leave the current value, so this
     * can apply a partial update. An unknown status name makes valueOf throw
     * IllegalArgumentException, which is not caught here.
     */
    public void setFromJSONObject(JSONObject json) throws JSONException {
        if (json != null) {
            if (json.has("id"))
                id = json.getInt("id");
            if (json.has("torrentName"))
                torrentName = json.getString("torrentName");
            if (json.has("percentage"))
                percentage = json.getDouble("percentage");
            if (json.has("size"))
                size = json.getLong("size");
            if (json.has("speedDown"))
                speedDown = json.getDouble("speedDown");
            if (json.has("speedUp"))
                speedUp = json.getDouble("speedUp");
            if (json.has("eta"))
                eta = json.getInt("eta");
            if (json.has("status"))
                status = TorrentStatus.StatusField.valueOf(json.getString("status"));
            if (json.has("error"))
                error = json.getInt("error");
            if (json.has("errorMsg"))
                errorMsg = json.getString("errorMsg");
            if (json.has("downloadDir"))
                downloadDir = json.getString("downloadDir");
            if (json.has("isMagnet"))
                isMagnet = json.getBoolean("isMagnet");
            if (json.has("peersSendingToUs"))
                peersSendingToUs = json.getInt("peersSendingToUs");
            if (json.has("peersGettingFromUs"))
                peersGettingFromUs = json.getInt("peersGettingFromUs");
            if (json.has("peersConnected"))
                peersConnected = json.getInt("peersConnected");
            if (json.has("recheckProgress"))
                recheckProgress = json.getDouble("recheckProgress");
            if (json.has("seedRatioMode"))
                seedRatioMode = json.getInt("seedRatioMode");
            if (json.has("sizeWhenDone"))
                sizeWhenDone = json.getInt("sizeWhenDone");
            if (json.has("trackers"))
                trackers = json.getJSONArray("trackers");
            if (json.has("uploadRatio"))
                uploadRatio = json.getDouble("uploadRatio");
            if (json.has("webseedsSendingToUs"))
                webseedsSendingToUs = json.getInt("webseedsSendingToUs");
            if (json.has("files"))
                files = json.getJSONArray("files");
            if (json.has("fileStats"))
                fileStats = json.getJSONArray("fileStats");
            if (json.has("peers"))
                peers = json.getJSONArray("peers");
            if (json.has("metadataPercentComplete"))
                metadataPercentComplete = json.getDouble("metadataPercentComplete");
            if (json.has("isFinished"))
                isFinished = json.getBoolean("isFinished");
            if (json.has("hashString"))
                hashString = json.getString("hashString");
        }
    }

    public void setFromTorrentStatus(TorrentStatus ts) {
        if (ts != null) {
            id = ts.getId();
            torrentName = ts.getName();
            // The name must be non-null here. For names starting with Magnet, percentDone is
            // divided by 100, so a reported 50 becomes 0.5; for other names the value is kept as
            // reported, and isCompleted needs exactly 1.0.
            if (torrentName.matches("^Magnet.*$")) {
                isMagnet = true;
                percentage = ts.getPercentDone() / 100d;
            } else {
                isMagnet = false;
                percentage = ts.getPercentDone();
            }

            if (ts.getField(TorrentStatus.TorrentField.totalSize) != null)
                size = Long.parseLong(ts.getField(TorrentStatus.TorrentField.totalSize).toString());
            if (ts.getField(TorrentStatus.TorrentField.rateDownload) != null)
                speedDown = Double.parseDouble(ts.getField(TorrentStatus.TorrentField.rateDownload).toString());
            if (ts.getField(TorrentStatus.TorrentField.rateUpload) != null)
                speedUp = Double.parseDouble(ts.getField(TorrentStatus.TorrentField.rateUpload).toString());
            if (ts.getField(TorrentStatus.TorrentField.status) != null)
                status = ts.getStatus();
            if (ts.getField(TorrentStatus.TorrentField.eta) != null) {
                eta = (Integer) ts.getField(TorrentStatus.TorrentField.eta);
            }
            // errorString may come as an array whose first element is the error code
            if (ts.getField(TorrentStatus.TorrentField.errorString) instanceof JSONArray) {
                JSONArray field = (JSONArray) ts.getField(TorrentStatus.TorrentField.errorString);
                try {
                    // The code has to be an Integer object; any other element type makes the cast
                    // throw.
                    error = (Integer) field.get(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (ts.getField(TorrentStatus.TorrentField.error) != null) {
                error = (Integer) ts.getField(TorrentStatus.TorrentField.error);
            }
            // The elements after the error code are joined with no separator.
            if (ts.getField(TorrentStatus.TorrentField.errorString) instanceof JSONArray) {
                JSONArray msgs = (JSONArray) ts.getField(TorrentStatus.TorrentField.errorString);
                StringBuilder stringBuilder = new StringBuilder();
                // Starting at 1 skips the code in slot 0. For example, [3, "Disk ", "full"] gives
                // error 3 and errorMsg "Disk full".
                for (int i = 1; i < msgs.length(); i++) {
                    try {
                        stringBuilder.append((String) msgs.get(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                errorMsg = stringBuilder.toString();
            } else {
                errorMsg = (String) ts.getField(TorrentStatus.TorrentField.errorString);
            }
            // These three are assigned without a null check, so a status that lacks them clears
            // any earlier value to null.
            downloadDir = (String) ts.getField(TorrentStatus.TorrentField.downloadDir);
            files = (JSONArray) ts.getField(TorrentStatus.TorrentField.files);
            fileStats = (JSONArray) ts.getField(TorrentStatus.TorrentField.fileStats);
            // Each file is set wanted, then unset when the matching fileStats entry says
            // otherwise. The JSONObjects inside the files array taken from ts are edited in place,
            // and entries are matched by index, so files needs at least as many entries as
            // fileStats.
            if (fileStats != null) {
                for (int i = 0; i < fileStats.length(); i++) {
                    try {
                        ((JSONObject) files.get(i)).put("wanted", true);
                        if (!((JSONObject) fileStats.get(i)).getBoolean("wanted"))
                            ((JSONObject) files.get(i)).put("wanted", false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            peers = (JSONArray)ts.getField(TorrentStatus.TorrentField.peers);

            // Copied as is, so it becomes null when the status omits it.
            isFinished = (Boolean)ts.getField(TorrentStatus.TorrentField.isFinished);

            if (ts.getField(TorrentStatus.TorrentField.metadataPercentComplete) != null) {
                metadataPercentComplete = Double.parseDouble(ts.getField(TorrentStatus.TorrentField.metadataPercentComplete).toString());
            }
            
            if (ts.getField(TorrentStatus.TorrentField.peersConnected) != null)
                peersConnected = (Integer)ts.getField(TorrentStatus.TorrentField.peersConnected);
            if (ts.getField(TorrentStatus.TorrentField.peersGettingFromUs) != null)
                peersGettingFromUs = (Integer)ts.getField(TorrentStatus.TorrentField.peersGettingFromUs);

            if (ts.getField(TorrentStatus.TorrentField.peersSendingToUs) != null) {
                Object peersSending = ts.getField(TorrentStatus.TorrentField.peersSendingToUs);
                // The count may arrive as an Integer or as a String. An empty string leaves the
                // previous value, and a non-numeric string makes parseInt throw
                // NumberFormatException.
                if (peersSending instanceof Integer) {
                    peersSendingToUs = (Integer) peersSending;
                } else if (((String) peersSending).length() > 0) {
                    peersSendingToUs = Integer.parseInt((String) peersSending);
                }
            }

            if (ts.getField(TorrentStatus.TorrentField.recheckProgress) != null) {
                recheckProgress = Double.parseDouble(ts.getField(TorrentStatus.TorrentField.recheckProgress).toString());
            }
            if (ts.getField(TorrentStatus.TorrentField.trackers) != null) {
                trackers = (JSONArray) ts.getField(TorrentStatus.TorrentField.trackers);
            }
            if (ts.getField(TorrentStatus.TorrentField.webseedsSendingToUs) != null) {
                webseedsSendingToUs = (Integer) ts.getField(TorrentStatus.TorrentField.webseedsSendingToUs);
            }

            if(ts.getField(TorrentStatus.TorrentField.hashString) != null) {
                hashString = (String)ts.getField(TorrentStatus.TorrentField.hashString);
            }
        }
    }

    /**
     * Writes the same keys that setFromJSONObject reads, so the result can rebuild a model through
     * the JSONObject constructor. With org.json, putting a null value drops the key, and the
     * reader's has checks then skip it, leaving that field at its default.
     */
    public JSONObject toJSON() {
        JSONObject ret = new JSONObject();
        try {
            ret.put("torrentName",       torrentName);
            ret.put("percentage",        percentage);
            ret.put("size",              size);
            ret.put("speedDown",         speedDown);
            ret.put("speedUp",           speedUp);
            ret.put("eta",               eta);
            ret.put("status",            status != null ? status.toString() : null);
            ret.put("id",                id);
            ret.put("error",             error);
            ret.put("errorMsg",          errorMsg);
            ret.put("downloadDir",       downloadDir);
            ret.put("isMagnet",          isMagnet);
            ret.put("peersSendingToUs",  peersSendingToUs);
            ret.put("recheckProgress",   recheckProgress);
            ret.put("seedRatioMode",     seedRatioMode);
            ret.put("sizeWhenDone",      sizeWhenDone);
            ret.put("trackers",          trackers);
            ret.put("uploadRatio",       uploadRatio);
            ret.put("webseedsSendingToUs", webseedsSendingToUs);
            ret.put("files",             files);
            ret.put("fileStats",         fileStats);
            ret.put("peers",             peers);
            ret.put("peersGettingFromUs", peersGettingFromUs);
            ret.put("peersConnected",    peersConnected);
            ret.put("metadataPercentComplete", metadataPercentComplete);
            ret.put("isFinished",        isFinished);
            ret.put("hashString",        hashString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    public int getId() {
        return id;
    }

    public double getPercentage() {
        return percentage;
    }

    public TorrentStatus.StatusField getStatus() {
        return status;
    }

    /**
     * Download speed for downloading, downloadWait, stopped, checking and checkWait; upload speed
     * for every other status, including a null one.
     */
    public double getSpeed() {
        return (status == TorrentStatus.StatusField.downloading ||
                status == TorrentStatus.StatusField.downloadWait ||
                status == TorrentStatus.StatusField.stopped ||
                status == TorrentStatus.StatusField.checking ||
                status == TorrentStatus.StatusField.checkWait) ?
                speedDown :
                speedUp;
    }

    public boolean isCompleted() {
        return percentage == 1.0d;
    }

    public boolean hasError() {
        return error != 0;
    }

    public int getError() {
        return error;
    }

    /**
     * Builds text only when the status has an entry in statusMapping, and returns null otherwise.
     * Error text takes precedence over progress, and the first branch that returns decides the
     * result.
     */
    public String getHumanStatus()
    {
        String s = null;
        if (statusMapping.containsKey(status)) {
            s = statusMapping.get(status);

            // For magnet links, progress is never shown: the text is either the error message or
            // the metadata notice.
            if (isMagnet) {
                if (error != 0) {
                    s = errorMsg;
                } else {
                    s = "Retrieving metadata";
                }
                return s;
            }
            else {
                switch (error) {
                    case 3:
                        // Error 3 is sorted by its message, which must be non-null here.
                        // Missing-data messages also turn error into 1000, so the next call goes
                        // through the 1000 case and hasError stays true.
                        if (errorMsg.contains("Failed to create parent directory")) {
                            s = "Failed to create directory!";
                        } else if (errorMsg.contains("Data file missing") || errorMsg.contains("DownloadManager.error.datamissing") || errorMsg.contains("Disk read error")) {
                            error = 1000;
                            s = "Files not found!";
                        } else {
                            s = "Not enough disk space!";
                        }
                        return s;
                    case 1000:
                        // 1000 marks a torrent whose files are missing
                        s = "Files not found!";
                        return s;
                    default:
                        // Error 0 falls through to the progress text below; any other code shows
                        // errorMsg as is.
                        if (error != 0) {
                            s = errorMsg;
                            return s;
                        }
                }
            }

            // This check runs only when the MainActivity flag is on, and a failure is recorded the
            // same way as missing files, with code 1000.
            if (MainActivity.INCLUDE_REV_342) {
                if (!checkFilesIntegrity()) {
                    error = 1000;
                    errorMsg = "Files not found!";
                    s = errorMsg;
                    return s;
                }
            }

            // percentage is a fraction, so 0.42 is passed as 42.0 to formatPercent and appended
            // after the status text with a space.
            if (status == TorrentStatus.StatusField.downloading ||
                status == TorrentStatus.StatusField.checking) {
                s += " " + Formatters.formatPercent(getPercentage() * 100);
            }

            if (status == TorrentStatus.StatusField.downloading) {
                // Only a downloading torrent gets a second line, holding the formatted eta.
                s += "\n" + "\u0412\u0440\u0435\u043c\u044f: " + Formatters.formatEta(eta) + " ";
            }
        }

        return s;
    }

    public boolean checkFilesIntegrity() {
        if(isMagnet)
            return true;
        return true;
    }

    public String getTorrentName() {
        return torrentName;
    }

    public Long getSize() {
        return size;
    }

    public Integer getEta() {
        return eta;
    }

    public JSONArray getTrackers() {
        return trackers;
    }

    public Integer getWebseedsSendingToUs() {
        return webseedsSendingToUs;
    }

    public JSONArray getFiles() {
        return files;
    }

    public JSONArray getPeers() {
        return peers;
    }

    public Integer getPeersConnected() {
        return peersConnected;
    }

    public String getDownloadDir() {
        return downloadDir;
    }

    public boolean isMagnet() {
        return isMagnet;
    }
}
