package com.alnolia.anime.support;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.widget.Toast;

import com.alnolia.anime.app.KankanApplication;

/**
 * Toasts and a few screen measures.
 */
public class ToastUtils {

    private ToastUtils() {
    }

    public static void show(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    public static void show(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }

    /**
     * The status bar height from the system dimen, else the top of the window's visible frame.
     */
    public static int getStatusBarHeight(Activity activity) {
        Resources res = activity.getResources();
        // getIdentifier returns 0 when the dimen does not exist.
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            return res.getDimensionPixelSize(id);
        }
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        return frame.top;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Resolves a name such as "com.alnolia.anime.R.drawable.youku" through the app's resources;
     * 0 when there is no such resource.
     */
    public static int getResourceId(String fullName) {
        // The name must contain ".R." followed by type.name. For
        // "com.alnolia.anime.R.drawable.youku" the package is "com.alnolia.anime", the type
        // "drawable" and the name "youku". A name without that shape makes the substring or index
        // throw.
        int r = fullName.lastIndexOf(".R.");
        String[] typeAndName = fullName.substring(r + 3).split("\\.");
        return KankanApplication.instance.getResources().getIdentifier(
                typeAndName[1], typeAndName[0], fullName.substring(0, r));
    }
}
