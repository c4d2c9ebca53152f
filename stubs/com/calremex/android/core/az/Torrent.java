// Part of the torrent engine stand-in (see VuzeManager): one torrent of the engine's table, built from a
// .torrent file (bencoded), a magnet link or an info hash. Moves no data: completion is what exists on disk,
// and the download rate is how fast that grows between two readings; nothing is uploaded (upload rate 0).
package com.calremex.android.core.az;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds one torrent record from a magnet link, a bare 40-hex or 32-base32 hash, a .torrent
 * fetched over http(s), or a local .torrent file. fromMetainfo takes the SHA-1 of the exact bytes
 * of the top-level info value, whose span Decoder records while parsing, and lists one path per
 * file under the torrent's name. VuzeManager's Core sets id, folder, running flag and date, then
 * passes torrent-add and torrent-set arguments to set. toJson rebuilds every field from the file
 * sizes on disk each time it is called, and each call also takes a rate reading, so two
 * torrent-get requests close together both change rateDownload.
 */
class Torrent {

    int id;
    String hash, name, downloadDir;
    boolean magnet, running;
    long addedDate;
    String[] paths = new String[0];
    long[] lengths = new long[0];
    boolean[] wanted = new boolean[0];
    final List<Object[]> trackers = new ArrayList<Object[]>(); // {tier, announce}
    final JSONObject limits = new JSONObject();
    /** The previous reading: completed bytes of the wanted files (-1 before the first) and when (ns). */
    long lastDone = -1, lastAt;
    /** Bytes per second between the last two readings. */
    double rate;

    Torrent() {
        try {
            limits.put("downloadLimit", 100).put("downloadLimited", false).put("uploadLimit", 100).put("uploadLimited", false);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A magnet link, a 40-hex hash, an http(s) URL of a .torrent or a local .torrent path. */
    static Torrent from(String s) throws IOException {
        s = s.trim();
        if (s.regionMatches(true, 0, "magnet:", 0, 7))
            return fromMagnet(s);
        if (s.matches("[0-9a-fA-F]{40}|[A-Za-z2-7]{32}"))
            return fromMagnet("magnet:?xt=urn:btih:" + s);
        if (s.matches("(?i)https?://.*")) {
            HttpURLConnection c = (HttpURLConnection) new URL(s).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("http error " + c.getResponseCode() + ": " + c.getResponseMessage());
            try (InputStream in = c.getInputStream()) {
                return fromMetainfo(in.readAllBytes());
            }
        }
        File f = s.startsWith("file:") ? new File(URI.create(s)) : new File(s);
        if (!f.isFile())
            throw new IOException("file not found: " + s);
        return fromMetainfo(Files.readAllBytes(f.toPath()));
    }

    static Torrent fromMagnet(String uri) throws IOException {
        Torrent t = new Torrent();
        String dn = null;
        for (String kv : uri.substring(uri.indexOf('?') + 1).split("&")) {
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8");
            if (k.equals("xt") && v.regionMatches(true, 0, "urn:btih:", 0, 9))
                t.hash = hexHash(v.substring(9));
            else if (k.equals("dn"))
                dn = v;
            else if (k.startsWith("tr") && v.length() > 0)
                t.trackers.add(new Object[] { t.trackers.size(), v });
        }
        if (t.hash == null)
            throw new IOException("invalid magnet link");
        t.magnet = true;
        t.name = "Magnet " + (dn != null && dn.length() > 0 ? dn : t.hash);
        return t;
    }

    /** 40 hex digits or 32 base32 characters, as lower-case hex. */
    private static String hexHash(String h) throws IOException {
        if (h.matches("[0-9a-fA-F]{40}"))
            return h.toLowerCase();
        if (!h.matches("[A-Za-z2-7]{32}"))
            throw new IOException("invalid magnet link");
        byte[] out = new byte[20];
        int buf = 0, bits = 0, o = 0;
        for (char ch : h.toUpperCase().toCharArray()) {
            buf = (buf << 5) | (ch >= 'A' ? ch - 'A' : ch - '2' + 26);
            if ((bits += 5) >= 8)
                out[o++] = (byte) (buf >> (bits -= 8));
        }
        return hex(out);
    }

    static Torrent fromMetainfo(byte[] data) {
        try {
            Decoder d = new Decoder(data);
            Map<?, ?> top = (Map<?, ?>) d.next(0);
            Map<?, ?> info = (Map<?, ?>) top.get("info");
            Torrent t = new Torrent();
            t.hash = hex(MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(data, d.infoStart, d.infoEnd)));
            t.name = str(info.get("name"));
            List<?> files = (List<?>) info.get("files");
            int n = files == null ? 1 : files.size();
            t.paths = new String[n];
            t.lengths = new long[n];
            t.wanted = new boolean[n];
            Arrays.fill(t.wanted, true);
            for (int i = 0; i < n; i++) {
                Map<?, ?> f = files == null ? info : (Map<?, ?>) files.get(i);
                StringBuilder p = new StringBuilder(t.name);
                if (files != null)
                    for (Object part : (List<?>) f.get("path"))
                        if (!str(part).matches("\\.*"))
                            p.append('/').append(str(part));
                t.paths[i] = p.toString();
                t.lengths[i] = (Long) f.get("length");
            }
            List<?> tiers = (List<?>) top.get("announce-list");
            for (int i = 0; tiers != null && i < tiers.size(); i++)
                for (Object u : (List<?>) tiers.get(i))
                    t.trackers.add(new Object[] { i, str(u) });
            if (t.trackers.isEmpty() && top.get("announce") != null)
                t.trackers.add(new Object[] { 0, str(top.get("announce")) });
            return t;
        } catch (Exception e) {
            throw new IllegalArgumentException("invalid or corrupt torrent file");
        }
    }

    private static String str(Object bytes) {
        return new String((byte[]) bytes, StandardCharsets.UTF_8);
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b)
            s.append(String.format("%02x", x));
        return s.toString();
    }

