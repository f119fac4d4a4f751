package com.alnolia.anime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import stubs.server.StubServer;

/**
 * The start (README "Start"): runs an Activity of the app as the host would, with the stand-in
 * server, then writes target/screen.png and prints the texts shown. Not a test: it asserts
 * nothing, and its name keeps it out of the default test run.
 * mvn -q test -Dtest=Launch [-Dactivity=com.alnolia.anime.detail.DetailActivity] [-Dextras=MOVIE_ID=1,MOVIE_TITLE=x]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    private static final int WIDTH = 480;
    private static final int HEIGHT = 800;
    /** How long the main looper runs so that background loads can finish. */
    private static final long RUN_MILLIS = 5000;

    @Test
    public void start() throws Exception {
        StubServer.start();
        RuntimeEnvironment.setQualifiers("w" + WIDTH + "dp-h" + HEIGHT + "dp");
        String name = System.getProperty("activity", "com.alnolia.anime.MainActivity");
        Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        String extras = System.getProperty("extras", "");
        for (String pair : extras.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String key = pair.substring(0, eq).trim();
                String value = pair.substring(eq + 1).trim();
                if (value.matches("-?\\d+")) {
                    intent.putExtra(key, Integer.parseInt(value));
                } else {
                    intent.putExtra(key, value);
                }
            }
        }
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();

        long end = System.currentTimeMillis() + RUN_MILLIS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            ShadowLooper.runUiThreadTasks();
            Thread.sleep(50);
        }

        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, WIDTH, HEIGHT);
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File screen = new File("target/screen.png");
        screen.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(screen);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }

        System.out.println("screen: " + name + " -> " + screen.getPath());
        if (activity.getActionBar() != null && activity.getActionBar().getTitle() != null) {
            System.out.println("screen: [action bar] " + activity.getActionBar().getTitle());
        }
        printTexts(decor, "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            printTexts(dialog.getWindow().getDecorView(), "[dialog] ");
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("screen: [toast] " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** The texts of the TextViews that are shown and at least partly inside the window. */
    private static void printTexts(View view, String prefix) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            Rect visible = new Rect();
            if (text != null && text.toString().trim().length() > 0 && view.getGlobalVisibleRect(visible)) {
                System.out.println("screen: " + prefix + text.toString().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), prefix);
            }
        }
    }
}
