/*
 * Starts a local TaxiServer, opens the launcher intent's activity and follows each activity it
 * starts until it reaches a screen other than the splash. It then prints that screen's class and
 * visible texts and draws it into target/start.png. The loop drives the main looper by hand, 200
 * ms of simulated time per round, for at most 15 s of wall time; when time runs out it reports
 * whatever screen it holds. Native graphics mode makes drawing produce an actual image, and the
 * server is stopped in finally even when a step throws.
 */
package com.zenvobex.android.genericpassenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import taxiserver.TaxiServer;

/**
 * The app's start (README): the server's stand-in, then the launcher activity as Android's
 * launcher starts it, past the splash; prints the screen it reaches and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        TaxiServer server = TaxiServer.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity screen = Screens.open(launch);
            Intent next;
            long end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end) {
                // Advances the looper's simulated clock so delayed posts can run, while the short
                // sleep gives background threads real time.
                shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                Thread.sleep(50);
                // Each started activity is opened and becomes the screen watched next.
                if ((next = shadowOf(screen).getNextStartedActivity()) != null) {
                    screen = Screens.open(next);
                } else if (screen.isFinishing()) {
                    continue;
                } else if (!screen.getClass().getSimpleName().equals("SplashActivity")) {
                    break;
                }
            }
            System.out.println("Screen: " + screen.getClass().getName());
            View root = screen.getWindow().getDecorView();
            printTexts(root);
            // Measured and laid out at exactly 480 × 800 so that it fills the bitmap of the same
            // size.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            File file = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + file.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        // Hidden or gone views are skipped together with all their children; the walk is depth
        // first and prints only non-empty texts.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
