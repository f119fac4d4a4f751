package com.alnolia.anime.player;

import android.support.v4.app.Fragment;

import com.alnolia.anime.widget.MediaController;
import com.alnolia.anime.widget.VideoView;

/**
 * Lets a media controller drive a VideoView, and gives it the swipe gestures over the
 * fragment's screen.
 */
public class PlayerControlAdapter implements MediaController.MediaPlayerControl {
    private final VideoView videoView;
    private final GestureController gestureController;

    public PlayerControlAdapter(Fragment fragment, MediaController controller, VideoView videoView) {
        this.videoView = videoView;
        // videoView is assigned first. GestureController keeps this adapter and later calls its
        // canSeekForward, getCurrentPosition, getDuration and seekTo.
        this.gestureController = new GestureController(fragment, controller, this);
    }

    public GestureController getGestureController() {
        return gestureController;
    }

    /**
     * Seeking needs a prepared stream with a known length.
     */
    @Override
    public boolean canSeekForward() {
        // Without a positive duration the clamp range in GestureController would be empty, so no
        // swipe seek starts.
        return videoView.isInPlaybackState() && videoView.getDuration() > 0;
    }

    @Override
    public void start() {
        videoView.start();
    }

    @Override
    public void pause() {
        videoView.pause();
    }

    @Override
    public int getDuration() {
        return videoView.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    @Override
    public void seekTo(int pos) {
        videoView.seekTo(pos);
    }

    @Override
    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    /**
     * The streams can always be paused, as in Android's VideoView without metadata.
     */
    @Override
    public boolean canPause() {
        // Keeps the controller's pause button enabled at all times.
        return true;
    }

    @Override
    public boolean isHardDecoder() {
        // Lets the controller show which decoder the view is using.
        return videoView.isHardDecoder();
    }
}
