/*
 * Overlay that shows the position, the total time and the jump size while the user seeks in a
 * video by gesture. `showSeek` formats the times and colours the total, then `showText` makes the
 * widget visible and (re)schedules a fade through the handler. Half a second after the last
 * update, an alpha animation runs, and its end listener hides the view. Because every new seek
 * resets the pending fade, the overlay stays up during continuous seeking.
 */
package com.alnolia.anime.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnolia.anime.R;

import java.util.Formatter;
import java.util.Locale;

/**
 * Only the XML-inflation constructor exists, and the child views are bound in `onFinishInflate`.
 * Calling `showSeek` earlier would dereference null text views.
 */
public class VideoGestureSeekWidget extends LinearLayout  {

    private TextView progressText;
    private TextView deltaText;

    private Animation fadeAnimation;

    /**
     * A shared buffer behind the formatter. `formatTime` clears it on every call, so results must
     * be copied to a String before the next call, as `toString()` does.
     */
    private StringBuilder timeBuilder;
    private Formatter formatter;

    public VideoGestureSeekWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.gesture_seek_widget, this);
        // Fades from full to half opacity over 300ms. The listener then sets the view GONE, so the
        // half-opaque frame is the last one seen.
        fadeAnimation = new AlphaAnimation(1.0f, 0.5f);
        fadeAnimation.setInterpolator(new AccelerateInterpolator());
        fadeAnimation.setDuration(300);
        fadeAnimation.setAnimationListener(new HideListener());
        timeBuilder = new StringBuilder();
        formatter = new Formatter(timeBuilder, Locale.getDefault());
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    startFadeOut();
                    break;
                case 1:
                    showWidget();
                    break;
                default:
                    break;
            }
        };
    };

    @Override
    protected void onFinishInflate() {
        bindViews();
    }

    /**
     * 该View是否显示
     *
     * @return
     */
    public boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * 设置Seek时间显示
     *
     * @param currTime
     * @param sumTime
     */
    public void showSeek(int currTime,int sumTime, int deltaTime) {
        // `currTime` and `sumTime` are in milliseconds. For example, 65000 and 3725000 give
        // "01:05/01:02:05".
        String curTimeText = formatTime(currTime) + "/" + formatTime(sumTime);
        SpannableStringBuilder builder = new SpannableStringBuilder(curTimeText);
        // The span starts just after the slash and runs to the end, so only the total time gets
        // the `video_gesture_sumtime` colour.
        int fcsNum = curTimeText.indexOf("/") + 1;
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(
                progressText.getContext().getResources().
                getColor(R.color.video_gesture_sumtime));
        builder.setSpan(foregroundColorSpan, fcsNum, curTimeText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Zero is shown as "+0s". The value is printed without conversion, so the caller passes it
        // in the unit the "s" implies.
        String deltaText = deltaTime < 0 ? "-" + Math.abs(deltaTime) + "s" : "+" + Math.abs(deltaTime) + "s";
        showText(builder, deltaText);
    }

    /**
     * Truncates to whole seconds and adds an hours field only when it is non-zero. For example,
     * 3725000 ms gives 3725 s, which is 1h 2m 5s and prints as "01:02:05", while 59999 ms prints
     * as "00:59".
     */
    private String formatTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        timeBuilder.setLength(0);
        return hours > 0 ? formatter.format("%02d:%02d:%02d", hours, minutes, seconds).toString()
                : formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    private void showText(Spannable progressStr, String deltaStr) {
        progressText.setText(progressStr);
        deltaText.setText(deltaStr);
        // Show now, then drop any queued fade and queue a fresh one 500ms out. Repeated calls
        // therefore push the fade back instead of stacking fades.
        handler.sendEmptyMessage(1);
        Message msg = handler.obtainMessage(0);
        handler.removeMessages(0);
        handler.sendMessageDelayed(msg, 500);
    }

    /**
     * 绑定View
     */
    private void bindViews() {
        progressText = (TextView) findViewById(R.id.progress);
        deltaText = (TextView) findViewById(R.id.delta_progress);
    }

    /**
     * Clearing first restarts the fade from full opacity if one is already running.
     */
    protected void startFadeOut() {
        clearAnimation();
        startAnimation(fadeAnimation);
    }

    protected void showWidget() {
        setVisibility(View.VISIBLE);
    }

    public class HideListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }
        public void onAnimationRepeat(Animation animation) {
        }

        /**
         * Hiding at the end of the fade is what makes `isShowing` return false again.
         */
        public void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }
    }
}
