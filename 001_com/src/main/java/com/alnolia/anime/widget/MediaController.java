/*
 * A FrameLayout overlay of playback controls (play/pause, previous/next, seek bar, quality and
 * decoder pickers, and a lock) that sits on top of an anchor view. setAnchorView inflates and
 * binds the layout. showWithTimeout attaches the controller to the bottom of the anchor, refreshes
 * every control and schedules a FADE_OUT message. SHOW_PROGRESS messages re-run updateProgress
 * about once per second while the controller is shown and the media is playing. Actions go
 * straight to the MediaPlayerControl, or outward through ControllerListener and
 * PrepareListener.onReload. Most update paths read mediaPlayer without a null check, so
 * setMediaPlayer is needed before the controls are shown or used.
 */
package com.alnolia.anime.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alnolia.anime.R;
import com.alnolia.anime.parser.ParseException;
import com.alnolia.anime.player.EpisodePlayer;
import com.alnolia.anime.player.GestureController;
import com.alnolia.anime.player.MoviePlaylist;
import com.alnolia.anime.player.PlayerControlAdapter;
import com.alnolia.anime.player.PlayItem;
import com.alnolia.anime.player.Playlist;
import com.alnolia.anime.player.PrepareListener;
import com.alnolia.anime.player.QualityList;
import com.alnolia.anime.settings.SettingsFragment;
import com.alnolia.anime.source.SourceHosts;
import com.alnolia.anime.stat.ParseFailEvent;
import com.alnolia.anime.stat.Reporter;
import com.alnolia.anime.support.FullscreenController;
import com.alnolia.anime.support.NetworkStateManager;
import com.alnolia.anime.support.PlaybackSettings;
import com.alnolia.anime.support.PlaybackSettings.DecoderType;
import com.alnolia.logging.Logger;
import com.alnolia.mediaserver.MediaServer;
import com.alnolia.mediaserver.MediaServerController;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

public class MediaController extends FrameLayout {
    private static final Logger LOG = Logger.getLogger(MediaController.class);
    /**
     * Auto-hide delay in milliseconds, used by show() and after each interaction. Seek-bar and
     * volume drags use 3600000 ms (one hour) instead, so the panel stays up while dragging.
     */
    private static final int DEFAULT_TIMEOUT = 3000;
    /**
     * Message codes for ControllerHandler. FADE_OUT hides the controller and enters fullscreen;
     * SHOW_PROGRESS refreshes the bar and labels and may reschedule itself.
     */
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;

    private MediaPlayerControl mediaPlayer;
    private Playlist playList;
    private ViewGroup anchorView;
    private View controllerView;
    private ProgressBar progressBar;
    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView titleView;
    private LinearLayout backLayout;
    private View topPanel;
    private View bottomPanel;
    /**
     * When true, togglePlayPause starts playback directly instead of passing doPlay to
     * NetworkStateManager.runWithMobileConfirm.
     */
    private boolean startWithPlay = false;
    /**
     * True from the moment showWithTimeout attaches this view to the anchor until hide() runs. It
     * stops repeated attaching and ends the SHOW_PROGRESS loop once cleared.
     */
    private boolean showing;
    /**
     * Set while the seek bar is being dragged. updateProgress then returns 0 without touching the
     * views, and the handler stops rescheduling progress updates.
     */
    private boolean seeking;
    /**
     * Shared by the seek-bar drag and the quality dialog. Each records whether playback was
     * running before it pauses, so that it resumes only in that case.
     */
    private boolean wasPlayingBeforeSeek;
    /**
     * Toggled by the lock button. While true, updateLock keeps the top and bottom panels
     * invisible.
     */
    private boolean locked = false;
    private ImageButton pauseButton;
    private TextView pauseLabel;
    private ImageButton nextButton;
    private ImageButton prevButton;
    private Button qualityButton;//清晰度按钮
    private Button decoderButton;//硬解码按钮
    private ImageButton lockButton;
    private TextView lockLabel;
    private FullscreenController uiHider;

    private String videoTitle;

    private final View.OnClickListener decoderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ordinal of the current decoder. It preselects the row in R.array.decoders and is
            // later compared with the chosen row to detect a change. Rows map back through
            // DecoderType.values(), so the array is read in enum order.
            final int initialIndex = mediaPlayer.isHardDecoder() ?
                    DecoderType.HARD.ordinal() : DecoderType.SOFT.ordinal();

