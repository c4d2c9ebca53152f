/*
 * Drives the app once under Robolectric, much as a user would see it. It builds the launcher
 * activity from an intent and waits for the engine to report running. It then dumps the visible
 * screen as text and saves it as a PNG. The same print walk is used again for any dialog still on
 * screen.
 */
package com.calremex.torrent.downloader;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calremex.torrent.downloader.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start example (not part of the test run): does the host's part, starts the launcher MainActivity,
 * optionally with a .torrent path or magnet link as the intent's data (-Ddata=...), lets the engine
 * stand-in start, prints what the screen shows and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost.start();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // With no -Ddata the property defaults to empty, so the plain ACTION_MAIN launch is kept.
        // Any other value is parsed as a URI and sent as ACTION_VIEW data. The explicit class name
        // below is set on whichever intent was chosen.
        String data = System.getProperty("data", "");
        if (!data.isEmpty()) intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
        intent.setClassName("com.calremex.torrent.downloader", MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Waits up to 20 seconds for the engine. The result is not checked, so the dump still runs
        // if the engine never comes up, and the first printed line shows which case happened.
        AppHost.waitFor(() -> AppHost.proxy.isCoreInitializedAndRunning(), 20000);
        // This condition never holds, so the call should wait out its whole three seconds. That
        // gives the lists time to fill before the screen is read.
        AppHost.waitFor(() -> false, 3000);
        ActionBar bar = activity.getSupportActionBar();
        System.out.println("== Engine running: " + AppHost.proxy.isCoreInitializedAndRunning());
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < bar.getTabCount(); i++) tabs.append(i > 0 ? " | " : "").append(bar.getTabAt(i).getText());
        System.out.println("== Tabs: " + tabs);
        System.out.println("== Screen:");
        print(activity.getWindow().getDecorView(), "  ");
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (!d.isShowing()) continue;
            System.out.println("== Dialog:");
            print(d.getWindow().getDecorView(), "  ");
        }
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because a zero width or height makes
        // createBitmap throw.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        // The path is relative to the working directory, and FileOutputStream does not create the
        // target folder, so that folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screenshot: target/main-screen.png");
    }

    private static void print(View v, String indent) {
        // A hidden or fully off-screen view returns before its children are visited, so nothing
        // inside it is printed. Children are printed at the same indent, so the output is flat.
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new android.graphics.Rect())) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + ((TextView) v).getText());
        } else if (v instanceof android.widget.ImageView && v.isClickable() && v.getContentDescription() != null) {
            System.out.println(indent + "[" + v.getContentDescription() + "]");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent);
        }
    }
}
