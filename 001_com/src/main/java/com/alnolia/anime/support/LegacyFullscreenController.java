/*
 * Runs full screen with window flags alone. setup can let the layout extend past the screen
 * decorations. enterFullscreen and exitFullscreen toggle FLAG_FULLSCREEN when flag bit 2 is set,
 * and they notify the listener and track barsVisible whether or not that bit is set.
 */
package com.alnolia.anime.support;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

public class LegacyFullscreenController extends FullscreenController {
    protected LegacyFullscreenController(Activity activity, View rootView, int flags) {
        super(activity, rootView, flags);
    }

    @Override
    public void setup() {
        // When bit 1 is set, this step is skipped and the window's layout flags stay as they were.
        if ((flags & 1) == 0) {
            activity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    @Override
    public boolean areBarsVisible() {
        return barsVisible;
    }

    @Override
    public void enterFullscreen() {
        if ((flags & 2) != 0) {
            activity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // barsVisible is false after entering and true after exiting.
        visibilityListener.onVisibilityChanged(false);
        barsVisible = false;
    }

    @Override
    public void exitFullscreen() {
        if ((flags & 2) != 0) {
            // setFlags(0, mask) clears only FLAG_FULLSCREEN and leaves the other window flags
            // alone.
            activity.getWindow().setFlags(
                    0,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // The listener runs before barsVisible changes, so a call to areBarsVisible from inside it
        // still sees the old value.
        visibilityListener.onVisibilityChanged(true);
        barsVisible = true;
    }

    private boolean barsVisible = true;
}
