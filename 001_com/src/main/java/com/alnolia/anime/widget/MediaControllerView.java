package com.alnolia.anime.widget;

import android.content.Context;
import android.net.Uri;

import com.alnolia.anime.player.PrepareListener;
import com.alnolia.anime.support.PlaybackSettings;

/**
 * The local player's controls (LocalPlayerFragment).
 */
public class MediaControllerView extends MediaController {

    /**
     * Every callback below is forwarded unchanged from MediaController's ControllerListener by
     * setOnClickPannelListener.
     */
    public interface OnClickPanelListener {
        void onBackClick();

        void onPlay(Uri videoUrl, int pos);

        void onSeekComplete(int position);

        void onPreviousClick();

        void onNextClick();

        void onDecoderSwitch(PlaybackSettings.DecoderType type, Uri videoUrl, int pos);
    }

    public MediaControllerView(Context context, PrepareListener playerListener, boolean startWithPlay) {
        super(context, playerListener, startWithPlay);
    }

    /**
     * Wraps the panel listener in a ControllerListener, one call per callback. A null listener
     * would throw on the first callback, since none of them checks it.
     */
    public void setOnClickPannelListener(final OnClickPanelListener listener) {
        setOnClickPannelListener(new ControllerListener() {
            @Override
            public void onBack() {
                listener.onBackClick();
            }

            @Override
            public void onSeek(int time) {
                listener.onSeekComplete(time);
            }

            @Override
            public void onPlayUri(Uri uri, int time) {
                listener.onPlay(uri, time);
            }

            @Override
            public void onDecoderChanged(PlaybackSettings.DecoderType type, Uri uri, int time) {
                listener.onDecoderSwitch(type, uri, time);
            }

            @Override
            public void onPrev() {
                listener.onPreviousClick();
            }

            @Override
            public void onNext() {
                listener.onNextClick();
            }
        });
    }
}
