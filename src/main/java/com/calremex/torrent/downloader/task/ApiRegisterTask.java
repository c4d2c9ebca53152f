/*
 * Sends the given registration id to the web service's push-notification registration through
 * Connection; ApiTask.run passes the answer on.
 */
package com.calremex.torrent.downloader.task;

import com.calremex.torrent.downloader.connection.ApiResponse;
import com.calremex.torrent.downloader.connection.Connection;

public class ApiRegisterTask extends ApiTask {
    private final String regId;

    public ApiRegisterTask(String regId) {
        this.regId = regId;
    }

    @Override
    protected ApiResponse call() {
        return Connection.registerPushNotification(regId);
    }
}
