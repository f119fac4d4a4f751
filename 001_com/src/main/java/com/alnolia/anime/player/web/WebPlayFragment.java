/*
 * Loads the current playlist episode's page into a WebView. In play mode 1 it then hands off to
 * PlayerActivity; in mode 2 it stays on the page and saves a play record on each pause. Two
 * triggers lead to jumpToPlayer. The chrome client sets progressReached once progress reaches 70
 * on an allowed host. A timer started in initWebView makes PlayHandler set jumpRequested if the
 * page is still loading after ten seconds. The jumped flag limits this to one launch, and paused
 * makes a jump wait for onResume.
 */
package com.alnolia.anime.player.web;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.alnolia.logging.Logger;
import com.alnolia.anime.R;
import com.alnolia.anime.base.BaseActivity;
import com.alnolia.anime.base.BaseFragment3;
import com.alnolia.anime.database.PlayRecord;
import com.alnolia.anime.database.PlayRecordDao;
import com.alnolia.anime.player.EpisodePlayer;
import com.alnolia.anime.player.MoviePlaylist;
import com.alnolia.anime.player.PlayerActivity;
import com.alnolia.anime.player.PlayerManager;
import com.alnolia.anime.support.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WebPlayFragment extends BaseFragment3 implements BaseActivity.ActivityListener {
    private final static Logger logger = Logger.getLogger(WebPlayFragment.class);
    /**
     * Delay in milliseconds before the mode-1 timer first fires: 10 * 1000 = 10000, so a page
     * still loading after ten seconds is handed off to the player.
     */
    private static long jumpDelay = 10 * 1000L;
    private String title;
    private int playMode;
    /**
     * Set in onPause and cleared in onResume; jumpToPlayer does nothing while it is true.
     */
    private boolean paused;
    /**
     * Set by onPlayCancelled; once true, progress no longer counts as valid, so only the timer
     * path can still trigger a jump.
     */
    private boolean cancelled;
    private String url = null;
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * False until the first mode-1 onResume, which blocks touches; later resumes let touches
     * through.
     */
    private boolean touchLocked;
    /**
     * jumped guards against a second PlayerActivity launch; progressReached and jumpRequested
     * record which trigger has fired, and either one lets jumpToPlayer proceed.
     */
    private boolean jumped;
    private boolean progressReached;
    private boolean jumpRequested;
    private Handler handler;
    private Timer timer;
    /**
     * Host prefixes, filled in onCreate, that a page must load from for progress alone to trigger
     * the jump.
     */
    private List<String> allowedHosts;

    private PlayRecordDao recordDao;

    /**
     * Only onPageFinished does work here: a finished page cancels the mode-1 timer, so the timed
     * jump applies only to pages still loading.
     */
    private WebViewClient pageClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            logger.debug("OnPagetStarted url={}", url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            logger.info("OnPagetFinished url={}, progresss={}", url, webView.getProgress());
            cancelTimer();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    };

    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            logger.verbose("onProgressChanged  newProgress={}", newProgress);
            if (newProgress >= 70 && !progressReached) {
                logger.debug("valid progress={}", newProgress);
                boolean valid = false;
                for (final String host : allowedHosts) {
                    if (view.getUrl().startsWith("http://" + host)
                            && !cancelled) {
                        valid = true;
                        break;
                    }
                }
                if (valid) {
                    progressReached = true;
                    // The jump is posted 100 ms later rather than made inside the callback;
                    // jumpToPlayer still checks mode, paused and jumped when it runs.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            jumpToPlayer();
                        }
                    }, 100);
                }
            }

            // The bar hides at 100 and reappears for any later lower value, such as when a new
            // page starts loading.
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                if (progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);
            }
        }

    };

    @Override
    public void onAttach(Activity activity) {
        // Registers this fragment as the activity listener so onPlayCancelled reaches it; the cast
        // requires the host to be a WebPlayActivity.
        super.onAttach(activity);
        ((WebPlayActivity) activity).setActivityListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the state saved by onSaveInstanceState says mode 1, the recreated screen is closed
        // instead of loading the page again.
        if (savedInstanceState != null) {
            int mode = savedInstanceState.getInt("playmode");
            if (mode == 1) {
                finish();
            }
        }
        allowedHosts = new ArrayList<String>();
        allowedHosts.add("m.tv.sohu.com");
        allowedHosts.add("m.v.qq.com");
        allowedHosts.add("m.iqiyi.com");
        allowedHosts.add("m.video.example");
        allowedHosts.add("m.letv.com");
        allowedHosts.add("www.tudou.com");
        allowedHosts.add("v.youku.com");
        allowedHosts.add("m.pptv.com");

        // PlayHandler holds this fragment only weakly, so pending timer messages do not keep it
        // reachable.
        handler = new PlayHandler(this);
        recordDao = new PlayRecordDao(getActivity());

        // Reads play mode, title and URL from the shared playlist. With no playlist, url stays
        // null and initWebView finishes the screen.
        MoviePlaylist mlist = (MoviePlaylist) PlayerManager.getInstance().getPlaylist();
        if (mlist != null) {
            EpisodePlayer player = mlist.getCurrentPlayer();
            playMode = mlist.getCurrentSource().playMode;
            // Orientation is chosen from the source's mode before the legacy-device check. A
            // legacy device with a mode-1 source therefore stays in portrait but runs in mode 2.
            if (playMode == 1) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
            if (AppUtils.isLegacyDevice()) {
                playMode = 2;
            }
            title = mlist.getMovie().title;
            if (player != null) {
                url = player.getEpisode().url;
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can tell, after recreation, whether this was a mode-1 screen.
        outState.putInt("playmode", playMode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.fragment_webpaly, container, false);
        return content;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initWebView();
    }

    @Override
    public void onResume() {
        super.onResume();

        paused = false;
        // resumeTimers and pauseTimers act on every WebView in the process, not only this one.
        webView.resumeTimers();
        webView.onResume();
        // In mode 1 the first resume installs a listener that consumes every touch, so the page
        // can't be used before the hand-off. Each later resume swaps in one that passes touches
        // through.
        if (playMode == 1) {
            if (!touchLocked) {
                touchLocked = true;
                webView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
            } else {
                webView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return false;
                    }
                });
            }
            // Retries a jump that was blocked while paused; after a launch, jumped keeps this from
            // starting the player again.
            jumpToPlayer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        webView.pauseTimers();
        webView.onPause();
        // Mode 2 saves the play record here, on every pause.
        if (playMode == 2) {
            savePlayRecord();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears web storage for all origins, including the DOM storage enabled in initWebView.
        WebStorage.getInstance().deleteAllData();
        cancelTimer();
        if (webView != null) {
            webView.destroy();
        }

        // Pending messages are removed under the handler's lock before the field is nulled. The
        // timer task reads the field into a local and skips sending when it is null.
        if (handler != null) {
            synchronized (handler) {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                actionBar.hide();
            } else {
                actionBar.show();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webView != null) {
            // Stops any load still running when the view goes, before onDestroy destroys the
            // WebView.
            webView.stopLoading();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        logger.verbose("onActivityResult");
        // When a result comes back, the current episode is read again. A non-empty URL that
        // differs from the one loaded at creation replaces the page.
        MoviePlaylist playlist = (MoviePlaylist) PlayerManager.getInstance().getPlaylist();
        if (playlist != null) {
            EpisodePlayer player = playlist.getCurrentPlayer();
            String loadUrl = null;
            if (player != null) {
                loadUrl = player.getEpisode().url;
            }

            if (!TextUtils.isEmpty(loadUrl) && !loadUrl.equals(url)) {
                logger.verbose("onActivityResult loadUrl={}", loadUrl);
                webView.stopLoading();
                webView.clearView();
                webView.loadUrl(loadUrl);
            }
        }
    }

    @Override
    public boolean onPlayCancelled() {
        // Marks the play as cancelled so later progress no longer counts toward a jump, and
        // returns false to the activity.
        cancelled = true;
        return false;
    }

    @Override
    protected void onRefresh() {
        logger.debug("onRefresh");
        webView.reload();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        setTitle(title);

        webView = (WebView) findView(R.id.webview);
        progressBar = (ProgressBar) findView(R.id.web_progress_bar);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUserAgentString(
                "Mozilla/5.0 (Linux; U; Android 4.1.1; en-us; MI 2S Build/JRO03L) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                if (url != null && url.startsWith("http://")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }
        });
        webView.setWebViewClient(pageClient);
        webView.setWebChromeClient(chromeClient);
        // With no URL to load, the screen closes at once.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
            if (playMode == 1) {
                // Mode 1 only: the task fires after jumpDelay and then every 1000 ms, until
                // cancelTimer runs from onPageFinished, jumpToPlayer or onDestroy.
                timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        Message msg = new Message();
                        msg.what = 1;
                        // The field is copied to a local because onDestroy may set it to null on
                        // the main thread while this runs on the timer thread.
                        Handler h = handler;
                        if (h != null) {
                            h.sendMessage(msg);
                        }
                    }
                };
                timer.schedule(task, jumpDelay, 1000);
            }
        } else {
            finish();
        }
    }

    private void cancelTimer() {
        // Does nothing when no timer is set, so its several callers need not check. cancel stops
        // future runs and purge drops the cancelled task.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    private void jumpToPlayer() {
        // Launches the player at most once, in mode 1 only, after either trigger has fired, and
        // only while the fragment is not paused. The timer is cancelled first so it can't fire
        // again.
        if (playMode == 1
                && (progressReached || jumpRequested)
                && !jumped
                && !paused) {
            cancelTimer();
            paused = false;
            jumped = true;
            logger.verbose("jump to player");
            // Requires the fragment to have been given arguments; the referer is read from them.
            int referer = getArguments().getInt("REFERER");
            PlayerActivity.start(WebPlayFragment.this, referer);
        }
    }

    protected PlayRecord findRecord(int movieId) {
        // Uses findOrCreateByMovieId, so a movie with no saved record gets a new one to fill in.
        return recordDao.findOrCreateByMovieId(movieId);
    }

    protected void savePlayRecord() {
        final MoviePlaylist playlist = (MoviePlaylist) PlayerManager.getInstance().getPlaylist();
        // Nothing is saved unless a playlist with a current player exists.
        if (playlist != null && playlist.getCurrentPlayer() != null) {
            PlayRecord record = findRecord(playlist.getMovieId());
            record.source = playlist.getSelectedSource().name;
            record.episode = playlist.getEpisodeNumber();
            record.totalEpisode = playlist.getTotalEpisodeCount();
            record.name = playlist.getTitle();
            // In mode 2 the saved position is reset to 0.
            if (playMode == 2) {
                record.position = 0;
            }
            recordDao.save(record);
            logger.debug("save play record. record={}", record);
        }
    }

    /**
     * Receives timer messages on the main thread, where it was created in onCreate. Once the
     * fragment is gone, the weak reference turns each message into a no-op.
     */
    private static class PlayHandler extends Handler {
        private WeakReference<WebPlayFragment> fragmentRef;

        public PlayHandler(WebPlayFragment fragment) {
            fragmentRef = new WeakReference<WebPlayFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            WebPlayFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // Message 1 becomes a jump only once, and only while the page is below 100
                // percent; a finished page is left alone.
                if (!fragment.jumpRequested && msg.what == 1
                        && fragment.webView.getProgress() < 100) {
                    fragment.jumpRequested = true;
                    fragment.jumpToPlayer();
                }
            }
        }
    }
}
