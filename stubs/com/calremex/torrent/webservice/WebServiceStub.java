// Stands in for the app's web service (device registration API and featured feed): a loopback
// HTTP server that keeps registered device tokens and serves the feed from stubs/featured-feed.json.
package com.calremex.torrent.webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class WebServiceStub {
    public static final String API_PATH = "/admin/android/api.php", FEED_PATH = "/featured";
    public static File feedFile = new File("stubs/featured-feed.json");
    private static final Map<String, Map<String, String>> devices = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, String>>());
    private static volatile int requests;
    private static HttpServer server;
    private static String base;

    public static synchronized String start(int port) throws IOException {
        if (server != null) return base;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(API_PATH, WebServiceStub::api);
        server.createContext(FEED_PATH, WebServiceStub::feed);
        server.start();
        return base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
        base = null;
    }

    public static String apiUrl() { return base + API_PATH; }
    public static String feedUrl() { return base + FEED_PATH; }
    public static Map<String, Map<String, String>> devices() { return devices; }
    public static int requests() { return requests; }

    private static void api(HttpExchange ex) throws IOException {
        requests++;
        Map<String, String> p = new HashMap<String, String>();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) for (String pair : q.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        String verb = p.get("Verb"), token = p.get("DeviceToken");
        boolean ok = false;
        if (token != null && !token.isEmpty()) {
            if ("RegisterDevice".equals(verb)) { devices.put(token, p); ok = true; }
            else if ("unregisterDevice".equals(verb)) ok = devices.remove(token) != null;
        }
        reply(ex, 200, "{\"Status\":\"" + (ok ? "Success" : "Error") + "\"}");
    }

    private static void feed(HttpExchange ex) throws IOException {
        requests++;
        if (feedFile.isFile()) reply(ex, 200, new String(Files.readAllBytes(feedFile.toPath()), StandardCharsets.UTF_8));
        else reply(ex, 404, "{\"Status\":\"Error\"}");
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }
}
