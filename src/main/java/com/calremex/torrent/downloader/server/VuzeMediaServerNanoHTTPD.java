/*
 * Serves files from the download folder named by the "download_dir" preference over HTTP on a
 * fixed port. serve maps the request path onto that folder and rejects any path that resolves
 * outside it. It opens the file through ExternalResourceDataSource and honours the start offset of
 * a Range header, answering 206 with Content-Range, or 416 when the offset is past the end. The
 * Response subclass records every header for logging and writes the body in 16 KiB chunks with
 * chunked transfer encoding.
 */
package com.calremex.torrent.downloader.server;

import android.util.Log;

import com.calremex.torrent.downloader.VuzeApp;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Media server implemented using NanoHTTPD
 *
 */
public class VuzeMediaServerNanoHTTPD extends NanoHTTPD {

    public static String TAG = VuzeMediaServerNanoHTTPD.class.getCanonicalName();
    /**
     * MediaServerService also reads this when it builds playback URLs, so the server and those
     * URLs always use the same port.
     */
    public static int PORT = 40296;

    public VuzeMediaServerNanoHTTPD() {
        super(PORT);
    }

    @Override
    public NanoHTTPD.Response serve(IHTTPSession session) {
        Method method = session.getMethod();
        String uri = session.getUri();
        System.out.println(method + " '" + uri + "' ");

        Map<String, String> parms = session.getParms();
        Map<String, String> headers = session.getHeaders();
        Log.d(TAG, "Request: headers: " + headers.toString() + ", params: " + parms.toString());

        VuzeMediaServerNanoHTTPD.Response response;
        // An empty or unset preference leaves no folder to serve from, so every request gets 404.
        String vuzeFolder = VuzeApp.getInstance().getSharedPreferences().getString("download_dir", "");
        if (vuzeFolder.length() == 0) {
            response = new VuzeMediaServerNanoHTTPD.Response(NanoHTTPD.Response.Status.NOT_FOUND, "text/plain", "Not found");
        } else {
            File file = new File(vuzeFolder, uri);

            // only serve files located inside the download folder
            try {
                // Appending the separator stops a sibling such as ".../Download2" from matching
                // the prefix ".../Download". It also rejects the folder itself, whose canonical
                // path has no trailing separator.
                String rootPath = new File(vuzeFolder).getCanonicalPath() + File.separator;
                if (!file.getCanonicalPath().startsWith(rootPath)) {
                    return new VuzeMediaServerNanoHTTPD.Response(NanoHTTPD.Response.Status.NOT_FOUND, "text/plain", "Not found");
                }
            } catch (IOException e) {
                return new VuzeMediaServerNanoHTTPD.Response(NanoHTTPD.Response.Status.NOT_FOUND, "text/plain", "Not found");
            }

            // If the file is missing or unreadable, the FileInputStream constructor throws, and
            // the request is answered with 404 just below.
            ExternalResourceDataSource dataSource = new ExternalResourceDataSource(file);
            InputStream fileStream = null;
            try {
                fileStream = dataSource.createInputStream();
            } catch (IOException e) {
                return new VuzeMediaServerNanoHTTPD.Response(NanoHTTPD.Response.Status.NOT_FOUND, "text/plain", "Not found");
            }

            long cbSkip = 0;
            boolean seekRequest = false;
            // NanoHTTPD stores header names in lower case, hence the lower-case key. Only the
            // start of the range is used: any end value is ignored and the rest of the file is
            // sent.
            if (headers.containsKey("range")) {
                String range = headers.get("range");
                try {
                    // Drops the six-character "bytes=" prefix. For "bytes=100-200" the remainder
                    // is "100-200", charPos is 3 and cbSkip becomes 100. For "bytes=-300" charPos
                    // is 0, so the string stays "-300" and parses as a negative number.
                    range = range.substring(6);
                    int charPos = range.indexOf('-');
                    if (charPos > 0) {
                        range = range.substring(0, charPos);
                    }
                    cbSkip = Long.parseLong(range);
                    // "bytes=-N" asks for the last N bytes
                    if (cbSkip < 0) {
                        // With a 1000-byte file, "bytes=-300" gives cbSkip 700, so the last 300
                        // bytes are sent. A suffix longer than the file clamps to 0.
                        cbSkip = Math.max(0, file.length() + cbSkip);
                    }
                    seekRequest = true;
                } catch (RuntimeException e) {
                    // a malformed range is ignored and the whole file is sent
                }
            }

            if (seekRequest && cbSkip >= file.length()) {
                IOUtils.closeQuietly(fileStream);
                response = new VuzeMediaServerNanoHTTPD.Response(NanoHTTPD.Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "Range not satisfiable");
                response.addHeader("Content-Range", "bytes */" + file.length());
                return response;
            }

            if (seekRequest && cbSkip > 0) {
                try {
                    fileStream.skip(cbSkip);
                } catch (IOException e) {
                    e.printStackTrace();
                    return new VuzeMediaServerNanoHTTPD.Response(NanoHTTPD.Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "Not found");
                }
            }

            // The content type is always video/mp4, whatever the file's extension.
            response = new VuzeMediaServerNanoHTTPD.Response(seekRequest ? NanoHTTPD.Response.Status.PARTIAL_CONTENT : NanoHTTPD.Response.Status.OK, dataSource.getContentType(), fileStream);

            if (seekRequest) {
                // With cbSkip 100 and a 1000-byte file this is "bytes 100-999/1000", and
                // Content-Length below becomes 900.
                response.addHeader("Content-Range",
                        "bytes " + cbSkip + "-" + String.valueOf(file.length() - 1) + "/" + file.length());
            }
            response.addHeader("Accept-Ranges", "bytes");
            response.addHeader("Keep-Alive", "timeout=15, max=100");
            response.addHeader("Content-Length", String.valueOf(file.length() - cbSkip));
            response.addHeader("Accept-Encoding", "identity");
            // Makes NanoHTTPD write the body through the sendAsChunked override below.
            response.setChunkedTransfer(true);

            Log.d(TAG, "Response: " + response.getHeaders());
        }

        return response;
    }

