/*
 * Plays a downloaded video, which the media server exposes as a URI, in a full-screen VideoView
 * with a MediaControllerView overlay. When the service is connected, onCreate resolves the task
 * named by the TASK_TAG argument into videoUri and a LocalPlaylist; otherwise onPlaylistChanged
 * does this later. initViews then wires the player listeners, and onStart or onPlaylistChanged
 * calls startPlayback. onPrepared restores the saved position, completion moves to the next
 * episode or closes the screen, and errors show a retry button and report a failure event. The
 * position is saved to LocalPlayRecordDao on pause, each minute tick, seek and episode change, and
 * viewing stats are reported from onVideoEnded.
 */
package com.alnolia.anime.player.local;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.logging.Logger;
import com.alnolia.anime.R;
import com.alnolia.anime.base.BaseFragment;
import com.alnolia.anime.database.LocalPlayRecord;
import com.alnolia.anime.database.LocalPlayRecordDao;
import com.alnolia.anime.player.PlayItem;
import com.alnolia.anime.player.PlayerCallback;
import com.alnolia.anime.player.PlayerControlAdapter;
import com.alnolia.anime.source.SourceHosts;
import com.alnolia.anime.stat.PlayFailEvent;
import com.alnolia.anime.stat.Reporter;
import com.alnolia.anime.stat.VvEvent;
import com.alnolia.anime.support.FullscreenController;
import com.alnolia.anime.support.PlaybackSettings;
import com.alnolia.anime.support.ToastUtils;
import com.alnolia.anime.widget.MediaControllerView;
import com.alnolia.anime.widget.VideoView;
import com.alnolia.media.MediaPlayer;
import com.alnolia.mediaserver.MediaServerController;
import com.alnolia.mediaserver.download.TaskInfo;

/**
 * Serves as the PlayerCallback that PlayerControlAdapter is built with, and as a media server
 * listener registered for the fragment's whole life.
 */
