/*
 * Takes over touch streams from its children once a gesture is mostly horizontal, so horizontal
 * swipes page the pager even when a child would otherwise claim them. Otherwise it defers to the
 * normal `ViewPager` interception.
 */
package com.alnolia.anime.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {

    private float lastX;

    private float lastY;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();

        final int action = ev.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            lastX = x;
            lastY = y;
        } else {
            final float dx = Math.abs(x - lastX);
            final float dy = Math.abs(y - lastY);

            // The reference point is reset after each event that does not intercept, so only a
            // single step counts. For example, a move from (0,0) to (6,2) intercepts, but moves of
            // 3px then 3px never do.
            if (dx > dy && dx > 4) {
                return true;
            } else {
                lastX = x;
                lastY = y;
            }
        }

        return super.onInterceptTouchEvent(ev);
    }
}