    /**
     * Opens the requested file and records its length. Each createInputStream call opens a fresh
     * stream and overwrites the stored one.
     */
    protected class ExternalResourceDataSource {

        private final File movieResource;
        private FileInputStream inputStream;
        long contentLength;

        public ExternalResourceDataSource(File resource) {
            movieResource = resource;
            Log.e(TAG, "respurcePath is: " + movieResource.getPath());
        }

        public String getContentType() {
            return "video/mp4";
        }

        public InputStream createInputStream() throws IOException {
            getInputStream();
            return inputStream;
        }

        private InputStream getInputStream() throws IOException {
            inputStream = new FileInputStream(movieResource);
            contentLength = movieResource.length();
            Log.d(TAG, "file exists: " + movieResource.exists() + " and content length is: "
                    + contentLength);
            return inputStream;
        }

    }

    public static class Response extends NanoHTTPD.Response {
        /**
         * Holds a copy of every header passed to addHeader, so getHeaders can return them for
         * logging.
         */
        private final Map<String, String> header = new HashMap<String, String>();

        public Response(IStatus status, String mimeType, InputStream data) {
            super(status, mimeType, data);
        }

        public Response(IStatus status, String mimeType, String txt) {
            super(status, mimeType, txt);
        }

        @Override
        public void addHeader(String name, String value) {
            super.addHeader(name, value);
            header.put(name, value);
        }

        /**
         * Ends the header block, then writes each read as a hex size line, the bytes and a CRLF,
         * and finishes with a zero-size chunk. A 40000-byte body goes out as chunks of hex 4000,
         * 4000 and 1c40 (16384, 16384 and 7232 bytes). The loop stops when read returns 0 or -1.
         */
        protected void sendAsChunked(OutputStream outputStream, PrintWriter pw) throws IOException {
            pw.print("Transfer-Encoding: chunked\r\n");
            pw.print("\r\n");
            pw.flush();
            int BUFFER_SIZE = 16 * 1024;
            byte[] CRLF = "\r\n".getBytes();
            byte[] buff = new byte[BUFFER_SIZE];
            int read;
            while ((read = getData().read(buff)) > 0) {
                outputStream.write(String.format("%x\r\n", read).getBytes());
                outputStream.write(buff, 0, read);
                outputStream.write(CRLF);
            }
            outputStream.write(String.format("0\r\n\r\n").getBytes());
        }

        public Map<String, String> getHeaders() {
            return header;
        }
    }
}