public class LocalPlayerFragment extends BaseFragment implements PlayerCallback,
        MediaServerController.ServiceListener {
    private static final Logger LOG = Logger.getLogger(LocalPlayerFragment.class);
    private static int fullscreenFlags = 2;
    private VideoView videoView;
    private MediaControllerView mediaController;
    private View bufferingView;
    private ImageButton playButton;
    private TextView retryText;
    /**
     * URI of the episode now loaded; it is null until loadTaskInfo resolves a task, and previous,
     * next and playlist reloads replace it.
     */
    private Uri videoUri;
    private LocalPlaylist playlist;
    /**
     * startTime, bufferingTime and bufferingCount describe one viewing session: onVideoStarted
     * resets them and onVideoEnded reports them in a VvEvent.
     */
    private long startTime;
    private long bufferingTime;
    private int bufferingCount;
    /**
     * Set true when a task loads and captured in onPause, so onResume either resumes or keeps the
     * video paused.
     */
    private boolean wasPlaying;
    /**
     * True from onVideoStarted until onVideoEnded; surfaceDestroyed reports an ending only while
     * it is set.
     */
    private boolean playing;
    private boolean surfaceReady;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;
    private int statusBarHeight;
    /**
     * Null until the user switches decoder from the panel; once set, it overrides the saved
     * setting in onPrepared and is written back to PlaybackSettings in onDestroy.
     */
    protected PlaybackSettings.DecoderType hardwareDecodeMode;
    private FullscreenController uiHelper;
    /**
     * Keeps the controller overlay in step with the fullscreen helper's UI visibility; it is
     * attached in onResume and detached in onPause.
     */
    private FullscreenController.VisibilityListener uiHiderListener = new FullscreenController.VisibilityListener() {
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
        public void onVisibilityChanged(boolean visible) {
            // Null checks are needed because mediaController exists only after initViews runs in
            // onActivityCreated.
            if (visible && mediaController != null) {
                if (!mediaController.isShowing()) {
                    mediaController.show();
                }
            } else if (mediaController != null && mediaController.isShowing())
                mediaController.hide();
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            LOG.debug("onPrepared");
            // An explicit panel choice wins and enables hardware decoding only for HARD; otherwise
            // hardware decoding is turned on only when the setting asks for it and the player
            // supports it.
            if (hardwareDecodeMode != null) {
                boolean hardware = hardwareDecodeMode == PlaybackSettings.DecoderType.HARD;
                mp.enableVideoHardwareDecoder(hardware);
            } else {
                PlaybackSettings settings = PlaybackSettings.getInstance(getActivity());
                if (settings.isHardDecoder() && mp.isVideoHardwareDecoderSupported()) {
                    mp.enableVideoHardwareDecoder(true);
                }
            }
            mp.setOnInfoListener(infoListener);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Zero means not yet measured, so the status bar height is read once and then
                // reused for later prepares.
                if (statusBarHeight == 0) {
                    statusBarHeight = ToastUtils.getStatusBarHeight(getActivity());
                }
                mediaController.setStatusBarHeight(statusBarHeight);
            }

            bufferingView.setVisibility(View.GONE);
            // Runs on every prepare, including reloads after onStart, so each load resumes near
            // the saved position.
            restorePlayRecord();
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            FragmentActivity activity = getActivity();
            // Completion can arrive while the activity is already closing; nothing is done then.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            if (playlist.hasNext()) {
                playNext();
            } else {
                activity.finish();
            }
        }
    };

    private final MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int msg, int extra) {
            LOG.verbose("on info msg={}, extra={}", msg, extra);
            switch (msg) {
                // A buffering start also hides the retry text, so a stale error prompt disappears
                // when loading resumes.
                case 701: // buffering start
                    retryText.setVisibility(View.GONE);
                    bufferingView.setVisibility(View.VISIBLE);
                    // Only buffering starts whose extra equals 2 are counted toward
                    // bufferingCount.
                    if (extra == 2) {
                        bufferingCount++;
                    }
                    return true;
                case 702: // buffering end
                    bufferingView.setVisibility(View.GONE);
                    return true;
                case 1002: // buffering type
                    switch (extra) {
                        case 0:
                            // Case 0 records the time from onVideoStarted to this message and then
                            // falls through, so every buffering-type message returns true.
                            bufferingTime = SystemClock.uptimeMillis() - startTime;
                            LOG.verbose("on info extra={}, buffering time={}", "BUFFERING_TYPE_FIRST", bufferingTime);
                        default:
                            return true;
                    }
            }
            // Any other message is left unhandled by returning false.
            return false;
        }
    };
    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int i, int i2) {
            LOG.warn("onError");
            // Both error codes are joined with an underscore for the report, for example i = 1 and
            // i2 = -1004 give "1_-1004".
            showToast(
                    getResources().getString(R.string.failed_to_play_tips),
                    Toast.LENGTH_SHORT
            );
            showRetry();

            PlayFailEvent e = new PlayFailEvent(
                    getActivity(),
                    SourceHosts.SourceHost.getSourceHost(playlist.getCurrentIndex()),
                    playlist.getMovieId(),
                    playlist.getEpisodeNumber(),
                    new StringBuilder().append(i).append("_").append(i2).toString()
            );
            Reporter.getInstance().report(e);
            return true;
        }
    };

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            LOG.verbose("surface changed. format={} width={} height={}", format, width, height);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            LOG.debug("surface created");
            // startPlayback also starts a session when the surface already exists, so whichever of
            // the two comes later sets startTime.
            surfaceReady = true;
            onVideoStarted();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            LOG.debug("surface destroyed.");
            surfaceReady = false;
            // The session is reported as ended only if one is running, so a surface lost while
            // idle reports nothing.
            if (playing) {
                onVideoEnded();
            }
        }
    };

    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The headset plug broadcast carries state 0 for unplugged; -1 marks a missing extra
            // and is ignored.
            int state = intent.getIntExtra("state", -1);
            LOG.debug("headset plug state changed. state={}", state);
            if (state == 0 && videoView.isPlaying()) {
                videoView.pause();
                LOG.info("headset unplugged. pause video playback.");
            }
        }
    };

    /**
     * ACTION_TIME_TICK arrives once a minute and is registered only between onResume and onPause,
     * so the position is saved about every minute while visible.
     */
    private final BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            savePlayRecord();
        }
    };

    private final MediaControllerView.OnClickPanelListener panelListener = new MediaControllerView.OnClickPanelListener() {
        @Override
        public void onBackClick() {
            getActivity().finish();
        }

        @Override
        public void onPlay(Uri videoUrl, int pos) {
            // do nothing
        }

        @Override
        public void onSeekComplete(int index) {
            savePlayRecord();
        }

        @Override
        public void onPreviousClick() {
            // Stats are reported and the position saved before the playlist moves, because
            // savePlayRecord reads the current item and videoUri.
            onVideoEnded();
            savePlayRecord();

            videoUri = playlist.previous().getUri();
            startPlayback(videoUri);
        }

        @Override
        public void onNextClick() {
            onVideoEnded();
            playNext();
        }

        @Override
        public void onDecoderSwitch(PlaybackSettings.DecoderType type, Uri videoUrl, int pos) {
            // The choice is stored first so the onPrepared triggered by the reload applies it; the
            // same URL then restarts at pos.
            hardwareDecodeMode = type;
            loadVideo(videoUrl, pos);
        }
    };

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            playButton.setVisibility(View.GONE);
            retryText.setVisibility(View.GONE);
            // A paused video resumes and rewinds to 0 if it sits at its end; a prepared but idle
            // one just starts; otherwise, for example after an error, the current URI is loaded
            // again.
            if (videoView.isPaused()) {
                videoView.start();
                if (videoView.getCurrentPosition() == videoView.getDuration()) {
                    videoView.seekTo(0);
                }
            } else if (videoView.isInPlaybackState()) {
                videoView.start();
            } else {
                startPlayback(videoUri);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the load attempt so this fragment gets the controller's later service
        // callbacks.
        MediaServerController.getInstance().addServiceListener(this);

        FragmentActivity activity = getActivity();
        // Stays registered for the fragment's whole life and is removed in onDestroy.
        activity.registerReceiver(this.headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        // Without a connected service, videoUri and playlist stay null here and are filled in
        // onPlaylistChanged.
        if (isServiceConnected()) {
            loadTaskInfo();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_player, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start reloads the URI; onPrepared then seeks to the saved position, so returning
        // from the background resumes near where it stopped.
        if (isServiceConnected()) {
            startPlayback(videoUri);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // wasPlaying is true after a task loads, so the first resume plays; later resumes follow
        // the state captured in onPause.
        if (wasPlaying) {
            videoView.start();
        } else {
            videoView.pause();
        }
        requestAudioFocus();
        getActivity().registerReceiver(
                timeTickReceiver,
                new IntentFilter(Intent.ACTION_TIME_TICK)
        );
        uiHelper.setVisibilityListener(uiHiderListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(timeTickReceiver);
        // State is captured and saved only once a video has a known duration; before that,
        // wasPlaying keeps its earlier value.
        if (videoView.getDuration() > 0) {
            wasPlaying = videoView.isPlaying();
            savePlayRecord();
        }
        videoView.pause();
        abandonAudioFocus();
        uiHelper.setVisibilityListener(null);
    }

    @Override
    public void onStop() {
        super.onStop();
        LOG.debug("onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(headsetReceiver);
        MediaServerController.getInstance().removeServiceListener(this);
        if (hardwareDecodeMode != null) {
            PlaybackSettings settings = PlaybackSettings.getInstance(getActivity());
            settings.setVideoDecoder(hardwareDecodeMode);
        }
    }

    /**
     * Finishes the screen when no play URI can be resolved; on success it builds a fresh playlist
     * and marks playback to start on resume.
     */
    private void loadTaskInfo() {
        TaskInfo taskInfo = getTaskInfo();
        if (taskInfo != null) {
            videoUri = MediaServerController.getInstance().getPlayUri(taskInfo);
        }

        if (videoUri != null) {
            playlist = new LocalPlaylist(taskInfo);
            this.wasPlaying = true;
        } else {
            finish();
        }
    }

    private void initViews() {
        LOG.debug("init views.");

        bufferingView = findView(R.id.buffering);
        // The buffering indicator shows from the start until onPrepared hides it.
        bufferingView.setVisibility(View.VISIBLE);

        playButton = (ImageButton) findView(R.id.ib_play);
        retryText = (TextView) findView(R.id.tv_repeat);

        retryText.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);

        mediaController = new MediaControllerView(getActivity(), this, true);
        // playlist can still be null here if the service was not connected; onPlaylistChanged sets
        // it again.
        mediaController.setPlayList(playlist);

        videoView = (VideoView) findView(R.id.video);
        // fullscreenFlags is a static value of 2 passed unchanged to the controller factory.
        uiHelper = FullscreenController.create(getActivity(), videoView, fullscreenFlags);
        // The helper is set up and put into fullscreen before the controller receives it as its UI
        // hider.
        uiHelper.setup();
        uiHelper.enterFullscreen();
        mediaController.setUiHider(uiHelper);
        videoView.setMediaController(mediaController);
        videoView.setOnPreparedListener(preparedListener);
        videoView.setOnCompletionListener(completionListener);
        videoView.setOnErrorListener(errorListener);
        videoView.setSurfaceListener(surfaceCallback);

        // The adapter links the controller's buttons to this callback and the video view.
        mediaController.setPlayerControl(new PlayerControlAdapter(this, mediaController, videoView));
        mediaController.setOnClickPannelListener(panelListener);
    }

    private void startPlayback(Uri videoUri) {
        LOG.debug("start play video. uri={}", this.videoUri);

        // A null URI shows a short toast and closes the screen instead of starting.
        if (videoUri != null) {
            mediaController.setVideoTitle(playlist.getDisplayTitle());
            videoView.setVideoURI(videoUri);
            videoView.start();

            // surfaceCreated does not fire again for a surface that already exists, so the session
            // starts here in that case.
            if (surfaceReady) {
                onVideoStarted();
            }
        } else {
            showToast("无法播放此视频", Toast.LENGTH_SHORT);
            finish();
        }
    }

    private boolean isServiceConnected() {
        return MediaServerController.getInstance().getService() != null;
    }

    private TaskInfo getTaskInfo() {
        Bundle bundle = getArguments();
        // Requires fragment arguments; TASK_TAG names the download task to play.
        String taskTag = bundle.getString("TASK_TAG");

        TaskInfo taskInfo = null;
        // Returns null when the service is not connected or the remote call fails; on failure the
        // screen is also closed with a toast.
        try {
            if (isServiceConnected()) {
                taskInfo = MediaServerController.getInstance().getService().getTaskByName(taskTag);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            showToast("无法播放此视频", Toast.LENGTH_SHORT);
            finish();
        }
        return taskInfo;
    }

    private void requestAudioFocus() {
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // A new listener is made on each request and only logs changes, so losing focus does not
        // pause playback.
        audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                LOG.debug("audio focus changed. focus={}", focusChange);
            }
        };

        int result = audioManager.requestAudioFocus(
                audioFocusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
        );
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            LOG.debug("request audio focus success.");
        } else {
            LOG.warn("request audio focus failed.");
        }
    }

    /**
     * Does nothing unless a request is outstanding; clearing the listener afterwards makes a
     * repeated call harmless.
     */
    private void abandonAudioFocus() {
        if (audioFocusListener != null) {
            AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            int result = audioManager.abandonAudioFocus(audioFocusListener);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                LOG.debug("abandon audio focus success.");
            } else {
                LOG.debug("abandon audio focus failed.");
            }
            audioFocusListener = null;
        }
    }

    private void savePlayRecord() {
        // Needs a known duration and a current item; the single record per movie id is overwritten
        // with the current episode, path and position.
        if (videoView.getDuration() > 0 && playlist.getCurrentItem() != null) {
            LocalPlayRecordDao dao = new LocalPlayRecordDao(getActivity());

            LocalPlayRecord record = dao.findOrCreateByMovieId(playlist.getMovieId());
            record.name = playlist.getDisplayTitle();
            record.path = videoUri.toString();
            record.episode = playlist.getEpisodeNumber();
            record.totalEpisode = playlist.getSerialCount();
            record.position = videoView.getCurrentPosition();
            record.movieId = playlist.getMovieId();
            record.duration = videoView.getDuration();
            dao.save(record);

            LOG.debug("save local play record. record={}", record);
        }
    }

    private void restorePlayRecord() {
        LOG.debug("restorePlayRecord");

        int pos = 0;
        LocalPlayRecordDao dao = new LocalPlayRecordDao(getActivity());
        // updateEpisode returns the movie's record for this episode; only an existing, unfinished
        // record more than 5 s in is used, rewound by 5 s. For example, 65000 ms seeks to 60000,
        // while 4000 ms starts at 0.
        LocalPlayRecord record = dao.updateEpisode(playlist.getMovieId(), playlist.getEpisodeNumber());
        if (!record.isNewRecord() && !record.isFinished()) {
            LOG.debug("restore play record. record={}", record);
            if (record.position > 5000) {
                pos = record.position - 5000;
            }
        }

        if (pos > 0) {
            videoView.seekTo(pos);
        }
    }

    private long getElapsedTime() {
        // A negative difference is clamped to 0.
        long elapsedTime = SystemClock.uptimeMillis() - startTime;
        if (elapsedTime < 0) {
            return 0;
        }
        return elapsedTime;
    }

    public void onVideoStarted() {
        LOG.debug("video start. position={}", videoView.getCurrentPosition());

        startTime = SystemClock.uptimeMillis();
        bufferingTime = 0;
        bufferingCount = 0;
        // Resets the buffering stats so each started video, reload or episode change reports its
        // own numbers.
        playing = true;
    }

    @Override
    public void onVideoEnded() {
        LOG.debug("video end.");
        // A VvEvent is sent only when a playlist and current item exist; referer comes from the
        // REFERER argument and quality from the item's quality index. playing is cleared in every
        // case.
        if (playlist != null) {
            final Bundle bundle = getArguments();
            VvEvent.Referer referer = VvEvent.Referer.getReferer(bundle.getInt("REFERER"));
            PlayItem item = playlist.getCurrentItem();
            if (item != null) {
                VvEvent event = new VvEvent(
                        getActivity(),
                        referer,
                        null,
                        SourceHosts.SourceHost.getSourceHost(playlist.getCurrentIndex()),
                        getElapsedTime(),
                        false,
                        playlist.getMovieId(),
                        VvEvent.Quality.getQuality(item.getQualityIndex()),
                        bufferingTime,
                        bufferingCount
                );
                Reporter.getInstance().report(event);
            }
        }
        playing = false;
    }

    private void playNext() {
        // Saves the position of the episode being left before the playlist advances.
        savePlayRecord();

        // This assumes hasNext was checked or a next item exists.
        videoUri = playlist.next().getUri();
        startPlayback(videoUri);
    }

    /**
     * 显示重试按钮.
     */
    protected void showRetry() {
        playButton.setVisibility(View.GONE);
        retryText.setVisibility(View.VISIBLE);
        bufferingView.setVisibility(View.GONE);
        retryText.setText(getString(R.string.player_retry));
        Drawable drawable = getDrawable(R.drawable.player_retry_selector);
        // setCompoundDrawables draws using the drawable's own bounds, so the intrinsic size must
        // be set or the icon has no size.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        retryText.setCompoundDrawables(drawable, null, null, null);
    }

    /**
     * 加载视频.
     */
    private void loadVideo(Uri videoUrl, int pos) {
        // Used by the decoder switch: it shows buffering, restarts session stats and seeks to pos
        // when positive; a null URL is ignored.
        if (videoUrl != null) {
            bufferingView.setVisibility(View.VISIBLE);
            videoView.setVideoURI(videoUrl);
            videoView.start();
            onVideoStarted();

            if (pos > 0) {
                videoView.seekTo(pos);
            }
        }
    }

    @Override
    public void onPlaylistChanged() {
        loadTaskInfo();
        if (playlist == null) {
            // no such task: loadTaskInfo has closed the screen
            return;
        }

        LocalPlayRecordDao dao = new LocalPlayRecordDao(getActivity());
        LocalPlayRecord record = dao.findOrCreateByMovieId(playlist.getMovieId());
        // Jumps to the episode last saved for this movie when it differs, for example a saved
        // episode of 3 while the playlist is at 1 loads episode 3; negative saved episodes are
        // skipped.
        if (record.episode > -1 && record.episode != playlist.getEpisodeNumber()) {
            playlist.loadEpisode(record.episode);
            this.videoUri = playlist.getCurrentItem().getUri();
        }
        // The controller may have received a null playlist in initViews, so it is given the loaded
        // one before playback starts.
        mediaController.setPlayList(playlist);
        startPlayback(videoUri);
    }

    @Override
    public void onServiceDisconnected() {
        LOG.debug("media server disconnected");
    }
}
