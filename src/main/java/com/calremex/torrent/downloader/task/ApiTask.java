/*
 * run calls call on the current thread and passes the response to onSuccess or onError, according
 * to isSuccess. The handler comes from onResponse; if none was set before run, the response is
 * dropped.
 */
package com.calremex.torrent.downloader.task;

import com.calremex.torrent.downloader.connection.ApiResponse;
import com.calremex.torrent.downloader.connection.ResponseHandler;

/**
 * One call to the web service, run (and repeated) by an executor; the answer goes to the handler.
 */
public abstract class ApiTask implements Runnable {
    private ResponseHandler handler;

    public void onResponse(ResponseHandler handler) {
        this.handler = handler;
    }

    protected abstract ApiResponse call();

    @Override
    public void run() {
        ApiResponse response = call();
        if (handler == null) return;
        if (response.isSuccess()) handler.onSuccess(response);
        else handler.onError(response);
    }
}
