package com.garreza.trikko;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's host on these machines, not a test: starts MainActivity from its launcher intent under
 * Robolectric, prints what the WebView loads and what the cover says, and saves the screen to
 * target/trikko.png. Run it with mvn -B -q test -Dtest=TrikkoHost.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrikkoHost {
    @Test
    public void start() throws Exception {
        MainActivity activity = Trikko.start(Trikko.launcher()).get();
        System.out.println("WebView: " + shadowOf(Trikko.web(activity)).getLastLoadedUrl());
        ViewGroup cover = (ViewGroup) Trikko.root(activity).getChildAt(1);
        for (int i = 0; i < cover.getChildCount(); i++) {
            View child = cover.getChildAt(i);
            if (child instanceof TextView text && child.getVisibility() == View.VISIBLE)
                System.out.println("Cover: " + text.getText());
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/trikko.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/trikko.png");
    }
}
