// Stands in for the torrent engine (not rebuilt): a core that answers Transmission JSON-RPC on loopback
// (http://127.0.0.1:<port>/transmission/rpc) from an in-memory torrent table; it moves no data between peers.
// Download speeds follow the bytes that arrive on disk (see Torrent); upload speeds stay 0, as it sends nothing.
package com.calremex.android.core.az;

import ca.benow.transmission.TransmissionClient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates one Core per VuzeManager and waits on a daemon thread until the loopback RPC server has
 * answered its own session-get. The static current field lets getRpcUrl and shutdownCore reach the
 * newest core. exchange answers any request that lacks the session id with a 409 carrying that id,
 * and handle runs all other requests under the core's lock, so the torrent table and the session
 * settings change one request at a time. A start that finds the preset file renames it to
 * .applied, and later starts read the folder from that copy.
 */
public class VuzeManager {

    /** Port the RPC server binds on 127.0.0.1; 0 takes any free port. */
    public static int rpcPort = 0;
    private static final String PRESET_KEY = "Default\\ save\\ path=string:";
    private static volatile boolean shuttingDown;
    private static volatile Core current;

    private final Core core;

    public VuzeManager(File configDir) {
        shuttingDown = false;
        core = new Core(configDir);
        current = core;
        // Started from a daemon thread so the server's threads do not keep the JVM alive.
        Thread t = new Thread(core::start, "core-start");
        t.setDaemon(true);
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public Core getCore() {
        return core;
    }

    public static boolean isShuttingDown() {
        return shuttingDown;
    }

    /** The RPC URL of the running core, null while none runs. */
    public static String getRpcUrl() {
        Core c = current;
        return c != null && c.isStarted() ? c.url : null;
    }

    /** Stops the running core's RPC server; its torrents are dropped. */
    public static void shutdownCore() {
        shuttingDown = true;
        Core c = current;
        if (c != null)
            c.stop();
    }

    public static class Core {
        private static final String HEADER = TransmissionClient.SESSION_HEADER;
        private final File configDir;
        private final String sessionId = Long.toHexString(new SecureRandom().nextLong());
        private final Map<Integer, Torrent> torrents = new LinkedHashMap<Integer, Torrent>();
        private final JSONObject session = new JSONObject();
        private int nextId = 1;
        private HttpServer server;
        private volatile boolean started;
        String url;

        Core(File configDir) {
            this.configDir = configDir;
        }

        public boolean isStarted() {
            return started;
        }

        void start() {
            try {
                session.put("download-dir", readPreset()).put("peer-port", 51413)
                        .put("speed-limit-down", 100).put("speed-limit-down-enabled", false)
                        .put("speed-limit-up", 100).put("speed-limit-up-enabled", false)
                        .put("rpc-version", 15).put("rpc-version-minimum", 1).put("version", "stand-in")
                        .put("config-dir", configDir.getAbsolutePath());
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), rpcPort), 0);
                server.createContext("/transmission/rpc", this::exchange);
                server.start();
                url = "http://127.0.0.1:" + server.getAddress().getPort() + "/transmission/rpc";
                new TransmissionClient(new URL(url)).getSession();
                started = true;
            } catch (Exception e) {
                e.printStackTrace();
                stop();
            }
        }

        /** Stops the server outside the lock: it waits for requests in flight, which take the lock. */
        void stop() {
            HttpServer s;
            synchronized (this) {
                started = false;
                s = server;
                server = null;
                torrents.clear();
            }
            if (s != null)
                s.stop(0);
        }

        /** The preset CoreService writes gives the default download folder; the preset is then marked applied. */
        private String readPreset() throws IOException {
            File preset = new File(configDir, "custom/mypresets.config"), applied = new File(preset.getPath() + ".applied");
            File src = preset.isFile() ? preset : applied.isFile() ? applied : null;
            String dir = new File(configDir, "downloads").getAbsolutePath();
            if (src != null) {
                for (String line : Files.readAllLines(src.toPath(), StandardCharsets.UTF_8))
                    if (line.startsWith(PRESET_KEY))
                        dir = line.substring(PRESET_KEY.length()).trim();
                if (src == preset) {
                    applied.delete();
                    preset.renameTo(applied);
                }
            }
            return dir;
        }

        private void exchange(HttpExchange ex) throws IOException {
            try {
                byte[] out;
                int code = 200;
                if (sessionId.equals(ex.getRequestHeaders().getFirst(HEADER))) {
                    out = handle(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                    ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                } else {
                    code = 409;
                    out = "409: Conflict".getBytes(StandardCharsets.UTF_8);
                    ex.getResponseHeaders().set(HEADER, sessionId);
                }
                ex.sendResponseHeaders(code, out.length);
                ex.getResponseBody().write(out);
            } finally {
                ex.close();
            }
        }

        /** One JSON-RPC request to its reply: {"result": "success" or the error, "arguments", "tag"}. */
        synchronized String handle(String body) {
            JSONObject reply = new JSONObject();
            try {
                JSONObject req = new JSONObject(body);
                reply.putOpt("tag", req.opt("tag"));
                JSONObject a = req.optJSONObject("arguments");
                if (a == null)
                    a = new JSONObject();
                reply.put("arguments", call(req.optString("method"), a)).put("result", "success");
            } catch (Exception e) {
                reply.remove("arguments");
                try {
                    reply.put("result", e.getMessage() != null ? e.getMessage() : e.toString());
                } catch (JSONException ignored) {
                }
            }
            return reply.toString();
        }

        private JSONObject call(String method, JSONObject a) throws Exception {
            JSONObject res = new JSONObject();
            switch (method) {
            case "torrent-add": {
                String meta = a.optString("metainfo", null), fn = a.optString("filename", null);
                if (meta == null && fn == null)
                    throw new IllegalArgumentException("no filename or metainfo specified");
                Torrent t = meta != null ? Torrent.fromMetainfo(Base64.getMimeDecoder().decode(meta)) : Torrent.from(fn);
                for (Torrent o : torrents.values())
                    if (o.hash.equals(t.hash))
                        return res.put("torrent-duplicate", o.brief());
                t.id = nextId++;
                t.downloadDir = a.optString("download-dir", session.getString("download-dir"));
                t.running = !a.optBoolean("paused");
                t.addedDate = System.currentTimeMillis() / 1000;
                t.set(a);
                torrents.put(t.id, t);
                return res.put("torrent-added", t.brief());
            }
            case "torrent-get": {
                JSONArray fields = a.optJSONArray("fields"), list = new JSONArray();
                if (fields == null)
                    throw new IllegalArgumentException("no fields specified");
                for (Torrent t : select(a)) {
                    JSONObject all = t.toJson(), o = new JSONObject();
                    for (int i = 0; i < fields.length(); i++)
                        o.putOpt(fields.getString(i), all.opt(fields.getString(i)));
                    list.put(o);
                }
                return res.put("torrents", list);
            }
            case "torrent-start":
            // In Transmission, torrent-start-now starts a torrent ahead of the queue; this engine
            // has no queue, so it acts exactly like torrent-start.
            case "torrent-start-now":
            case "torrent-stop":
                for (Torrent t : select(a))
                    t.running = !method.equals("torrent-stop");
                return res;
            case "torrent-remove":
                for (Torrent t : select(a)) {
                    torrents.remove(t.id);
                    if (a.optBoolean("delete-local-data"))
                        t.deleteData();
                }
                return res;
            case "torrent-set":
                for (Torrent t : select(a))
                    t.set(a);
                return res;
            case "session-get":
                return new JSONObject(session.toString());
            case "session-set":
                for (Iterator<String> it = a.keys(); it.hasNext(); ) {
                    String k = it.next();
                    Object old = session.opt(k), v = a.get(k);
                    if (old == null || k.startsWith("rpc-") || k.equals("version") || k.equals("config-dir"))
                        continue;
                    session.put(k, old instanceof Boolean ? Boolean.valueOf(v.toString())
                            : old instanceof Integer ? (Object) (int) Double.parseDouble(v.toString().trim()) : v.toString());
                }
                return res;
            case "session-stats": {
                int active = 0;
                double speed = 0;
                for (Torrent t : torrents.values())
                    if (t.running) {
                        active++;
                        speed += t.rate;
                    }
                // Transmission's session-stats also holds cumulative and current-session totals;
                // this reply has only these five values, and downloadSpeed sums the rates left by
                // the last torrent-get readings.
                return res.put("downloadSpeed", speed).put("uploadSpeed", 0).put("torrentCount", torrents.size())
                        .put("activeTorrentCount", active).put("pausedTorrentCount", torrents.size() - active);
            }
            default:
                throw new IllegalArgumentException("method name not recognized");
            }
        }

        /** The torrents named by "ids" (ids or hashes; one or a list); all when absent. */
        private List<Torrent> select(JSONObject a) throws JSONException {
            Object ids = a.opt("ids");
            // Transmission answers "recently-active" with only recently changed torrents plus a
            // "removed" list; here it selects every torrent, and torrent-get never sends
            // "removed".
            if (ids == null || "recently-active".equals(ids))
                return new ArrayList<Torrent>(torrents.values());
            JSONArray arr = ids instanceof JSONArray ? (JSONArray) ids : new JSONArray().put(ids);
            List<Torrent> l = new ArrayList<Torrent>();
            for (Torrent t : torrents.values())
                for (int i = 0; i < arr.length(); i++) {
                    Object o = arr.get(i);
                    if (o instanceof Number ? ((Number) o).intValue() == t.id : t.hash.equalsIgnoreCase(o.toString())) {
                        l.add(t);
                        break;
                    }
                }
            return l;
        }
    }
}
