/*
 * Holds the result of one API call: the HTTP status, the parsed JSON body, and a status string
 * that is always one of the two constants once it has been set.
 */
package com.calremex.torrent.downloader.connection;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {

    public int httpStatus;
    public String status;
    public JSONObject data;

    public void setResponse(JSONObject response) {
        data = response;
        try {
            // Any "Status" value other than "Success" becomes "Error". If the key is missing, the
            // exception is printed and status keeps its earlier value.
            status = response.getString("Status").equals(STATUS_SUCCESS)?new String(STATUS_SUCCESS):new String(STATUS_ERROR);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static String STATUS_SUCCESS = "Success";
    public static String STATUS_ERROR = "Error";

    public boolean isSuccess() {
        // A null status, meaning nothing was ever set, counts as not successful.
        return status != null && status.equals(STATUS_SUCCESS);
    }

    public void setSuccess(boolean b) {
        status = new String(STATUS_ERROR);
        if (b) {
            status = new String(STATUS_SUCCESS);
        }
    }
}
