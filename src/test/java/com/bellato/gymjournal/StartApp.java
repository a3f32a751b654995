/*
 * Launches MainActivity through AppHost under Robolectric with native graphics at a 360 by 800 dp
 * screen. It then draws the window's decor view into an ARGB bitmap of its laid-out size and
 * writes it as a PNG to target/start.png, a path relative to the working directory.
 */
package com.bellato.gymjournal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.bellato.gymjournal.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: launches the manifest's launcher activity as Android would, under Robolectric, and
 * saves the window to target/start.png. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = AppHost.launch().get();
        View decorView = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);
        decorView.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved the window of " + activity.getClass().getSimpleName() + " to target/start.png");
    }
}
