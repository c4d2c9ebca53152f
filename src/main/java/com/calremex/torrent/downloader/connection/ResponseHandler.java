/*
 * Callback pair for reporting an ApiResponse as a success or an error.
 */
package com.calremex.torrent.downloader.connection;

public interface ResponseHandler {
    public void onSuccess(ApiResponse apiResponse);
    public void onError(ApiResponse apiResponse);
}
