/*
 * Chooses and defines a full-screen strategy for an activity. create returns the system-UI-flag
 * controller on Honeycomb and later, and the window-flag controller before that; both share the
 * activity, root view, flag bits and listener held here. Callers call setup once, then
 * enterFullscreen and exitFullscreen, and read areBarsVisible, while subclasses report changes
 * through visibilityListener.
 */
package com.alnolia.anime.support;

import android.app.Activity;
import android.os.Build;
import android.view.View;

public abstract class FullscreenController {

    public static abstract interface VisibilityListener {
        public abstract void onVisibilityChanged(boolean visible);
    }

    public static FullscreenController create(Activity activity, View rootView, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return new ImmersiveFullscreenController(activity, rootView, flags);
        } else {
            return new LegacyFullscreenController(activity, rootView, flags);
        }
    }

    public void setVisibilityListener(VisibilityListener listener) {
        visibilityListener = listener == null ? noOpListener : listener;
    }

    public abstract void setup();

    public abstract boolean areBarsVisible();

    public abstract void enterFullscreen();

    public abstract void exitFullscreen();

    protected FullscreenController(Activity activity, View rootView, int flags) {
        this.activity = activity;
        this.rootView = rootView;
        this.flags = flags;
    }

    protected Activity activity;
    protected View rootView;
    protected int flags;
    /**
     * Starts as the no-op listener, and setVisibilityListener(null) puts it back, so subclasses
     * can call it without a null check.
     */
    protected VisibilityListener visibilityListener = noOpListener;
    private static VisibilityListener noOpListener = new VisibilityListener() {
        @Override
        public void onVisibilityChanged(boolean visible) {}
    };
}
