// Stands in for the Transmission RPC client library (not served): speaks Transmission JSON-RPC over HTTP
// (POST {"method","arguments","tag"}, session-id handshake on 409) to the engine's RPC URL.
package ca.benow.transmission;

import ca.benow.transmission.model.AddedTorrentInfo;
import ca.benow.transmission.model.TorrentStatus;
import ca.benow.transmission.model.TorrentStatus.TorrentField;
import ca.benow.transmission.model.TransmissionSession;
import ca.benow.transmission.model.TransmissionSession.SessionField;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends every request through call, which is synchronized, posts one JSON-RPC body and tries again
 * once after a 409 that carries a session id; it keeps that id for later requests. The public
 * methods only build the arguments with args and putIds, then read fields from the reply's
 * arguments. getTorrents first asks getRpcVersion, which makes one session-get and caches a
 * nonzero answer, so that TorrentStatus can read status codes in that version's scheme.
 */
public class TransmissionClient {

    public static final String SESSION_HEADER = "X-Transmission-Session-Id";

    private final URL url;
    private String sessionId;
    private int tag;
    private int rpcVersion;

    public TransmissionClient(URL url) {
        this.url = url;
    }

    /** The engine's rpc-version (asked once, then kept); 0 while the engine cannot be reached. */
    public int getRpcVersion() {
        if (rpcVersion == 0) {
            try {
                Object v = getSession().get(SessionField.rpcVersion);
                rpcVersion = v instanceof Number ? ((Number) v).intValue() : 0;
            } catch (IOException e) {
                return 0;
            }
        }
        return rpcVersion;
    }

    /** Adds a torrent by http(s) URL, magnet link, 40-hex info hash or local .torrent path. */
    public AddedTorrentInfo addTorrent(String filename, boolean paused) throws IOException {
        return add("filename", filename, paused);
    }

    /** Adds a torrent from the bytes of a .torrent file. */
    public AddedTorrentInfo addTorrent(byte[] metainfo, boolean paused) throws IOException {
        return add("metainfo", Base64.getEncoder().encodeToString(metainfo), paused);
    }

    private AddedTorrentInfo add(String key, String value, boolean paused) throws IOException {
        JSONObject r = call("torrent-add", args(key, value, "paused", paused));
        JSONObject t = r.optJSONObject("torrent-added");
        return t != null ? new AddedTorrentInfo(t, false) : new AddedTorrentInfo(r.optJSONObject("torrent-duplicate"), true);
    }

    /** No fields means all of TorrentField. */
    public List<TorrentStatus> getAllTorrents(TorrentField... fields) throws IOException {
        return getTorrents(null, fields);
    }

    /** ids null means all torrents; no fields means all of TorrentField. */
    public List<TorrentStatus> getTorrents(int[] ids, TorrentField... fields) throws IOException {
        JSONArray names = new JSONArray();
        for (TorrentField f : fields.length > 0 ? fields : TorrentField.values())
            names.put(f.name());
        JSONObject a = args("fields", names);
        putIds(a, ids);
        JSONArray arr = call("torrent-get", a).optJSONArray("torrents");
        int v = getRpcVersion();
        List<TorrentStatus> ret = new ArrayList<TorrentStatus>();
        for (int i = 0; arr != null && i < arr.length(); i++)
            ret.add(new TorrentStatus(arr.optJSONObject(i), v));
        return ret;
    }

    /** No ids means all torrents. */
    public void startTorrents(int... ids) throws IOException {
        call("torrent-start", putIds(new JSONObject(), ids));
    }

    /** No ids means all torrents. */
    public void stopTorrents(int... ids) throws IOException {
        call("torrent-stop", putIds(new JSONObject(), ids));
    }

    /** No ids means all torrents; deleteLocalData also deletes their files. */
    public void removeTorrents(int[] ids, boolean deleteLocalData) throws IOException {
        call("torrent-remove", putIds(args("delete-local-data", deleteLocalData), ids));
    }

    public void setTorrents(SetTorrentParameters p) throws IOException {
        try {
            call("torrent-set", p.toArguments());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public TransmissionSession getSession() throws IOException {
        return new TransmissionSession(call("session-get", null));
    }

    public void setSession(Map<SessionField, Object> values) throws IOException {
        JSONObject a = new JSONObject();
        for (Map.Entry<SessionField, Object> e : values.entrySet())
            put(a, e.getKey().key, e.getValue());
        call("session-set", a);
    }

    /** session-stats arguments: downloadSpeed, uploadSpeed (bytes/s), activeTorrentCount, pausedTorrentCount, torrentCount. */
    public JSONObject getSessionStats() throws IOException {
        return call("session-stats", null);
    }

    private static JSONObject putIds(JSONObject a, int[] ids) {
        if (ids != null && ids.length > 0) {
            JSONArray arr = new JSONArray();
            for (int id : ids)
                arr.put(id);
            put(a, "ids", arr);
        }
        return a;
    }

    private static JSONObject args(Object... kv) {
        JSONObject a = new JSONObject();
        for (int i = 0; i < kv.length; i += 2)
            put(a, (String) kv[i], kv[i + 1]);
        return a;
    }

    private static void put(JSONObject a, String k, Object v) {
        try {
            a.put(k, v);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** One request; returns the reply's arguments, throws IOException unless the result is "success". */
    private synchronized JSONObject call(String method, JSONObject arguments) throws IOException {
        byte[] body = args("method", method, "arguments", arguments != null ? arguments : new JSONObject(),
                "tag", ++tag).toString().getBytes("UTF-8");
        for (int attempt = 0; ; attempt++) {
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            try {
                c.setConnectTimeout(10000);
                c.setReadTimeout(60000);
                c.setDoOutput(true);
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                if (sessionId != null)
                    c.setRequestProperty(SESSION_HEADER, sessionId);
                OutputStream out = c.getOutputStream();
                out.write(body);
                out.close();
                int code = c.getResponseCode();
                if (code == HttpURLConnection.HTTP_CONFLICT && attempt == 0 && c.getHeaderField(SESSION_HEADER) != null) {
                    sessionId = c.getHeaderField(SESSION_HEADER);
                    continue;
                }
                if (code != HttpURLConnection.HTTP_OK)
                    throw new IOException(method + ": HTTP " + code);
                JSONObject reply = new JSONObject(read(c.getInputStream()));
                if (!"success".equals(reply.optString("result")))
                    throw new IOException(reply.optString("result"));
                JSONObject a = reply.optJSONObject("arguments");
                return a != null ? a : new JSONObject();
            } catch (JSONException e) {
                throw new IOException(method + ": " + e.getMessage());
            } finally {
                c.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            b.write(buf, 0, n);
        in.close();
        return b.toString("UTF-8");
    }
}
