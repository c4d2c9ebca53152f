// Stands in for the cast companion library's MiniController: a layout widget for the media playing on a
// cast device; with no device connected it stays empty.
package com.google.sample.castcompanionlibrary.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MiniController extends LinearLayout {
    public MiniController(Context context) {
        super(context);
    }

    public MiniController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
