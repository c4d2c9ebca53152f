/*
 * Sends GET requests to one fixed API endpoint and turns each JSON reply into an ApiResponse. The
 * request name is added as the "Verb" query parameter next to the caller's parameters, and the
 * body is read as UTF-8 and parsed into JSON. Failures are printed, not thrown, so callers always
 * get an ApiResponse back and must check isSuccess and httpStatus.
 */
package com.calremex.torrent.downloader.connection;

import com.calremex.torrent.downloader.VuzeApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Connection {

    private static String DEBUG_TAG = "Connection";

    /**
     * Base endpoint; getUrlFromVerb appends the query string to it.
     */
    public static String API_URL = "https://www.service-host.example/admin/android/api.php";


    public static ApiResponse registerPushNotification(String token) {
        HashMap<String,String> params = new HashMap<String,String>();
        params.put("DeviceToken", token);
        params.put("AppVersion", VuzeApp.getInstance().getAppVersion());
        params.put("DeviceUId", VuzeApp.getInstance().getDeviceId_2());
        params.put("DeviceName", VuzeApp.getInstance().getDeviceName());
        params.put("DeviceModel", VuzeApp.getInstance().getDeviceModel());
        params.put("DeviceVersion", VuzeApp.getInstance().getDeviceVersion());
        // Sends the push token with the app version and device details taken from the VuzeApp
        // singleton.
        return executeRequest("RegisterDevice", params);
    }

    public static ApiResponse unregisterPushNotification(String token) {
        HashMap<String,String> params = new HashMap<String,String>();
        params.put("DeviceToken", token);
        return executeRequest("unregisterDevice", params);
    }

    /**
     * Blocking network call with a 15 s connect timeout and a 10 s read timeout, so it must not
     * run on the main thread.
     */
    public static ApiResponse executeRequest(String verb, HashMap<String, String> params) {
        ApiResponse apiResponse = new ApiResponse();
        InputStream is = null;
        try {
            URL url = new URL(getUrlFromVerb(verb, params));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Starts the query
            conn.connect();
            int responseCode = conn.getResponseCode();
            // The status is set to Error before the body is read, so any exception thrown after
            // this point leaves the response marked as failed, with httpStatus already filled in.
            apiResponse.setSuccess(false);
            apiResponse.httpStatus = responseCode;
            is = conn.getInputStream();

            StringWriter writer = new StringWriter();
            BufferedReader  rd   = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
            char[]          buff = new char[2048];
            int             len;
            while ( (len=rd.read(buff)) > 0 )  writer.append( new String(buff), 0, len );
            String contentAsString = writer.toString();

            // A body that is not a JSON object throws JSONException, and the response stays Error.
            JSONObject responseJSON = new JSONObject(contentAsString);
            apiResponse.setResponse(responseJSON);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Returned even after an exception; a connect failure leaves httpStatus at 0 and status as
        // Error.
        return apiResponse;
    }

    public static String getUrlFromVerb(String verb, HashMap<String,String> params) {
        if (params == null)  {
            params = new HashMap<String, String>();
        }
        // Writes "Verb" into the caller's own map, so a reused map carries the last verb.
        params.put("Verb", verb);
        StringBuilder result = new StringBuilder(API_URL);
        result.append('?');
        result.append(buildQuery(params));
        return result.toString();
    }

    /**
     * Keys are added as they are, values are URL-encoded as UTF-8, null values are skipped, and
     * every pair ends in "&". The pair order follows HashMap iteration, so it is unspecified.
     * Example: {DeviceToken="a b", Verb="x"} gives "DeviceToken=a+b&Verb=x&" (or the reverse
     * order).
     */
    public static String buildQuery(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        for (String key : params.keySet()) {
            if (params.get(key) != null) {
                try {
                    query.append(key+"=").append(URLEncoder.encode(params.get(key), "UTF-8")).append("&");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return query.toString();
    }

}
