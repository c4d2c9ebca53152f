/*
 * Reuses the cast library's controller screen, except that setImage ignores every bitmap passed to
 * it.
 */
package com.calremex.torrent.downloader.activity;

import android.graphics.Bitmap;

import com.google.sample.castcompanionlibrary.cast.player.VideoCastControllerActivity;

public class VideoCastPlayerActivity extends VideoCastControllerActivity {
    @Override
    public void setImage(Bitmap bitmap) {
    }
}
