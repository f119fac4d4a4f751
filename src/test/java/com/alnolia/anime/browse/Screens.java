package com.alnolia.anime.browse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolia.anime.TipsActivity;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/** What the browsing tests share: waiting for background loads, the texts a screen shows. */
public final class Screens {

    private Screens() {
    }

    /** Runs the main looper (layout included) until the condition holds; fails after 10 s. */
    public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 20 ms looper time plus 30 ms real sleep, about 10 s at most. Looper time
        // lets posted work and layout run; the sleep lets background threads finish.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(30);
        }
        throw new AssertionError("timed out: " + what);
    }

    /** Runs the main looper until no AsyncTask of the shared pool runs and their results are in. */
    public static void settle() throws InterruptedException {
        // Only the shared AsyncTask pool is watched. Work on other executors is not waited for.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor("background tasks", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        // One last idle delivers results posted by tasks that ended in the final round.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Tells list's scroll listener that scrolling stopped, as at the end of a fling. */
    public static void scrollStopped(AbsListView list) throws Exception {
        // Private field read by reflection. A list with no listener set throws a
        // NullPointerException below.
        Field listener = AbsListView.class.getDeclaredField("mOnScrollListener");
        listener.setAccessible(true);
        ((AbsListView.OnScrollListener) listener.get(list)).onScrollStateChanged(list,
                AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** The texts of the TextViews shown under view. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    /** Clicks the first shown TextView (or Button) under root whose text is text. */
    public static void click(View root, String text) {
        ArrayList<View> found = new ArrayList<View>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            // findViewsWithText matches text that contains the search, ignoring case, so the exact
            // text and visibility are checked again.
            if (view.isShown() && text.equals(((TextView) view).getText().toString())) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no " + text + " in " + texts(root));
    }

    /** The next Activity started from activity, passing over the tips screen (shown once a run). */
    public static Intent nextStarted(Activity activity) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && intent.getComponent().getClassName().equals(TipsActivity.class.getName()));
        return intent;
    }

    /** Picks the item at position of the popup menu shown last (com.alnolia.anime.popup.PopupMenu). */
    public static void pick(int position) {
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The clicked view is passed as null, so the menu's item listener must not use it.
        items.performItemClick(null, position, position);
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view adds nothing, and neither do its children.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Sets a test switch of the stand-in backend (BackendSite.down, pageSize, bareEmptyPage). */
    public static void backend(String field, Object value) throws Exception {
        // The fields are static, and set(null, …) changes them for every later test in the run.
        // Callers must reset them.
        java.lang.reflect.Field f = Class.forName("stubs.server.BackendSite").getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
