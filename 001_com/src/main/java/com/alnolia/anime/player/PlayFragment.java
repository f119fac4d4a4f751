/*
 * Plays the current episode of the shared playlist in a VideoView and keeps the surrounding UI,
 * saved progress and statistics in step with it. onCreate takes the MoviePlaylist from
 * PlayerManager. parsePageUrl asks the episode player to resolve a stream, and videoUriListener
 * passes the result to playUri, which starts the VideoView. Media callbacks then switch between
 * the buffering bar, the play button and the retry or replay layer. The saved play record is
 * restored on prepare and written on minute ticks, pause and source changes. Surface creation and
 * destruction and episode switches bracket a timed playback that onVideoEnd reports, and actions
 * that may use mobile data go through NetworkStateManager.runWithMobileConfirm.
 */
package com.alnolia.anime.player;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.logging.Logger;
import com.alnolia.anime.R;
import com.alnolia.anime.base.BaseFragment2;
import com.alnolia.anime.app.CountryDetector;
import com.alnolia.anime.app.KankanApplication;
import com.alnolia.anime.data.Source;
import com.alnolia.anime.database.MovieUpdateInfo;
import com.alnolia.anime.database.MovieUpdateInfoDao;
import com.alnolia.anime.database.PlayRecord;
import com.alnolia.anime.database.PlayRecordDao;
import com.alnolia.anime.source.SourceHosts;
import com.alnolia.anime.stat.PlayFailEvent;
import com.alnolia.anime.stat.Reporter;
import com.alnolia.anime.stat.VvEvent;
import com.alnolia.anime.support.FullscreenController;
import com.alnolia.anime.support.NetworkStateManager;
import com.alnolia.anime.support.PlaybackSettings;
import com.alnolia.anime.support.ToastUtils;
import com.alnolia.anime.widget.PlayerController;
import com.alnolia.anime.widget.VideoView;
import com.alnolia.media.MediaPlayer;

public class PlayFragment extends BaseFragment2 implements VideoEndListener {
    private static final Logger log = Logger.getLogger(PlayFragment.class);

    /**
     * Flags passed to the fullscreen controller when it is created.
     */
    private static int fullscreenFlags = 2;

    /**
     * The view fields are bound in initViews, which runs from onActivityCreated; the media
     * listeners that use them are attached there too, so they cannot fire earlier.
     */
    private VideoView videoView;
    private PlayerController controller;
    private ProgressBar bufferingBar;
    private RelativeLayout repeatLayout;
    private ImageButton playButton;
    private View playLabel;
    private TextView repeatText;
    /**
     * Null only when PlayerManager had no playlist, in which case onCreate finishes the fragment;
     * the paths that use it check for null first.
     */
    private MoviePlaylist playList;

    /**
     * Set by requestAudioFocus in onResume and cleared by abandonAudioFocus in onPause; null tells
     * abandonAudioFocus there is nothing to release.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;

    private PlayRecordDao playRecordDao;
    private MovieUpdateInfoDao movieUpdateDao;

    /**
     * Statistics for one timed playback: markVideoStart resets all three, and onVideoEnd sends
     * them in a VvEvent. playStartTime is in uptime milliseconds.
     */
    private long playStartTime;
    private long bufferingTime;
    private int bufferingCount;

    /**
     * 播放的视频是否已经开始播放
     */
    private boolean videoStarted;


    /**
     * Created in setupController. onResume attaches visibilityListener to it and onPause detaches
     * it, so the control panel only follows the system bars while the fragment is resumed.
     */
    private FullscreenController uiHider;

    /**
     * Updated in onPause only when the video has a known duration; true lets onResume restart
     * playback, false makes onPrepared hide the buffering bar.
     */
    private boolean needPlayingWhenResume = true;
    /**
     * Only ever set to true (in onPause), so the first onResume after creation starts nothing; the
     * first start comes from onActivityCreated instead.
     */
    private boolean wasPaused = false;
    /**
     * When true, onPrepared seeks to the saved position. Paths that pick their own start point
     * (replay, episode switch, an explicit seek in playUri) clear it, and onPrepared sets it back
     * to true after each prepare.
     */
    private boolean restoreRecord = true;

