/*
 * Runs the launcher Activity with Robolectric on a 360dp by 640dp xxhdpi screen with native
 * graphics. If the home starts a screen for a result, it logs in through Screens.logIn. It then
 * waits for the home list's stats, draws the window into a PNG and prints each visible text.
 */
package com.renrinex.jaltalio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): runs the launcher Activity on the host with the replacement server,
 * logs in as a person would when asked, then prints the texts the home screen shows and saves a
 * picture of it to target/screens/home.png. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartMain {
    @ClassRule
    public static ApiServerRule api = new ApiServerRule();

    @Test
    public void start() throws Exception {
        Activity home = LaunchTest.launch();
        // Runs the home's queued main-thread work, so that any login screen it starts has been
        // started before the check below.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        if (shadowOf(home).peekNextStartedActivityForResult() != null) {
            // The user and password come from the start.user and start.password system properties,
            // with defaults when they are unset.
            Screens.logIn(home, System.getProperty("start.user", "pat.tester@example.com"),
                    System.getProperty("start.password", "Secret123"));
        }
        ListView list = home.findViewById(R.id.quef_list);
        Await.until(() -> list.getAdapter() != null && LaunchTest.stats(list).length() > 0);
        View root = home.getWindow().getDecorView();
        DisplayMetrics dm = home.getResources().getDisplayMetrics();
        // The decor view must be measured and laid out before it can be drawn. At xxhdpi (density
        // 3) the screen is 1080 by 1920 pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, dm.widthPixels, dm.heightPixels);
        Bitmap picture = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The file goes under the basedir property, or the current directory when it is unset.
        // mkdirs creates target/screens if it is missing.
        File png = new File(System.getProperty("basedir", "."), "target/screens/home.png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        printTexts(root);
        System.out.println("saved " + png);
    }

    /**
     * Walks the tree depth first in child order. Subtrees that are not shown are skipped, and
     * every non-empty TextView is printed.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println("shows: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