    /** The torrent-add reply entry. */
    JSONObject brief() throws JSONException {
        return new JSONObject().put("id", id).put("name", name).put("hashString", hash);
    }

    /** Every torrent-get field this engine knows, computed now from the files on disk; a new rate reading. */
    JSONObject toJson() throws JSONException {
        JSONArray files = new JSONArray(), stats = new JSONArray(), tr = new JSONArray();
        long total = 0, whenDone = 0, left = 0;
        for (int i = 0; i < paths.length; i++) {
            File f = new File(downloadDir, paths[i]);
            long have = Math.min(f.isFile() ? f.length() : 0, lengths[i]);
            files.put(new JSONObject().put("name", paths[i]).put("length", lengths[i]).put("bytesCompleted", have));
            stats.put(new JSONObject().put("bytesCompleted", have).put("wanted", wanted[i]).put("priority", 0));
            total += lengths[i];
            if (wanted[i]) {
                whenDone += lengths[i];
                left += lengths[i] - have;
            }
        }
        for (int i = 0; i < trackers.size(); i++)
            tr.put(new JSONObject().put("id", i).put("tier", trackers.get(i)[0]).put("announce", trackers.get(i)[1]));
        boolean done = !magnet && left == 0;
        long now = System.nanoTime();
        rate = running && lastDone >= 0 && whenDone - left > lastDone && now > lastAt ? (whenDone - left - lastDone) * 1e9 / (now - lastAt) : 0;
        lastDone = whenDone - left;
        lastAt = now;
        // Only stopped (0), downloading (4) and seeding (6) are ever reported, and error is always
        // 0, whereas a Transmission engine also reports its check and queue states.
        JSONObject o = new JSONObject().put("id", id).put("name", name).put("hashString", hash)
                .put("status", running ? (done ? 6 : 4) : 0)
                .put("percentDone", magnet ? 0 : whenDone == 0 ? 1 : (double) (whenDone - left) / whenDone)
                .put("totalSize", total).put("sizeWhenDone", whenDone).put("leftUntilDone", left)
                .put("rateDownload", rate).put("rateUpload", 0).put("eta", done ? -1 : rate > 0 ? (long) Math.ceil(left / rate) : running ? -2 : -1)
                .put("error", 0).put("errorString", "").put("downloadDir", downloadDir)
                .put("files", files).put("fileStats", stats).put("peers", new JSONArray())
                .put("isFinished", done && !running).put("metadataPercentComplete", magnet ? 0 : 1)
                .put("peersConnected", 0).put("peersGettingFromUs", 0).put("peersSendingToUs", 0)
                .put("webseedsSendingToUs", 0).put("recheckProgress", 0).put("seedRatioMode", 0)
                .put("uploadRatio", 0).put("trackers", tr).put("addedDate", addedDate);
        for (Iterator<String> it = limits.keys(); it.hasNext(); ) {
            String k = it.next();
            o.put(k, limits.get(k));
        }
        return o;
    }

    /** torrent-set (and torrent-add) arguments: files-wanted, files-unwanted, location, limits. */
    void set(JSONObject a) throws JSONException {
        mark(a.optJSONArray("files-wanted"), true);
        mark(a.optJSONArray("files-unwanted"), false);
        if (a.has("location"))
            downloadDir = a.getString("location");
        for (Iterator<String> it = limits.keys(); it.hasNext(); ) {
            String k = it.next();
            if (a.has(k))
                limits.put(k, a.get(k));
        }
    }

    private void mark(JSONArray idx, boolean w) {
        for (int i = 0; idx != null && i < idx.length(); i++) {
            int k = idx.optInt(i, -1);
            if (k >= 0 && k < wanted.length)
                wanted[k] = w;
        }
    }

    /** Deletes the torrent's files and the folders they leave empty inside the download folder. */
    void deleteData() {
        File root = new File(downloadDir);
        for (String p : paths) {
            File f = new File(root, p);
            f.delete();
            for (File d = f.getParentFile(); d != null && !d.equals(root) && d.delete(); d = d.getParentFile())
                ;
        }
    }

    /** Bencode reader; notes where the top-level "info" value lies (its SHA-1 is the info hash). */
    private static class Decoder {
        final byte[] b;
        int p, infoStart = -1, infoEnd = -1;

        Decoder(byte[] b) {
            this.b = b;
        }

        Object next(int depth) {
            byte c = b[p];
            if (c == 'i') {
                int e = p;
                while (b[e] != 'e')
                    e++;
                long v = Long.parseLong(new String(b, p + 1, e - p - 1, StandardCharsets.US_ASCII));
                p = e + 1;
                return v;
            }
            if (c == 'l' || c == 'd') {
                p++;
                List<Object> l = new ArrayList<Object>();
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                while (b[p] != 'e') {
                    if (c == 'l') {
                        l.add(next(depth + 1));
                        continue;
                    }
                    String k = str(next(depth + 1));
                    int s = p;
                    m.put(k, next(depth + 1));
                    if (depth == 0 && k.equals("info")) {
                        infoStart = s;
                        infoEnd = p;
                    }
                }
                p++;
                return c == 'l' ? l : m;
            }
            int colon = p;
            while (b[colon] != ':')
                colon++;
            int n = Integer.parseInt(new String(b, p, colon - p, StandardCharsets.US_ASCII));
            if (n < 0 || colon + 1 + n > b.length)
                throw new IllegalArgumentException();
            p = colon + 1 + n;
            return Arrays.copyOfRange(b, colon + 1, p);
        }
    }
}