    /**
     * 切换后的解码方式
     */
    private PlaybackSettings.DecoderType decodeMode;

    /**
     * Zero means not measured yet; it is filled once and only used below Jelly Bean.
     */
    private int statusBarHeight;

    private Resources resources;

    /**
     * Mirrors the system bar visibility onto the control panel, skipping show or hide calls that
     * would not change its state.
     */
    private FullscreenController.VisibilityListener visibilityListener = new FullscreenController.VisibilityListener() {

        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
        @Override
        public void onVisibilityChanged(boolean show) {
            if (show && controller != null) {
                if (!controller.isShowing()) {
                    log.debug("PlayFragment onVisibilityChange show()");
                    controller.show();
                }
            } else if (controller != null && controller.isShowing()) {
                log.debug("PlayFragment onVisibilityChange hide()");
                controller.hide();
            }
        }
    };

    /**
     * Registered in onCreate, before the views exist, hence the null check on videoView. The -1
     * default covers a missing extra and, like a plug-in event, leaves playback alone.
     */
    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra("state", -1);
            log.debug("headset plug state changed. state={}", state);
            if (state == 0 && videoView != null && videoView.isPlaying()) { // headset unplugged
                videoView.pause();
                log.info("headset unplugged. pause video playback.");
            }
        }
    };

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            log.debug("onPrepared");
            // A decoder chosen by the user wins. Otherwise hardware decoding is only switched on
            // when the settings ask for it and the player reports support.
            if (decodeMode != null) {
                mediaPlayer.enableVideoHardwareDecoder(decodeMode==PlaybackSettings.DecoderType.HARD);
            } else if (PlaybackSettings.getInstance(getActivity()).isHardDecoder()
                    && mediaPlayer.isVideoHardwareDecoderSupported()) {
                mediaPlayer.enableVideoHardwareDecoder(true);
            }

            // Seeks to the saved position unless a caller already placed this playback, then
            // re-arms the restore for the next prepare.
            if (restoreRecord)  restorePlayRecord();
            restoreRecord = true;
            // Set on each prepared player so that its buffering messages reach infoListener.
            mediaPlayer.setOnInfoListener(infoListener);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                if(0 == statusBarHeight)
                    statusBarHeight = ToastUtils.getStatusBarHeight(getActivity());
                controller.setStatusBarHeight(statusBarHeight);
                }
            hideRepeatLayer();

            // When playback was not running before the pause, nothing will start now, so the
            // spinner shown by surfaceCreated is removed.
            if (!needPlayingWhenResume) {
                bufferingBar.setVisibility(View.GONE);
            }

            // If the system bars are showing when the video becomes ready, fullscreen is entered
            // again.
            if(uiHider.areBarsVisible()) {
                uiHider.enterFullscreen();
            }
        }
    };

    private final MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {

        @Override
        public boolean onInfo(MediaPlayer mp, int msg, int extra) {
            // Returns true only for the three codes handled below; any other message returns
            // false.
            boolean isHandled = false;
            log.trace("on info msg={}, extra={}", msg, extra);
            switch (msg) {
                case 701: // 开始缓冲
                    hideRepeatLayer();
                    bufferingBar.setVisibility(View.VISIBLE);
                    // Only buffering starts whose extra is 2 count toward bufferingCount.
                    if (extra==2) {
                        bufferingCount++;
                    }
                    isHandled = true;
                    break;
                case 702: // 缓冲结束
                    bufferingBar.setVisibility(View.GONE);
                    isHandled = true;
                    break;
                case 1002: // 缓冲类型
                    switch (extra) {
                        case 0: // 首次缓冲
                            // Delay from markVideoStart to this message. For example, a start at
                            // uptime 10000 ms and this message at 12500 ms store 2500.
                            bufferingTime = SystemClock.uptimeMillis() - playStartTime;
                            log.trace("on info extra={}, buffering time={}", "BUFFERING_TYPE_FIRST", bufferingTime);
                            break;

                        default:
                            break;
                    }
                    isHandled = true;
                    break;
                default:
            }
            return isHandled;
        }
    };

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            log.debug("onCompletion");
            // playNextEpisode also reports the finished playback through onVideoEnd before it
            // moves on.
            bufferingBar.setVisibility(View.GONE);
            // If no further episode is found, the replay layer is shown.
            boolean playNext = playNextEpisode();
            if (!playNext) {
                showReplay();
            }
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            String errorTips = resources.getString(R.string.failed_to_play_tips);
            showToast(errorTips, Toast.LENGTH_SHORT);

            showRetry();

            // The failure is reported only when the playlist, its movie and the current source are
            // all present; the retry layer and toast appear in every case.
            if (playList != null) {
                Source source = playList.getSource(playList.getCurrentIndex());
                if (playList.getMovie() != null && source != null) {
                    // The failure code joins both player values with an underscore, so what 1 and
                    // extra 5 give "1_5".
                    PlayFailEvent event = new PlayFailEvent(getActivity(),
                            SourceHosts.SourceHost.getSourceHost(source.name),
                            playList.getMovieId(),
                            playList.getEpisodeNumber(), what + "_" + extra);
                    Reporter.getInstance().report(event);
                }
            }

            // Returning true reports the error as handled to the player.
            return true;
        }
    };

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            log.debug("surface destroyed.");
            // Reports only if a playback was marked as started, so a surface lost before any start
            // sends nothing.
            if (videoStarted) {
                onVideoEnd();
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            log.debug("surface created");
            bufferingBar.setVisibility(View.VISIBLE);
            // Each new surface begins a new timed playback for the statistics.
            markVideoStart();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            log.trace("surface changed. format={} width={} height={}", format, width, height);
        }
    };

    private final BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_TIME_TICK arrives once a minute while it is registered (onResume to onPause),
            // which saves progress periodically.
            savePlayRecord();
        }
    };

    private PlayerController.OnClickPanelListener panelListener = new PlayerController.OnClickPanelListener() {

        @Override
        public void onBackClick() {
            finish();
        }

        // Plays the new stream and seeks to the given position once mobile data use is confirmed.
        @Override
        public void onSwitchUri(Uri uri, int position) {
            NetworkStateManager.getInstance().runWithMobileConfirm(getActivity(), new Runnable() {

                @Override
                public void run() {
                    playUri(uri, position);
                }
            });
        }

        @Override
        public void onDecoderChanged(final PlaybackSettings.DecoderType decoderType, Uri uri, final int position) {
            // Stored at once; the activity is recreated in the confirmation callback.
            decodeMode = decoderType;
            NetworkStateManager.getInstance().runWithMobileConfirm(getActivity(), new Runnable() {

                @Override
                public void run() {
                    getActivity().recreate();
                }
            });
        }

        @Override
        public void onSourceChanged(int sourcePosition) {
            // Saves the record so the newly selected source name is stored.
            savePlayRecord();
        }

        @Override
        public void onNextClick() {
            requestNext();

        }

        @Override
        public void onPreviousClick() {
            requestPrevious();

        }
    };

    private EpisodePlayer.UriCallback videoUriListener = new EpisodePlayer.UriCallback() {

        @Override
        public void onUriReady(Uri uri) {
            log.debug("video uri is {}.", uri);
            // Position 0 skips the seek in playUri and keeps restoreRecord as it is, so onPrepared
            // may still resume from the saved record.
            playUri(uri, 0);
        }
    };

    /**
     * Shared by the play button and the retry or replay text, always behind the mobile data
     * confirmation.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NetworkStateManager.getInstance().runWithMobileConfirm(getActivity(), playToggleAction);
        }
    };

    private Runnable playToggleAction = new Runnable() {
        @Override
        public void run() {
            hidePlayButton();
            hideRepeatLayer();
            // A finished video is restarted from the start: restoreRecord is cleared so onPrepared
            // does not jump back to the saved position.
            if (videoView.isPlaybackCompleted()) {
                videoView.resume();
                videoView.start();
                restoreRecord = false;
            } else if (videoView.isInPlaybackState()) {
                videoView.start();
            } else {
                // No usable player state, so the stream is resolved again from the playlist.
                parsePageUrl();
            }
        }
    };

    private NetworkStateManager.NetworkStateListener networkListener = new NetworkStateManager.NetworkStateListener() {

        @Override
        public void onNetworkChanged(NetworkInfo networkInfo) {
            // With no active network, only the confirmation flow runs, with nothing to do
            // afterwards.
            if (networkInfo == null) {
                NetworkStateManager.getInstance().runWithMobileConfirm(getActivity(), null);
            } else if (networkInfo.getType()==ConnectivityManager.TYPE_MOBILE && videoView.isPlaying()
                    && !NetworkStateManager.getInstance().isMobileAllowed()) {
                // Playback on mobile data that is not allowed is paused and resumes only when the
                // user confirms.
                videoView.pause();
                NetworkStateManager.getInstance().runWithMobileConfirm(getActivity(), new Runnable() {
                    @Override
                    public void run() {
                        videoView.start();
                    }
                });
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The playlist's resolved stream addresses come back through videoUriListener.
        playList = (MoviePlaylist) PlayerManager.getInstance().getPlaylist();
        if (playList != null) {
            playList.setUriCallback(videoUriListener);
        } else {
            // finish() does not stop the rest of onCreate; the later code checks playList before
            // using it.
            finish();
        }
        resources = getResources();
        playRecordDao = new PlayRecordDao(getActivity());
        movieUpdateDao = new MovieUpdateInfoDao(getActivity());
        // Paired with the unregister in onDestroy.
        getActivity().registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_player, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run first: every listener and view used below is set up here.
        initViews();

        NetworkStateManager networkStateManager = NetworkStateManager.getInstance();
        // The play button is shown first when mobile data is not allowed or the device is outside
        // China. The confirm callback hides it again once playback is allowed.
        if (networkStateManager.isMobileConnected() && !networkStateManager.isMobileAllowed()
                || CountryDetector.getInstance().isOutsideChina()) {
            showPlayButton();
        }

        // The first stream is resolved only after any mobile data confirmation, which also hides
        // the play button shown above.
        NetworkStateManager.getInstance().runWithMobileConfirm(getActivity(), new Runnable() {
            @Override
            public void run() {
                hidePlayButton();
                parsePageUrl();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        if (needPlayingWhenResume) {
            // After a real pause, playback restarts once confirmed. If confirmation is refused and
            // nothing was loaded, the play button is shown again.
            if(wasPaused) {
                NetworkStateManager.getInstance().runWithMobileConfirm(getActivity(), new Runnable() {
                    @Override
                    public void run() {
                        videoView.start();
                        hidePlayButton();
                    }
                }, new Runnable() {

                    @Override
                    public void run() {
                        if (!videoView.isInPlaybackState()) {
                            showPlayButton();
                     }

                    }
                });

              }
        } else if(videoView.isPlaying()) {
            // When resuming is not wanted and the view still reports playing, it is started and
            // then paused at once.
            videoView.start();
            videoView.pause();
        }
        // Audio focus, the time tick receiver, the network listener and the visibility listener
        // are all released again in onPause.
        requestAudioFocus();
        getActivity().registerReceiver(timeTickReceiver,
                new IntentFilter(Intent.ACTION_TIME_TICK));

        NetworkStateManager.getInstance().addListener(networkListener);
        uiHider.setVisibilityListener(visibilityListener);
    }

    @Override
    public void onPause() {
        super.onPause();

        NetworkStateManager.getInstance().removeListener(networkListener);
        getActivity().unregisterReceiver(timeTickReceiver);
        // A duration of zero or less means no media is loaded, so the previous resume decision is
        // kept.
        if (videoView.getDuration() > 0) {
            needPlayingWhenResume = videoView.isPlaying();
            log.debug("mNeedPlayingWhenResume={}", needPlayingWhenResume);
        }
        // Marks that the next onResume follows a real pause.
        wasPaused = true;
        videoView.pause();
        abandonAudioFocus();

        // Saved after pausing, so the stored position is where playback stopped.
        savePlayRecord();
        uiHider.setVisibilityListener(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the receiver registered in onCreate, then the playlist.
        getActivity().unregisterReceiver(headsetReceiver);

        if (playList != null)
            playList.release();

        // Persists a decoder the user chose during this session.
        if (decodeMode != null)
            PlaybackSettings.getInstance(getActivity()).setVideoDecoder(decodeMode);
    }

    /**
     * 显示播放按钮
     */
    private void showPlayButton() {
        // Shows the start prompt and clears the repeat layer and buffering bar.
        playButton.setVisibility(View.VISIBLE);
        playLabel.setVisibility(View.VISIBLE);
        repeatLayout.setVisibility(View.GONE);
        bufferingBar.setVisibility(View.GONE);
    }

    /**
     * 显示重试蒙板
     */
    private void showRetry() {
        // The retry and replay layers share one view and differ only in their text and icon.
        playButton.setVisibility(View.GONE);
        playLabel.setVisibility(View.GONE);
        repeatLayout.setVisibility(View.VISIBLE);
        bufferingBar.setVisibility(View.GONE);

        repeatText.setText(resources.getString(R.string.player_retry));
        Drawable retryIcon = resources.getDrawable(R.drawable.player_retry_selector);
        // setCompoundDrawables draws with the drawable's own bounds, so the bounds are set to the
        // intrinsic size first.
        retryIcon.setBounds(0, 0, retryIcon.getIntrinsicWidth(), retryIcon.getIntrinsicHeight());
        repeatText.setCompoundDrawables(retryIcon, null, null, null);
    }

    /**
     * 显示重播蒙板
     */
    private void showReplay() {
        // Shown when playback completes and no later episode yields a playable item.
        playButton.setVisibility(View.GONE);
        playLabel.setVisibility(View.GONE);
        repeatLayout.setVisibility(View.VISIBLE);
        bufferingBar.setVisibility(View.GONE);

        repeatText.setText(resources.getString(R.string.player_replay));
        Drawable retryIcon = resources.getDrawable(R.drawable.player_replay_selector);
        retryIcon.setBounds(0, 0, retryIcon.getIntrinsicWidth(), retryIcon.getIntrinsicHeight());
        repeatText.setCompoundDrawables(retryIcon, null, null, null);
    }

    /**
     * 隐藏播放按钮
     */
    private void hidePlayButton() {
        playButton.setVisibility(View.GONE);
        playLabel.setVisibility(View.GONE);
    }

    /**
     * 隐藏重播蒙板
     */
    private void hideRepeatLayer() {
        repeatLayout.setVisibility(View.GONE);
    }

    /**
     * 获取上一次播放记录
     */
    private PlayRecord getPlayRecord(int movieId) {
        // Always returns a record; a fresh one reports isNewRecord(), which the callers use to
        // tell that nothing was saved before.
        return playRecordDao.findOrCreateByMovieId(movieId);
    }

    /**
     * 设置Controller
     */
    private void setupController() {
        // Order matters: the controller gets its control adapter, the fullscreen controller is
        // built over the video view and passed to it, and only then is the controller attached to
        // the view.
        controller.setPlayerControl(new PlayerControlAdapter(this, controller, videoView));

        controller.setOnClickPannelListener(panelListener);
        if (playList != null) {
            controller.setVideoTitle(playList.getDisplayTitle());
            controller.setPlayList(playList);
        }
        uiHider = FullscreenController.create(getActivity(), videoView, fullscreenFlags);
        uiHider.setup();
        uiHider.enterFullscreen();
        controller.setUiHider(uiHider);
        videoView.setMediaController(controller);

    }

    /**
     * 初始化界面
     */
    private void initViews() {
        log.debug("init views.");
        // The controller is built here and wired by setupController before the media listeners are
        // added.
        videoView = (VideoView) findView(R.id.video);
        controller = new PlayerController(getActivity(), this);
        setupController();

        videoView.setOnPreparedListener(preparedListener);
        videoView.setOnCompletionListener(completionListener);
        videoView.setOnErrorListener(errorListener);
        videoView.setSurfaceListener(surfaceCallback);

        bufferingBar = (ProgressBar) findView(R.id.buffering);
        playButton = (ImageButton) findView(R.id.ib_play);
        playLabel = findView(R.id.ib_play_label);
        repeatText = (TextView) findView(R.id.tv_repeat);
        repeatText.setOnClickListener(retryClickListener);
        repeatLayout = (RelativeLayout) findView(R.id.rlayout_repeat);
        // The play button shares the retry handler, so a press runs playToggleAction.
        playButton.setOnClickListener(retryClickListener);
    }

    /**
     * 开始解析视频的地址
     */
    private void parsePageUrl() {
        log.debug("parse page url.");
        // Stops the current stream first; the new address arrives asynchronously through
        // videoUriListener.
        videoView.stopPlayback();
        if (playList != null) {
            // Without a current player nothing is started and the buffering bar is left as it is.
            EpisodePlayer player = playList.getCurrentPlayer();
            if (player != null) {
                player.start();
                bufferingBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 获取音频焦点
     */
    private void requestAudioFocus() {
        AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // A new listener is made on each call; it only logs focus changes.
        audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

            @Override
            public void onAudioFocusChange(int focusChange) {
                log.debug("audio focus changed. focus={}", focusChange);
            }
        };
        // Asks for transient focus on the music stream; a refusal is only logged, and playback
        // goes on.
        int result = am.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            log.debug("request audio focus success.");
        } else {
            log.warn("request audio focus failed.");
        }
    }

    private void abandonAudioFocus() {
        // The listener is cleared after the call, so a second call does nothing.
        if (audioFocusListener != null) {
            AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            int result = am.abandonAudioFocus(audioFocusListener);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                log.debug("abandon audio focus success.");
            } else {
                log.debug("abandon audio focus failed.");
            }
            audioFocusListener = null;
        }
    }

    private void savePlayRecord() {
        // Nothing is saved without a playlist and a current player.
        if (playList != null && playList.getCurrentPlayer() != null) {
            PlayRecord record = getPlayRecord(playList.getMovieId());
            // A save happens for a new record, an episode change, or a loaded video. For example,
            // with a record for episode 3 and episode 3 still loading (duration 0), the save is
            // skipped and the stored position is kept.
            if (record.isNewRecord() || record.episode != playList.getEpisodeNumber()
                    || videoView.getDuration() > 0) {
                record.source = playList.getSelectedSource().name;
                record.episode = playList.getEpisodeNumber();
                record.totalEpisode = playList.getTotalEpisodeCount();
                record.name = playList.getTitle();
                record.position = videoView.getCurrentPosition();
                record.duration = videoView.getDuration();
                playRecordDao.save(record);

                // Playing the movie also marks its update info as normal and stores the current
                // episode count.
                MovieUpdateInfo info = movieUpdateDao.findOrCreateByMovieId(record.movieId);
                info.update = MovieUpdateInfo.STATE_NORMAL;
                info.updateEpisode = playList.getEpisodeCount();
                movieUpdateDao.save(info);
                log.debug("save play record. record={}", record);
            }
        }
    }

    /**
     * 恢复上一次的播放信息
     */
    private void restorePlayRecord() {
        // Only a saved record for the same episode is restored.
        if (playList != null && playList.getCurrentPlayer() != null) {
            PlayRecord record = getPlayRecord(playList.getMovieId());
            if (!record.isNewRecord() && record.episode == playList.getEpisodeNumber()) {
                log.debug("restore play record. record={}", record);
                // 回退5秒
                int position = record.position - 5000;
                // Playback resumes 5 seconds early: a saved position of 65000 ms seeks to 60000. A
                // position of 3000 gives -2000 and no seek, and a finished record gives 0, so it
                // starts from the beginning.
                if (record.isFinished())
                    position = 0;
                if (position > 0)
                    videoView.seekTo(position);
            }
        }
    }

    /**
     * Starts a timed playback: called when a surface is created and when playUri starts a stream.
     */
    public void markVideoStart() {
        log.debug("video start. position={}", videoView.getCurrentPosition());
        playStartTime = SystemClock.uptimeMillis();
        bufferingTime = 0;
        bufferingCount = 0;
        videoStarted = true;
    }

    /**
     *
     * @return 播放的时长
     */
    private long getElapsedTime() {
        // Clamped at zero so a negative difference never reaches the report.
        long t = SystemClock.uptimeMillis() - playStartTime;
        if (t < 0) {
            t = 0;
        }

        return t;
    }

    private String[] getSourceTags() {
        // Uses the movie's tags and appends the app user id when there is one. For example, tags
        // {a, b} with an id give {a, b, id}; without an id the movie's own array is returned.
        String[] srcTags = playList.getMovie().tags;
        String userId = KankanApplication.instance.getAppUserId();
        String[] desTags;
        if (userId != null) {
            desTags = new String[srcTags.length + 1];
            System.arraycopy(srcTags, 0, desTags, 0, srcTags.length);
            desTags[desTags.length - 1] = userId;
        } else {
            desTags = srcTags;
        }

        return desTags;
    }

    @Override
    public void onVideoEnd() {
        log.debug("video end.");
        if (playList != null) {
            // The referer and subject id come from the fragment arguments under "REFERER" and
            // "SUBJECT_ID".
            VvEvent.Referer referer = VvEvent.Referer.getReferer(getArguments().getInt("REFERER"));
            Source source = playList.getSource(playList.getCurrentIndex());
            PlayItem item = playList.getCurrentPlayer();

            // The view event is sent only when both the current source and its player exist;
            // otherwise it is just logged.
            if (source != null && item != null) {
                int subjectId = getArguments().getInt("SUBJECT_ID");
                String[] tags = getSourceTags();

                Reporter.getInstance().report(
                        new VvEvent(getActivity(), referer, VvEvent.parseCategories(tags),
                                SourceHosts.SourceHost.getSourceHost(source.name),
                                getElapsedTime(), true, playList.getMovieId(),
                                VvEvent.Quality.getQuality(item.getQuality()),
                                bufferingTime, bufferingCount, subjectId));
            } else {
                log.warn("source={},videoItem={}", source, item);
            }
        }

        // Always cleared, so surfaceDestroyed does not report the same playback again.
        videoStarted = false;
    }

    /**
     * 直接使用流量时切换视频
     */
    private void requestNext() {
        // The panel buttons go through the mobile data confirmation, while completion calls
        // playNextEpisode directly.
        NetworkStateManager.getInstance().runWithMobileConfirm(getActivity(), new Runnable() {

            @Override
            public void run() {
                playNextEpisode();
            }
        });
    }

    /**
     * 直接使用流量时切换视频
     */
    private void requestPrevious() {
        NetworkStateManager.getInstance().runWithMobileConfirm(getActivity(), new Runnable() {

            @Override
            public void run() {
                playPreviousEpisode();
            }
        });
    }

    /**
     * 播放下一集
     *
     * @return 是否播放下一集
     */
    private boolean playNextEpisode() {
        // The finished episode is reported before the playlist moves, so the statistics describe
        // the old episode.
        onVideoEnd();
        if (playList != null) {
            PlayItem item;
            // Walks forward until an episode yields a playable item or the list runs out.
            // Episodes without an item are skipped.
            for (item = null; item == null && playList.hasNext(); item = playList.next());
            // On success the new title is shown, the next stream is resolved, and restoreRecord is
            // cleared so the new episode starts from the beginning.
            if (item != null) {
                controller.setVideoTitle(playList.getDisplayTitle());
                parsePageUrl();
                needPlayingWhenResume = true;
                restoreRecord = false;
                return true;
            }
        }
        return false;

    }

    /**
     * 播放上一集
     *
     * @return 是否播放上一集
     */
    private boolean playPreviousEpisode() {
        // Mirrors playNextEpisode, walking backward.
        onVideoEnd();
        if (playList != null) {
            PlayItem item;
            // Episodes that yield no playable item are skipped until one does or the start of the
            // list is reached.
            for (item = null; item == null && playList.hasPrevious(); item = playList.previous());
            if (item != null) {
                controller.setVideoTitle(playList.getDisplayTitle());
                parsePageUrl();
                needPlayingWhenResume = true;
                restoreRecord = false;
                return true;
            }
        }
        return false;
    }

    private void playUri(Uri uri, int position) {
        // A null address shows the retry layer and a failure toast instead of playing.
        if (uri != null) {
            bufferingBar.setVisibility(View.VISIBLE);
            videoView.setVideoURI(uri);
            videoView.start();
            markVideoStart();
            // A positive position seeks there and stops onPrepared from overriding it with the
            // saved record. For example, switching streams at 120000 ms continues at 120000.
            if (position > 0) {
                videoView.seekTo(position);
                restoreRecord = false;
            }
        } else {
            showRetry();
            String errorTips = resources.getString(R.string.failed_to_play_tips);
            showToast(errorTips, Toast.LENGTH_SHORT);
        }
    }

}
