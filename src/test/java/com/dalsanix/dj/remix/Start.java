/*
 * Launches each of the three screens through Host, lets Host deliver pending work, and draws the
 * window's decor view into a 720x1280 ARGB bitmap under native graphics. It then writes the bitmap
 * as a PNG named after the screen class.
 */
package com.dalsanix.dj.remix;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start under Robolectric: launches each screen as the launcher would and writes a
 * screenshot of it to target/screens/<Screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws IOException {
        Host host = new Host();
        for (Class<? extends Activity> screen : new Class[]{Audio566632.class, Audio588399.class, Audio605071.class}) {
            Activity activity = Host.launch(screen);
            host.deliver();
            View root = activity.getWindow().getDecorView();
            // EXACTLY specs force the full 720x1280 size whatever the content wants; the bitmap is
            // made the same size, so the drawing fills it.
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);
            Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            // mkdirs returns false when the directory already exists; that case is fine, so the
            // result is not checked.
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, screen.getSimpleName() + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
