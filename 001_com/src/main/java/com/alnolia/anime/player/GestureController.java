package com.alnolia.anime.player;

import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.alnolia.anime.widget.MediaController;
import com.alnolia.anime.widget.VideoGestureSeekWidget;

/**
 * Touches on the shown controller: a horizontal swipe seeks (shown by the screen's
 * VideoGestureSeekWidget while the finger moves, applied on release); a tap outside the control
 * panels hides the controls.
 */
public class GestureController {
    /** A swipe across the whole width moves this far. */
    private static final int SEEK_RANGE_MS = 120 * 1000;

    private final Fragment fragment;
    private final MediaController controller;
    private final MediaController.MediaPlayerControl player;
    private final int touchSlop;

    private VideoGestureSeekWidget seekWidget;
    private float downX;
    private float downY;
    private boolean seeking;
    private int startPosition;
    private int seekPosition;

    public GestureController(Fragment fragment, MediaController controller,
                             MediaController.MediaPlayerControl player) {
        this.fragment = fragment;
        this.controller = controller;
        this.player = player;
        // Density-scaled. A finger that moves less than this counts as a tap, not a swipe.
        this.touchSlop = ViewConfiguration.get(controller.getContext()).getScaledTouchSlop();
    }

    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // Reset on each new touch, so a new gesture never continues the previous seek.
                seeking = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                // A seek starts only when the horizontal move passes the slop, is larger than the
                // vertical move, and the player can seek. Once started, it lasts for the rest of
                // the gesture.
                if (!seeking && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)
                        && player.canSeekForward()) {
                    seeking = true;
                    // dx is still measured from the down point, so the slop distance counts toward
                    // the seek.
                    startPosition = player.getCurrentPosition();
                }
                if (seeking) {
                    // Keeps the divisor positive while the controller has no width yet.
                    int width = Math.max(1, controller.getWidth());
                    int duration = player.getDuration();
                    // For example, on a 1080 px wide controller a 270 px swipe moves 270 * 120000
                    // / 1080 = 30000 ms. The result is clamped to 0..duration.
                    seekPosition = (int) Math.max(0, Math.min(duration,
                            startPosition + (long) (dx * (double) SEEK_RANGE_MS / width)));
                    controller.show();
                    VideoGestureSeekWidget widget = getSeekWidget();
                    if (widget != null) {
                        // The delta is given in whole seconds, truncated toward zero: -1500 ms
                        // shows as -1.
                        widget.showSeek(seekPosition, duration, (seekPosition - startPosition) / 1000);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (seeking) {
                    seeking = false;
                    // Moves only update the widget; the player seeks once, on release.
                    player.seekTo(seekPosition);
                    controller.show();
                } else if (!controller.isTouchInControls(ev)) {
                    controller.hide();
                    controller.hideUiHider();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture drops the pending seek without seeking.
                seeking = false;
                return true;
            default:
                // Other actions are left unconsumed.
                return false;
        }
    }

    /**
     * The widget sits in the screen's layout; it is looked up on first use.
     */
    private VideoGestureSeekWidget getSeekWidget() {
        // Looked up again on later moves until found. Without a widget, the seek still applies on
        // release.
        if (seekWidget == null && fragment.getView() != null) {
            seekWidget = findSeekWidget(fragment.getView());
        }
        return seekWidget;
    }

    private static VideoGestureSeekWidget findSeekWidget(View view) {
        // Depth-first search; the first match in child order wins.
        if (view instanceof VideoGestureSeekWidget) {
            return (VideoGestureSeekWidget) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                VideoGestureSeekWidget found = findSeekWidget(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
