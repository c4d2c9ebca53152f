/*
 * Asks the web service, through Connection, to unregister the given push-notification id;
 * ApiTask.run routes the answer to the handler.
 */
package com.calremex.torrent.downloader.task;

import com.calremex.torrent.downloader.connection.ApiResponse;
import com.calremex.torrent.downloader.connection.Connection;

public class ApiUnregisterTask extends ApiTask {
    private final String regId;

    public ApiUnregisterTask(String regId) {
        this.regId = regId;
    }

    @Override
    protected ApiResponse call() {
        return Connection.unregisterPushNotification(regId);
    }
}
