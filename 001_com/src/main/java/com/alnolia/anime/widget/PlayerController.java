package com.alnolia.anime.widget;

import android.content.Context;
import android.net.Uri;

import com.alnolia.anime.player.PrepareListener;
import com.alnolia.anime.support.PlaybackSettings;

/**
 * The online player's controls (PlayFragment).
 */
public class PlayerController extends MediaController {

    /**
     * Unlike the local player's panel, this one has no seek callback, and the adapter below never
     * calls onSourceChanged.
     */
    public interface OnClickPanelListener {
        void onBackClick();

        void onSwitchUri(Uri uri, int position);

        void onDecoderChanged(PlaybackSettings.DecoderType decoderType, Uri uri, int position);

        void onSourceChanged(int sourcePosition);

        void onNextClick();

        void onPreviousClick();
    }

    public PlayerController(Context context, PrepareListener playerListener) {
        super(context, playerListener);
    }

    /**
     * Adapts the panel listener to MediaController's ControllerListener. Seeks are dropped, and
     * onPlayUri arrives as onSwitchUri. A null listener would throw on the first callback.
     */
    public void setOnClickPannelListener(final OnClickPanelListener listener) {
        setOnClickPannelListener(new ControllerListener() {
            @Override
            public void onBack() {
                listener.onBackClick();
            }

            @Override
            public void onSeek(int time) {
                // the online player's panel has no seek callback
            }

            @Override
            public void onPlayUri(Uri uri, int time) {
                listener.onSwitchUri(uri, time);
            }

            @Override
            public void onDecoderChanged(PlaybackSettings.DecoderType type, Uri uri, int time) {
                listener.onDecoderChanged(type, uri, time);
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
