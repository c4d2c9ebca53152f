// Stands in for the cast companion library's VideoCastControllerActivity: the screen shown while a media
// item plays on the cast device; shows the item's title, subtitle, address and device.
package com.google.sample.castcompanionlibrary.cast.player;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;

/**
 * Unlike the library's activity, this stub has no playback controls or seek bar: it shows only an
 * image and the item's title, subtitle, content id and device name.
 */
public class VideoCastControllerActivity extends Activity {
    private ImageView mImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaInfo media = (MediaInfo) getIntent().getSerializableExtra(VideoCastManager.EXTRA_MEDIA);
        VideoCastManager manager = VideoCastManager.getInstance();
        if (media == null || manager == null || !manager.isConnected()) {
            finish();
            return;
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mImage = new ImageView(this);
        layout.addView(mImage);
        MediaMetadata meta = media.getMetadata();
        TextView text = new TextView(this);
        text.setText((meta == null ? "" : meta.getString(MediaMetadata.KEY_TITLE) + "\n"
                + meta.getString(MediaMetadata.KEY_SUBTITLE) + "\n") + media.getContentId()
                + "\nУстройство: " + manager.getDeviceName());
        layout.addView(text);
        setContentView(layout);
    }

    public void setImage(Bitmap bitmap) {
        mImage.setImageBitmap(bitmap);
    }
}