            Dialog decoderDialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.setting_video_decoder)
                    .setSingleChoiceItems(R.array.decoders, initialIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // Dismissing here also fires the dismiss listener below, which
                            // refreshes the decoder button label.
                            dialog.dismiss();
                            if (initialIndex != which) {
                                // Switching to hard decoding pauses first and defers the change
                                // until the tips dialog runs the Runnable. Switching to soft
                                // decoding applies at once.
                                if (DecoderType.values()[which] == DecoderType.HARD) {
                                    mediaPlayer.pause();
                                    SettingsFragment.showHardDecoderTips(context, new Runnable() {
                                        @Override
                                        public void run() {
                                            changeDecoder(DecoderType.values()[which]);
                                        }
                                    });
                                } else {
                                    changeDecoder(DecoderType.values()[which]);
                                }
                            }
                        }
                    })
                    .create();

            // Also reached on a tap outside or a back press with no choice made; the dismiss
            // listener still refreshes the label.
            decoderDialog.setCanceledOnTouchOutside(true);
            decoderDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(final DialogInterface dialog) {
                    updateDecoderText();
                }
            });
            decoderDialog.show();
        }
    };

    private boolean unusedFlag = false;
    private ControllerListener clickListener;
    private GestureController touchListener;

    private PrepareListener playerListener;
    private Context context;
    private Rect hitRect;
    /**
     * Delayed FADE_OUT and SHOW_PROGRESS messages are posted here. The no-argument Handler binds
     * to the Looper of the thread that constructs the controller.
     */
    private Handler handler = new ControllerHandler(this);
    /**
     * Detaches the controller from the anchor. hide() posts it through the handler, so the removal
     * happens on a later pass of the message loop rather than inside the caller.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            MediaController.this.anchorView.removeView(MediaController.this);
        }
    };

    /**
     * Reused by formatTime for every label; the builder is cleared before each format call.
     */
    StringBuilder formatBuilder;
    Formatter formatter;
    private android.media.AudioManager audioManager;

    private OnClickListener pauseClickListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            togglePlayPause();
            // Restarts the auto-hide timer so the controls stay visible after the tap.
            showWithTimeout(DEFAULT_TIMEOUT);
        }
    };

    private SeekBar.OnSeekBarChangeListener progressSeekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStartTrackingTouch(final SeekBar bar) {
            // Keeps the controls up for the whole drag; onStopTrackingTouch restores the normal
            // timeout.
            showWithTimeout(3600000);
            seeking = true;
            // Stops the periodic refresh from moving the thumb under the user's finger;
            // onStopTrackingTouch restarts it.
            handler.removeMessages(SHOW_PROGRESS);
            wasPlayingBeforeSeek = mediaPlayer.isPlaying();
            // Playback is paused for the drag and resumed on release only if wasPlayingBeforeSeek
            // is set.
            mediaPlayer.pause();
        }

        @Override
        public void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
            if (!fromUser) {
                return;
            }

            // Progress is in thousandths of the duration (max 1000, set in bindViews). Duration
            // 600000 ms with progress 250 gives 150000 ms, shown as 02:30. The long cast matters
            // for long media: 10800000 ms times 1000 would overflow an int.
            long newPos = (long) mediaPlayer.getDuration() * progress / 1000;
            if (timeCurrent != null) {
                timeCurrent.setText(formatTime((int) newPos));
            }
        }

        @Override
        public void onStopTrackingTouch(final SeekBar bar) {
            // Cleared before updateProgress is called below; while it is set, updateProgress would
            // return early.
            seeking = false;
            if (wasPlayingBeforeSeek) {
                mediaPlayer.start();
            }

            // Same thousandths mapping as onProgressChanged, applied to the thumb's final
            // position. The listener receives the same millisecond value passed to seekTo.
            long newPos = (long) bar.getProgress() * mediaPlayer.getDuration() / 1000;
            mediaPlayer.seekTo((int) newPos);
            if (clickListener != null) {
                clickListener.onSeek((int) newPos);
            }
            updateProgress();
            updatePlayPauseImage();
            showWithTimeout(DEFAULT_TIMEOUT);
            // Restarts the progress loop stopped in onStartTrackingTouch.
            handler.sendEmptyMessage(SHOW_PROGRESS);
        }
    };

    private SeekBar.OnSeekBarChangeListener volumeSeekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            if (!fromUser) {
                // We're not interested in programmatically generated changes to
                // the volume.
                return;
            }
            LOG.debug("onProgressChanged. progress={}", progress);

            // The progress value is treated as a percent of the stream's maximum volume, with
            // integer division truncating. With maxVolume 15 and progress 50, 15 * 50 / 100 = 7.
            int newVolume = maxVolume * progress / 100;
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Skips the call when the level is unchanged. Flags 0 sets the volume without the
            // system volume UI.
            if (currentVolume != newVolume) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
            }
        }

        @Override
        public void onStartTrackingTouch(final SeekBar bar) {
            LOG.debug("onStartTrackingTouch. progress={}", bar.getProgress());
            showWithTimeout(3600000);
        }

        @Override
        public void onStopTrackingTouch(final SeekBar bar) {
            LOG.debug("onStopTrackingTouch. progress={}", bar.getProgress());
            showWithTimeout(DEFAULT_TIMEOUT);
        }
    };

    private OnClickListener prevClickListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (clickListener != null) {
                clickListener.onPrev();
            }

            // Prev and next always hide the controller after notifying the listener, even when no
            // listener is set.
            hide();
        }
    };

    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onNext();
            }
            hide();
        }
    };

    /**
     * Main constructor. maxVolume is read once here for volume math. Focus settings let the
     * controller receive key events through dispatchKeyEvent.
     */
    public MediaController(Context context, PrepareListener playerListener, boolean startWithPlay) {
        super(context);
        this.context = context;
        this.startWithPlay = startWithPlay;
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        setFitsSystemWindows(true);

        setFocusable(true);
        setFocusableInTouchMode(true);
        // FOCUS_AFTER_DESCENDANTS lets a child such as the pause button take focus before the
        // controller itself.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        requestFocus();

        this.playerListener = playerListener;
    }

    public MediaController(Context context) {
        this(context, null, false);
    }

    /**
     * Same as the one-argument form, then sets the listener, which changeQuality and changeDecoder
     * call onReload on.
     */
    public MediaController(Context context, PrepareListener playerListener) {
        this(context);
        this.playerListener = playerListener;
    }

    @Override
    public void onFinishInflate() {
        // controllerView is set only by createControllerView, so this rebinds the views only when
        // a layout was already inflated.
        if (controllerView != null) {
            bindViews(controllerView);
        }
    }

    /**
     * Hands the player and its swipe gestures to the controller.
     */
    public void setPlayerControl(PlayerControlAdapter control) {
        // The adapter supplies both the gesture controller, which receives raw touches through
        // onTouchEvent, and the player control.
        setTouchListener(control.getGestureController());
        setMediaPlayer(control);
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        this.mediaPlayer = player;
        // Has no visible effect until the layout is bound, because updatePlayPauseImage returns
        // early without controllerView.
        updatePlayPauseImage();
    }

    /**
     * Each call discards the current children and inflates a fresh layout. The quality button
     * label is then set from the playlist's current item.
     */
    public void setAnchorView(ViewGroup view) {
        anchorView = view;
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        removeAllViews();
        addView(createControllerView(), frameParams);
        updateQualityButton();
    }

    protected View createControllerView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; setAnchorView adds it to this FrameLayout with match-parent
        // parameters.
        controllerView = inflater.inflate(R.layout.media_controller, null);
        bindViews(controllerView);
        return controllerView;
    }

    protected int getControllerLayout() {
        return R.layout.media_controller;
    }

    /**
     * Looks up every control in the inflated layout and wires its listener. A control missing from
     * the layout leaves its field null, and most update methods skip null fields.
     */
    private void bindViews(final View controller) {
        titleView = (TextView) controller.findViewById(R.id.player_title);
        topPanel = controller.findViewById(R.id.player_top_pannel);
        bottomPanel = controller.findViewById(R.id.player_botton_pannel);
        backLayout = (LinearLayout) controller.findViewById(R.id.rlayout_back);
        if (backLayout != null) {
            backLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        // Hides first if visible, then lets the listener handle back navigation.
                        // Without a listener the tap does nothing.
                        if (showing) {
                            hide();
                        }
                        clickListener.onBack();
                    }
                }
            });
        }

        pauseButton = (ImageButton) controller.findViewById(R.id.player_pause);
        pauseLabel = (TextView) controller.findViewById(R.id.player_pause_label);
        if (pauseButton != null) {
            // Gives the pause button initial focus so key navigation starts there.
            pauseButton.requestFocus();
            pauseButton.setOnClickListener(pauseClickListener);
        }

        prevButton = (ImageButton) controller.findViewById(R.id.player_prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(prevClickListener);
        }

        nextButton = (ImageButton) controller.findViewById(R.id.player_next);
        if (nextButton != null) {
            nextButton.setOnClickListener(nextClickListener);
        }

        progressBar = (ProgressBar) controller.findViewById(R.id.player_progress);
        if (progressBar != null) {
            if (progressBar instanceof SeekBar) {
                ((SeekBar) progressBar).setOnSeekBarChangeListener(progressSeekListener);
            }
            // A max of 1000 makes every progress value a thousandth of the duration; the seek and
            // update math depends on this.
            progressBar.setMax(1000);
        }

        timeTotal = (TextView) controller.findViewById(R.id.player_time_total);
        timeCurrent = (TextView) controller.findViewById(R.id.player_time_current);

        //设置清晰度按钮事件
        qualityButton = (Button) controller.findViewById(R.id.player_quality);
        if (qualityButton != null) {
            // playList is read here at bind time. The quality button is wired only if setPlayList
            // with a MoviePlaylist ran before setAnchorView; otherwise it is hidden.
            if (playList instanceof MoviePlaylist) {
                qualityButton.setOnClickListener(qualityClickListener);
            } else {
                qualityButton.setVisibility(View.GONE);
            }
        }

        decoderButton = (Button) controller.findViewById(R.id.decoder);
        if (decoderButton != null) {
            decoderButton.setOnClickListener(decoderClickListener);
        }

        lockButton = (ImageButton) controller.findViewById(R.id.lock);
        lockLabel = (TextView) controller.findViewById(R.id.lock_label);
        lockButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // updateLock(true) changes the panels and also toggles fullscreen through uiHider.
                locked = !locked;
                updateLock(true);
            }
        });
    }

    public void show() {
        showWithTimeout(DEFAULT_TIMEOUT);
    }

    private void updatePauseState() {
        if ((mediaPlayer == null) || (pauseButton == null)) {
            return;
        }

        try {
            // Only ever disables the button; re-enabling goes through setEnabled. An
            // IncompatibleClassChangeError from the call is swallowed and leaves the button
            // unchanged.
            if (!mediaPlayer.canPause()) {
                pauseButton.setEnabled(false);
            }
        } catch (IncompatibleClassChangeError ex) {
        }

    }

    private void updateNavButtons() {
        if (playList == null) {
            return;
        }

        // Both buttons are enabled first and then disabled at the playlist's ends, so their state
        // follows the current item rather than any earlier one.
        if (prevButton != null) {
            prevButton.setEnabled(true);
        }
        if (nextButton != null) {
            nextButton.setEnabled(true);
        }

        if (!playList.hasPrevious() && (prevButton != null)) {
            prevButton.setEnabled(false);
        }
        if (!playList.hasNext() && (nextButton != null)) {
            nextButton.setEnabled(false);
        }
    }

    public void showWithTimeout(final int timeoutMs) {
        // Attaches only when hidden and an anchor exists. Later calls skip this block but still
        // refresh labels and restart the timers below.
        if (!showing && (anchorView != null)) {
            updateProgress();
            if (pauseButton != null) {
                pauseButton.requestFocus();
            }
            updatePauseState();

            FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT, Gravity.BOTTOM
            );

            // addView throws for a view that already has a parent, so any pending attachment is
            // removed first.
            anchorView.removeView(this);
            anchorView.addView(this, tlp);
            showing = true;
        }

        setTitleText(videoTitle);
        updatePlayPauseImage();
        updateDecoderText();
        updateNavButtons();

        // Passing false reapplies panel visibility for the current lock state without switching
        // fullscreen.
        updateLock(false);

        // cause the progress bar to be updated even if showing
        // was already true. This happens, for example, if we're
        // paused with the progress bar showing the user hits play.
        handler.sendEmptyMessage(SHOW_PROGRESS);

        // A timeout of 0 schedules no fade-out, but it also leaves an already pending FADE_OUT in
        // place. So show(), followed by showWithTimeout(0), still hides after the first delay.
        Message msg = handler.obtainMessage(FADE_OUT);
        if (timeoutMs != 0) {
            handler.removeMessages(FADE_OUT);
            handler.sendMessageDelayed(msg, timeoutMs);
        }
    }

    /**
     * Same rescheduling as the end of showWithTimeout, without attaching or refreshing the
     * controls.
     */
    public void refreshHideTimer(final int timeoutMs) {
        Message msg = handler.obtainMessage(FADE_OUT);
        if (timeoutMs != 0) {
            handler.removeMessages(FADE_OUT);
            handler.sendMessageDelayed(msg, timeoutMs);
        }
    }

    public boolean isShowing() {
        return showing;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * changeUi is true only from the lock button, which also enters fullscreen on lock and leaves
     * it on unlock. Other callers pass false to change the panels and icon only.
     */
    private void updateLock(final boolean changeUi) {
        if (locked) {
            if (changeUi) {
                hideUiHider();
            }
            bottomPanel.setVisibility(INVISIBLE);
            topPanel.setVisibility(INVISIBLE);

            lockButton.setImageResource(R.drawable.lock_closed_selector);
            lockLabel.setText(R.string.player_unlock);
        } else {
            if (changeUi) {
                showUiHider();
            }
            if (bottomPanel != null) {
                bottomPanel.setVisibility(VISIBLE);
            }
            if (topPanel != null) {
                topPanel.setVisibility(VISIBLE);
            }

            if (lockButton != null) {
                lockButton.setImageResource(R.drawable.lock_opened_selector);
                lockLabel.setText(R.string.player_lock);
            }
        }
    }

    /**
     * Detaches through the posted hideRunnable and stops the progress loop. A pending FADE_OUT is
     * not removed, so it can still run hide() and hideUiHider() later.
     */
    public void hide() {
        if (anchorView == null) {
            return;
        }

        try {
            handler.removeCallbacks(hideRunnable);
            handler.post(hideRunnable);
            handler.removeMessages(SHOW_PROGRESS);
        } catch (IllegalArgumentException ex) {
            Log.w("MediaController", "already removed");
        }
        // Cleared at once rather than when hideRunnable runs, so a following showWithTimeout
        // attaches again.
        showing = false;
    }

    /**
     * Holds the controller only weakly, so queued delayed messages do not keep it alive after it
     * is discarded.
     */
    private static class ControllerHandler extends Handler {
        private final WeakReference<MediaController> controllerRef;

        ControllerHandler(final MediaController controller) {
            controllerRef = new WeakReference<>(controller);
        }

        @Override
        public void handleMessage(final Message msg) {
            MediaController controller = controllerRef.get();
            // Messages arriving after the controller is collected, or before a player is set, are
            // dropped.
            if ((controller == null) || (controller.mediaPlayer == null)) {
                return;
            }

            int pos;
            switch (msg.what) {
                case FADE_OUT:
                    controller.hide();
                    // Fade-out also enters fullscreen through uiHider, which must have been set
                    // with setUiHider.
                    controller.hideUiHider();
                    break;
                case SHOW_PROGRESS:
                    pos = controller.updateProgress();
                    if (!controller.seeking && controller.showing && controller.mediaPlayer.isPlaying()) {
                        // Aligns the next tick to the next whole second of playback. At pos 12340
                        // the delay is 1000 - 340 = 660 ms, so the seconds label changes on time.
                        // The loop ends when seeking, hidden or paused; showWithTimeout restarts
                        // it.
                        sendMessageDelayed(obtainMessage(SHOW_PROGRESS), 1000 - pos % 1000);
                    }
                    break;
            }
        }
    }

    public void setUiHider(final FullscreenController hider) {
        uiHider = hider;
    }

    /**
     * Requires setUiHider to have been called first; FADE_OUT and the lock button both reach these
     * methods.
     */
    public void hideUiHider() {
        uiHider.enterFullscreen();
    }

    public void showUiHider() {
        uiHider.exitFullscreen();
    }

    /**
     * Moves the top panel down by the status bar height. The cast requires the panel's parent to
     * be a RelativeLayout.
     */
    public void setStatusBarHeight(final int height) {
        RelativeLayout.LayoutParams topPannelLP = (RelativeLayout.LayoutParams) topPanel.getLayoutParams();
        topPannelLP.topMargin = height;
        topPanel.setLayoutParams(topPannelLP);
    }

    /**
     * Splits milliseconds into h:mm:ss, or mm:ss below one hour. 3725000 ms gives 3725 s and
     * "1:02:05"; 65000 ms gives "01:05".
     */
    private String formatTime(final int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        // The Formatter appends to formatBuilder, so it is emptied first to return only this
        // value.
        formatBuilder.setLength(0);
        if (hours > 0) {
            return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return formatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * Returns the position in milliseconds, or 0 with no player or while seeking. Primary progress
     * is 1000 * position / duration: position 90000 with duration 360000 gives 250. With a
     * duration of 0 or less the bar is left alone, but the labels are still set.
     */
    private int updateProgress() {
        if ((mediaPlayer == null) || seeking) {
            return 0;
        }
        int position = mediaPlayer.getCurrentPosition();
        int duration = mediaPlayer.getDuration();
        if ((progressBar != null) && (duration > 0)) {
            long pos = 1000L * position / duration;
            progressBar.setProgress((int) pos);

            //设置bar显示的缓冲进度
            MediaServer mediaServer = MediaServerController.getInstance().getMediaServer();
            try {
                // Secondary progress shows the media server's download ratio for the playlist's
                // movie: 0.4 gives 400 of 1000. On a RemoteException the trace is printed and the
                // previous secondary value stays.
                float bufferedRatio = mediaServer.getService().getVodDownloadPercent(playList.getMovieId());
                progressBar.setSecondaryProgress((int) (bufferedRatio * 1000.0F));
            } catch (final RemoteException e1) {
                e1.printStackTrace();
            }
        }
        if (timeTotal != null) {
            timeTotal.setText(formatTime(duration));
        }
        if (timeCurrent != null) {
            timeCurrent.setText(formatTime(position));
        }

        return position;
    }


    /**
     * Compares event coordinates, which are relative to this controller, with the view's bounds in
     * its parent's coordinates. hitRect is reused so that no Rect is allocated per touch.
     */
    private boolean isTouchInside(final MotionEvent ev, final View view) {
        if (view == null) {
            return false;
        }
        int x = (int) ev.getX();
        int y = (int) ev.getY();

        if (hitRect == null) {
            hitRect = new Rect();
        }
        hitRect.left = view.getLeft();
        hitRect.top = view.getTop();
        hitRect.right = view.getRight();
        hitRect.bottom = view.getBottom();

        return hitRect.contains(x, y);
    }

    public boolean isTouchInControls(final MotionEvent ev) {
        return isTouchInside(ev, bottomPanel) || isTouchInside(ev, topPanel);
    }

    /**
     * Consumes every touch reaching the controller and forwards it to the gesture controller when
     * one is set.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        if (touchListener != null) {
            touchListener.onTouchEvent(ev);
        }
        return true;
    }

    @Override
    public boolean onTrackballEvent(final MotionEvent ev) {
        // Shows the controls but returns false, so the trackball event is not treated as consumed.
        showWithTimeout(DEFAULT_TIMEOUT);
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Only the first ACTION_DOWN acts. Repeats and key-ups of the handled media keys are still
        // consumed, which avoids toggling several times per press.
        final boolean uniqueDown = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;
        if ((keyCode == KeyEvent.KEYCODE_HEADSETHOOK) || (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) || (
                keyCode == KeyEvent.KEYCODE_SPACE)) {
            if (uniqueDown) {
                togglePlayPause();
                showWithTimeout(DEFAULT_TIMEOUT);
                if (pauseButton != null) {
                    pauseButton.requestFocus();
                }
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            // PLAY only starts and STOP/PAUSE only pause, so neither key flips the state the way
            // play/pause does.
            if (uniqueDown && !mediaPlayer.isPlaying()) {
                mediaPlayer.start();
                updatePlayPauseImage();
                showWithTimeout(DEFAULT_TIMEOUT);
            }
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_MEDIA_STOP) || (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE)) {
            if (uniqueDown && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                updatePlayPauseImage();
                showWithTimeout(DEFAULT_TIMEOUT);
            }
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                || (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) || (keyCode == KeyEvent.KEYCODE_CAMERA)) {
            // don't show the controls for volume adjustment
            return super.dispatchKeyEvent(event);
        } else if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_MENU)) {
            // Back and menu hide the controller on their first down, but return false so the key
            // is not consumed here.
            if (uniqueDown) {
                hide();
            }
            return false;
        } else {
            // Any other key keeps the controls up and then goes through normal dispatch.
            showWithTimeout(DEFAULT_TIMEOUT);
            return super.dispatchKeyEvent(event);
        }
    }

    private void setTitleText(final String title) {
        // An empty or null title leaves whatever text the view already shows.
        if ((titleView == null) || TextUtils.isEmpty(title)) {
            return;
        }
        titleView.setText(title);
    }

    public void setVideoTitle(final String title) {
        videoTitle = title;
    }

    private void updateDecoderText() {
        if (decoderButton == null) {
            return;
        }

        int labelId = R.string.video_decoder_soft;
        // The decoder button is enabled only when the player can seek forward. The label reads
        // soft unless the button is enabled and the player reports hard decoding.
        if (mediaPlayer.canSeekForward()) {
            decoderButton.setEnabled(true);
            if (mediaPlayer.isHardDecoder()) {
                labelId = R.string.video_decoder_hard;
            }

        } else {
            decoderButton.setEnabled(false);
        }

        decoderButton.setText(labelId);
    }

    private void updatePlayPauseImage() {
        if ((controllerView == null) || (pauseButton == null)) {
            return;
        }
        if (mediaPlayer.isPlaying()) {
            pauseButton.setImageResource(getPauseImage());
            pauseLabel.setText(R.string.player_pause);
        } else {
            pauseButton.setImageResource(getPlayImage());
            pauseLabel.setText(R.string.player_play);
        }
    }

    /**
     * Icons are returned by overridable methods so a subclass can change them without touching
     * updatePlayPauseImage.
     */
    protected int getPauseImage() {
        return R.drawable.player_pause_selector;
    }

    protected int getPlayImage() {
        return R.drawable.player_play_selector;
    }

    private void togglePlayPause() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            updatePlayPauseImage();
        } else if (startWithPlay) {
            doPlay();
        } else {
            NetworkStateManager.getInstance().runWithMobileConfirm(context, new Runnable() {
                @Override
                public void run() {
                    doPlay();
                }
            });
        }
    }

    private void doPlay() {
        mediaPlayer.start();
        // If playback had reached the end (position equals duration), it restarts from 0 after
        // start.
        if (mediaPlayer.getCurrentPosition() == mediaPlayer.getDuration()) {
            mediaPlayer.seekTo(0);
        }

        updatePlayPauseImage();
    }

    @Override
    public void setEnabled(final boolean enabled) {
        if (pauseButton != null) {
            pauseButton.setEnabled(enabled);
        }
        if (nextButton != null) {
            nextButton.setEnabled(enabled && (nextClickListener != null));
        }
        if (prevButton != null) {
            prevButton.setEnabled(enabled && (prevClickListener != null));
        }
        if (progressBar != null) {
            progressBar.setEnabled(enabled);
        }
        // Runs after the buttons are set, so a player that cannot pause keeps the pause button
        // disabled even when enabled is true.
        updatePauseState();
        super.setEnabled(enabled);
    }

    public void setTouchListener(final GestureController touchListener) {
        this.touchListener = touchListener;
    }

    /**
     * Outward callbacks for navigation, seeking and reloading. Callers of onPlayUri and
     * onDecoderChanged catch ParseException and report it through reportParseFail.
     */
    public static interface ControllerListener {
        void onBack();

        void onSeek(final int time);

        void onPlayUri(Uri uri, int time);

        void onDecoderChanged(DecoderType type, Uri uri, int time);

        void onPrev();

        void onNext();//当前播点的下一话播放链接
    }


    /**
     * Operations the controller needs from the player. Positions and durations are in
     * milliseconds, as formatTime and the seek math treat them.
     */
    public static interface MediaPlayerControl {
        boolean canSeekForward();

        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        boolean canPause();

        boolean isHardDecoder();
    }

    /**
     * Refreshes the quality label only. Whether the quality button is wired was decided in
     * bindViews.
     */
    public void setPlayList(final Playlist playList) {
        this.playList = playList;
        //承载清晰度信息的field更换列表时需要重置
        updateQualityButton();
    }

    public Playlist getPlayList() {
        return playList;
    }

    /**
     * Maps quality codes 1, 2 and 3 to the smooth, base and high labels. Any other code leaves the
     * button text unchanged.
     */
    private void setQualityButtonText(int quality) {
        String qualityText;
        switch (quality) {
            case 1:
                if (qualityButton != null) {
                    qualityText = context.getResources().getString(R.string.quality_smooth);
                    qualityButton.setText(qualityText);
                }
                break;
            case 2:
                if (qualityButton != null) {
                    qualityText = context.getResources().getString(R.string.quality_base);
                    qualityButton.setText(qualityText);
                }
                break;
            case 3:
                if (qualityButton != null) {
                    qualityText = context.getResources().getString(R.string.quality_high);
                    qualityButton.setText(qualityText);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stream maximum read in the constructor; the volume seek listener scales progress against it.
     */
    private int maxVolume;

    private View.OnClickListener qualityClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the quality dialog, then hides the controls so the dialog is not covered.
            showQualityDialog();
            hide();
        }
    };

    /**
     * Maps the chosen row to a quality code and acts only if it differs from the current item's
     * quality. It then reloads, stores the choice in PlaybackSettings and on the item, updates the
     * label, pauses and hides. Finally it asks the listener to replay the item's URI from the
     * paused position.
     */
    private void changeQuality(QualityList qualityList, int which) {
        int quality = qualityList.getQuality(which);
        PlayItem current = playList.getCurrentItem();
        if ((current != null) && (current.getQuality() != quality)) {// 与当前设置清晰度不一样时操作
            playerListener.onReload();

            PlaybackSettings.getInstance(context).setPlayQuality(quality);
            current.setQuality(quality);
            setQualityButtonText(quality);
            mediaPlayer.pause();
            hide();
            if (clickListener != null) {
                try {
                    clickListener.onPlayUri(current.getUri(), mediaPlayer.getCurrentPosition());
                } catch (ParseException e) {
                    reportParseFail();
                }
            }
        }
    }

    /**
     * Builds a parse-failure event from the playlist's source host, movie id and episode number,
     * with an empty final argument, and sends it through Reporter.
     */
    private void reportParseFail() {
        ParseFailEvent event = new ParseFailEvent(getContext(),
                SourceHosts.SourceHost.getSourceHost(playList.getSource()),
                playList.getMovieId(), playList.getEpisodeNumber(), "");
        Reporter.getInstance().report(event);
    }

    /**
     * Follows the same reload, pause, hide and replay sequence as changeQuality, but stores no
     * setting. It passes the new decoder type to the listener with the current URI and position.
     * Nothing happens when the playlist has no current item.
     */
    private void changeDecoder(final DecoderType type) {
        PlayItem current = playList.getCurrentItem();
        if (current != null) {
            playerListener.onReload();
            mediaPlayer.pause();
            hide();
            if (clickListener != null) {
                try {
                    clickListener.onDecoderChanged(type, current.getUri(), mediaPlayer.getCurrentPosition());
                } catch (ParseException e) {
                    e.printStackTrace();
                    reportParseFail();
                }
            }
        }
    }

    /**
     * 暂停播放并显示多清晰度选择窗口
     */
    private void showQualityDialog() {
        if (playList == null) {
            LOG.warn("play list is null.");
            return;
        }

        PlayItem current = playList.getCurrentItem();
        // Only EpisodePlayer items offer qualities; the dialog is skipped when the list is null or
        // empty.
        if (!(current instanceof EpisodePlayer)) {
            return;
        }

        final EpisodePlayer player = (EpisodePlayer) current;
        int[] qualities = player.getQualities();
        if ((qualities == null) || (qualities.length <= 0)) {
            return;
        }

        // Playback pauses while the dialog is open; the dismiss listener resumes it only if it was
        // playing before.
        wasPlayingBeforeSeek = mediaPlayer.isPlaying();
        mediaPlayer.pause();

        // Rows come from the item's quality codes, and the preselected row is the index of the
        // player's current quality.
        final QualityList qualityList = new QualityList(getContext(), qualities);
        Dialog qualityDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.please_select_quality)
                .setSingleChoiceItems(qualityList.getLabels(), qualityList.indexOf(player),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                        changeQuality(qualityList, which);
                    }
                })
                .create();

        qualityDialog.setCanceledOnTouchOutside(true);
        qualityDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(final DialogInterface dialog) {
                if (wasPlayingBeforeSeek) {
                    mediaPlayer.start();
                }
            }
        });
        qualityDialog.show();
    }

    //根据当前设置更新清晰度按钮显示
    private void updateQualityButton() {
        // Sets the label from the current EpisodePlayer item. With a single quality the button is
        // disabled; with more, its enabled state is left as it is.
        if (playList == null) {
            return;
        }
        if (qualityButton == null) {
            return;
        }

        PlayItem current = playList.getCurrentItem();
        if ((current == null) || !(current instanceof EpisodePlayer)) {
            return;
        }

        setQualityButtonText(current.getQuality());
        if (current.getQualityCount() == 1) {// 只有一种清晰度时禁用按钮
            qualityButton.setEnabled(false);
        }


    }

    /**
     * Lets callers show or hide the quality button after binding. This has no effect before the
     * layout is inflated.
     */
    public void setQualityBtnVisibility(int visibility) {
        if (qualityButton != null) {
            qualityButton.setVisibility(visibility);
        }
    }

    /**
     * This listener receives back, seek, prev/next and replay requests; without one, those actions
     * only pause or hide.
     */
    public void setOnClickPannelListener(ControllerListener listener) {
        clickListener = listener;
    }
}
