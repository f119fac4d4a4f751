package com.alnolia.anime.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.alnolia.logging.Logger;
import com.alnolia.media.MediaPlayer;

import java.io.IOException;

/**
 * Surface for com.alnolia.media.MediaPlayer with the state machine of Android's VideoView: the
 * player is opened once both a Uri and a surface exist, and a start or seek asked for before
 * prepare is applied when it completes.
 */
public class VideoView extends SurfaceView {
    private static final Logger LOG = Logger.getLogger(VideoView.class);

    /**
     * Only states 2 to 5 count as playback states. In ERROR, IDLE and PREPARING the player must
     * not be queried or driven.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    private Uri uri;
    /** State of the player now, and the one the user asked for (reached once prepared). */
    private int currentState = STATE_IDLE;
    private int targetState = STATE_IDLE;

    private SurfaceHolder surfaceHolder;
    private MediaPlayer mediaPlayer;
    private MediaController mediaController;
    /**
     * Seek position in milliseconds, held until prepare completes. 0 means none, so a seek to 0
     * asked before prepare is not replayed.
     */
    private int seekWhenPrepared;

    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnErrorListener onErrorListener;
    private SurfaceHolder.Callback surfaceListener;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Opening waits for surfaceCreated when the Uri is set before the surface exists.
        getHolder().addCallback(surfaceCallback);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setVideoURI(Uri uri) {
        this.uri = uri;
        // A new Uri drops any seek pending for the previous one.
        seekWhenPrepared = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    public void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = STATE_IDLE;
            targetState = STATE_IDLE;
        }
    }

    private void openVideo() {
        if (uri == null || surfaceHolder == null) {
            // not ready yet; surfaceCreated opens it
            return;
        }
        // Keeps targetState, so a start() asked before the surface existed still plays once the
        // new player is prepared.
        release(false);
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnErrorListener(errorListener);
            mediaPlayer.setDataSource(getContext(), uri);
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.prepareAsync();
            // Set only after prepareAsync returned. If setup throws, the state goes to ERROR and
            // the same listener as a player error runs.
            currentState = STATE_PREPARING;
            // Disables the controls while preparing. onPrepared enables them.
            attachMediaController();
        } catch (IOException | IllegalArgumentException ex) {
            LOG.warn("Unable to open content: {} {}", uri, ex);
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public void setMediaController(MediaController controller) {
        if (mediaController != null) {
            mediaController.hide();
        }
        mediaController = controller;
        if (mediaController != null) {
            // The parent must be a ViewGroup, or this cast throws ClassCastException.
            mediaController.setAnchorView((ViewGroup) getParent());
        }
        attachMediaController();
    }

    private void attachMediaController() {
        if (mediaPlayer != null && mediaController != null) {
            mediaController.setEnabled(isInPlaybackState());
        }
    }

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            currentState = STATE_PREPARED;
            if (mediaController != null) {
                mediaController.setEnabled(true);
            }
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(mp);
            }

            // seekTo may change the position, so it is read before starting
            int seekToPosition = seekWhenPrepared;
            // The state is PREPARED here, so seekTo goes straight to the player and clears
            // seekWhenPrepared.
            if (seekToPosition != 0) {
                seekTo(seekToPosition);
            }
            // Starts only if start() was called while the player was preparing.
            if (targetState == STATE_PLAYING) {
                start();
                if (mediaController != null) {
                    mediaController.show();
                }
            } else if (!isPlaying() && (seekToPosition != 0 || getCurrentPosition() > 0)) {
                if (mediaController != null) {
                    // show the controls while paused at a seek target
                    mediaController.showWithTimeout(0);
                }
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            currentState = STATE_PLAYBACK_COMPLETED;
            // The target also leaves PLAYING, so reopening through resume() does not autoplay
            // unless start() is called again.
            targetState = STATE_PLAYBACK_COMPLETED;
            if (mediaController != null) {
                mediaController.hide();
            }
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(mp);
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            LOG.warn("Error: {},{}", what, extra);
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            if (mediaController != null) {
                mediaController.hide();
            }
            if (onErrorListener != null) {
                onErrorListener.onError(mp, what, extra);
            }
            // handled here, so the player does not go on to onCompletion
            return true;
        }
    };

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        onPreparedListener = l;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        onCompletionListener = l;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        onErrorListener = l;
    }

    /**
     * Receives the surface events after this view has handled them.
     */
    public void setSurfaceListener(SurfaceHolder.Callback l) {
        surfaceListener = l;
    }

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            if (surfaceListener != null) {
                surfaceListener.surfaceChanged(holder, format, w, h);
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Both the Uri and the holder must be set before openVideo does anything.
            surfaceHolder = holder;
            openVideo();
            if (surfaceListener != null) {
                surfaceListener.surfaceCreated(holder);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // after we return from this we can't use the surface any more
            surfaceHolder = null;
            if (mediaController != null) {
                mediaController.hide();
            }
            // Clears targetState, so a recreated surface reopens the video without starting it.
            release(true);
            if (surfaceListener != null) {
                surfaceListener.surfaceDestroyed(holder);
            }
        }
    };

    /*
     * release the media player in any state
     */
    private void release(boolean clearTargetState) {
        if (mediaPlayer != null) {
            // reset before release, whatever state the player is in.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = STATE_IDLE;
            if (clearTargetState) {
                targetState = STATE_IDLE;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Toggles only on ACTION_DOWN while playable. Returning true consumes every touch, so the
        // rest of the gesture also comes here.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && isInPlaybackState() && mediaController != null) {
            toggleMediaControlsVisibility();
        }
        return true;
    }

    private void toggleMediaControlsVisibility() {
        if (mediaController.isShowing()) {
            mediaController.hide();
        } else {
            mediaController.show();
        }
    }

    public void start() {
        if (isInPlaybackState()) {
            mediaPlayer.start();
            currentState = STATE_PLAYING;
        }
        // Recorded even when the player is not ready, so onPrepared starts playback later.
        targetState = STATE_PLAYING;
    }

    public void pause() {
        if (isInPlaybackState()) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                currentState = STATE_PAUSED;
            }
        }
        // Recorded even before prepare, so a pending start is cancelled.
        targetState = STATE_PAUSED;
    }

    /**
     * Opens the current Uri again, for example to replay it after completion.
     */
    public void resume() {
        // Does nothing without a Uri and surface. Otherwise it releases the current player, keeps
        // targetState and keeps any pending seek.
        openVideo();
    }

    public int getDuration() {
        if (isInPlaybackState()) {
            return mediaPlayer.getDuration();
        }
        // -1 means the duration is not known yet.
        return -1;
    }

    public int getCurrentPosition() {
        if (isInPlaybackState()) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    public void seekTo(int msec) {
        // Before prepare, only the last requested position is kept.
        if (isInPlaybackState()) {
            mediaPlayer.seekTo(msec);
            seekWhenPrepared = 0;
        } else {
            seekWhenPrepared = msec;
        }
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    public boolean isPaused() {
        // True only after pause() stopped a player that was playing.
        return currentState == STATE_PAUSED;
    }

    public boolean isPlaybackCompleted() {
        return currentState == STATE_PLAYBACK_COMPLETED;
    }

    /** Whether the player decodes video in hardware, as chosen on it after prepare. */
    public boolean isHardDecoder() {
        return mediaPlayer != null && mediaPlayer.isVideoHardwareDecoderEnabled();
    }

    public boolean isInPlaybackState() {
        return mediaPlayer != null
                && currentState != STATE_ERROR
                && currentState != STATE_IDLE
                && currentState != STATE_PREPARING;
    }
}
