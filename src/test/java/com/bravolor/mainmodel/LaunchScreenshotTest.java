/*
 * Launches MainActivity at a fixed 360x640 dp xhdpi screen with native graphics, so the drawn
 * pixels are real. The test draws the window's decor view into a bitmap, writes it as a PNG, and
 * fails if the image has two colours or fewer. It then walks the visible view tree and prints
 * every non-empty text. setUp runs AsyncTasks inline and clears the database helper singleton, so
 * the app starts as a fresh install each time.
 */
package com.bravolor.mainmodel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravolor.mainmodel.helper.DatabaseHelper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * "Starts the app": launches the launcher activity, saves what it shows to
 * target/screenshots/main.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchScreenshotTest {
    @Before
    public void setUp() {
        // a fresh install: the database copy and the page's first load run on the calling thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Clearing the static helper makes the launch create and copy the database again instead
        // of reusing one left by an earlier test in the same process.
        DatabaseHelper.mDatabaseHelper = null;
    }

    @Test
    public void screenshotOfLauncherActivity() throws Exception {
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            // Runs the work the launch posted to the main thread, so the screen is laid out and
            // filled before it is drawn.
            shadowOf(Looper.getMainLooper()).idle();
            View root = c.get().getWindow().getDecorView();
            // createBitmap rejects a zero size, so an unlaid-out window is reported here instead.
            // At xhdpi the width is 360 dp times 2, which is 720 pixels.
            assertTrue(root.getWidth() > 0 && root.getHeight() > 0);
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            File out = new File("target/screenshots/main.png");
            out.getParentFile().mkdirs();
            try (FileOutputStream os = new FileOutputStream(out)) {
                assertTrue(bmp.compress(Bitmap.CompressFormat.PNG, 100, os));
            }
            // Visits every pixel by a single index, with x = i % width and y = i / width. On a
            // 720-pixel-wide bitmap, index 1441 maps to x 1 and y 2.
            int colors = (int) java.util.stream.IntStream.range(0, bmp.getWidth() * bmp.getHeight())
                    .map(i -> bmp.getPixel(i % bmp.getWidth(), i / bmp.getWidth())).distinct().count();
            System.out.println("screenshot " + out + " " + bmp.getWidth() + "x" + bmp.getHeight() + " colors=" + colors);
            // Requiring more than two distinct colours catches a frame that holds only a
            // background colour and one other colour.
            assertTrue("blank screenshot", colors > 2);
            printTexts(root);
        }
    }

    private static void printTexts(View view) {
        // A view that is not shown hides all of its children too, so the whole subtree is skipped.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text on screen: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
