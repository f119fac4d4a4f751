package com.alnolia.anime.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.alnolia.anime.R;
import com.alnolia.anime.data.Episode;
import com.alnolia.anime.data.Movie;
import com.alnolia.anime.data.Source;
import com.alnolia.anime.database.MovieUpdateInfoDao;
import com.alnolia.anime.database.PlayRecord;
import com.alnolia.anime.database.PlayRecordDao;
import com.alnolia.anime.detail.DetailActivity;
import com.alnolia.anime.player.web.WebPlayActivity;
import com.alnolia.anime.player.web.WebPlayFragment;
import com.alnolia.anime.stat.VvEvent;
import com.alnolia.anime.widget.MediaController;
import com.alnolia.anime.widget.VideoGestureSeekWidget;
import com.alnolia.anime.widget.VideoView;
import com.alnolia.mediaserver.MediaServerController;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubs.server.StubServer;

/**
 * Online playback from a title's detail screen: PlayerActivity over PlayerManager's playlist, the
 * episode page parsed by the site stand-ins, the VideoView over the MediaPlayer stand-in.
 * Catalogue (stubs/server/data/backend/catalogue.json): title 6 plays letv.com first, title 2
 * sohu.com, title 7 has a letv.com source in play mode 1.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Title ids in the catalogue named in the class comment.
     */
    private static final int LETV_MOVIE = 6;
    private static final int SOHU_MOVIE = 2;
    private static final int WEB_MOVIE = 7;
    /** letv/video.json: one segment of "duration" 1425 s. */
    private static final int LETV_DURATION = 1425000;
    /** sohu/video.json: clipsDuration 300.5 s + 298.75 s. */
    private static final int SOHU_DURATION = 300500 + 298750;

    private Application app;
    private ActivityController<DetailActivity> detail;

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // on Wi-Fi, so no mobile-data confirmation holds playback back
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        // Null in tests that never open the detail screen, and where playRecordResumes has closed
        // and cleared it itself.
        if (detail != null) {
            detail.pause().stop().destroy();
        }
    }

    @Test
    public void playsLetvEpisode() throws Exception {
        ActivityController<PlayerActivity> player = play(LETV_MOVIE);
        VideoView video = showSurface(player);
        waitFor(video::isPlaying);
        // The parser's duration, 1425 s, in milliseconds.
        assertEquals(LETV_DURATION, video.getDuration());
        // the controls' words follow their state
        assertEquals(app.getString(R.string.player_pause), label(player.get(), R.id.player_pause_label));
        // Lock changes the label; pressing it again unlocks so the later presses reach the
        // controls.
        press(player.get(), R.id.lock);
        assertEquals(app.getString(R.string.player_unlock), label(player.get(), R.id.lock_label));
        press(player.get(), R.id.lock);
        int position = video.getCurrentPosition();
        // Advance the main looper by 3 s; the position must move at least as far, so playback
        // follows the looper clock.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(video.getCurrentPosition() >= position + 3000);

        // the buffering ring is gone while it plays, and shows while a seek fills the buffer
        View ring = player.get().findViewById(R.id.buffering);
        assertEquals(View.GONE, ring.getVisibility());
        video.seekTo(60000);
        // Idle without moving the clock, so the seek's buffering state is seen before the buffer
        // fills.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, ring.getVisibility());
        // One second of looper time lets the buffer fill.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, ring.getVisibility());

        // no action bar above the player's own top panel, whose Back closes the screen
        assertNull(player.get().getActionBar());
        press(player.get(), R.id.rlayout_back);
        assertTrue(player.get().isFinishing());
    }

    @Test
    public void playsSohuEpisode() throws Exception {
        VideoView video = showSurface(play(SOHU_MOVIE));
        waitFor(video::isPlaying);
        assertEquals(SOHU_DURATION, video.getDuration());
        // Two clips, so the Uri carries two url parameters.
        assertEquals(2, segments(video).size());
        int position = video.getCurrentPosition();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(video.getCurrentPosition() >= position + 3000);
    }

    /** The quality dialog lists the parser's qualities; another one reloads with its segments. */
    @Test
    public void qualitySwitchReloadsOtherSegments() throws Exception {
        ActivityController<PlayerActivity> player = play(LETV_MOVIE);
        VideoView video = showSurface(player);
        waitFor(video::isPlaying);
        // Play on 2 s so the position is past the start and keeping it across the switch can be
        // checked.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        EpisodePlayer episode = currentPlaylist().getCurrentPlayer();
        int quality = episode.getQuality();
        List<String> before = segments(video);

        // the Letv stand-in offers qualities 1 to 3, listed in that order
        press(player.get(), R.id.player_quality);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, dialog.getListView().getCount());
        // Dialog items are 0-based and qualities 1-based: from quality 1 pick item 2 (quality 3),
        // otherwise item 0 (quality 1); either way another quality.
        int other = quality == 1 ? 2 : 0;
        int position = video.getCurrentPosition();
        shadowOf(dialog).clickOnItem(other);
        waitFor(video::isPlaying);

        assertEquals(other + 1, episode.getQuality());
        List<String> after = segments(video);
        assertNotEquals(before, after);
        // the virtual path of the single segment names the quality: /letv.com/<vid>/<quality>/0
        assertTrue(after.get(0).endsWith("/" + (other + 1) + "/0"));
        // The switch resumes where it was instead of starting over.
        assertTrue(video.getCurrentPosition() >= position);
    }

    /** Next, and the end of an episode, play the following one. */
    @Test
    public void nextPlaysNextEpisode() throws Exception {
        ActivityController<PlayerActivity> player = play(LETV_MOVIE);
        VideoView video = showSurface(player);
        waitFor(video::isPlaying);
        MoviePlaylist playlist = currentPlaylist();
        assertEquals(1, playlist.getEpisodeNumber());

        press(player.get(), R.id.player_next);
        waitFor(video::isPlaying);
        assertEquals(2, playlist.getEpisodeNumber());
        // Episode 2 plays the catalogue's next page, vplay/102.
        assertEquals("http://www.letv.com/ptv/vplay/102.html", playlist.getCurrentPlayer().getEpisode().url);

        // at the end the following episode is played
        video.seekTo(video.getDuration() - 500);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        waitFor(video::isPlaying);
        assertEquals(3, playlist.getEpisodeNumber());
    }

    /** An episode page the site does not know fails to parse: the retry view shows. */
    @Test
    public void unknownEpisodePageShowsRetry() throws Exception {
        openDetail(LETV_MOVIE);
        // Changed before play is pressed, so the player asks for a page the server does not have.
        currentPlaylist().getCurrentPlayer().getEpisode().url = "http://www.letv.com/ptv/vplay/999.html";
        detail.get().findViewById(R.id.btn_play).performClick();
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class,
                startedIntent(PlayerActivity.class)).setup();
        showSurface(player);
        View repeatLayout = player.get().findViewById(R.id.rlayout_repeat);
        waitFor(() -> repeatLayout.getVisibility() == View.VISIBLE);
        TextView repeatText = player.get().findViewById(R.id.tv_repeat);
        assertEquals(app.getString(R.string.player_retry), repeatText.getText().toString());
        assertEquals(app.getString(R.string.failed_to_play_tips), ShadowToast.getTextOfLatestToast());
    }

    /** A stream that does not answer ends in the retry view; retry resolves the episode again. */
    @Test
    public void streamThatDoesNotAnswerShowsRetry() throws Exception {
        ActivityController<PlayerActivity> player = play(LETV_MOVIE);
        VideoView video = showSurface(player);
        waitFor(video::isPlaying);
        View repeatLayout = player.get().findViewById(R.id.rlayout_repeat);
        assertEquals(View.GONE, repeatLayout.getVisibility());

        // One URL the server does not serve, given a 60000 ms length; the urls and lengths arrays
        // pair up by index.
        video.setVideoURI(MediaServerController.getInstance().createUri(
                new String[]{"http://cdn.video.example/missing/1.mp4"}, new int[]{60000}));
        video.start();
        waitFor(() -> repeatLayout.getVisibility() == View.VISIBLE);
        // The failure leaves the playback state altogether, not just paused.
        assertFalse(video.isInPlaybackState());

        // Retry resolves the episode page again, so playback resumes from its real segments.
        player.get().findViewById(R.id.tv_repeat).performClick();
        waitFor(video::isPlaying);
    }

    /** The record keeps episode and position; the next play resumes 5 s before it. */
    @Test
    public void playRecordResumes() throws Exception {
        ActivityController<PlayerActivity> player = play(SOHU_MOVIE);
        VideoView video = showSurface(player);
        waitFor(video::isPlaying);
        // Move to episode 2 so the record has to hold the episode, not just a position.
        press(player.get(), R.id.player_next);
        waitFor(video::isPlaying);
        video.seekTo(120000);
        // Destroying the screen writes the play record.
        player.pause().stop().destroy();

        PlayRecord record = new PlayRecordDao(app).findByMovieId(SOHU_MOVIE);
        assertNotNull(record);
        assertEquals(2, record.episode);
        // About the 120000 ms seek target; the 5 s window allows for time played before destroy.
        assertTrue(record.position >= 120000 && record.position < 125000);
        // watching marks the title's released episodes as seen
        assertEquals(3, new MovieUpdateInfoDao(app).findByMovieId(SOHU_MOVIE).updateEpisode);
        // Close and clear the detail screen: play() opens a new one that reads the saved record,
        // and tearDown does not destroy it twice.
        detail.pause().stop().destroy();
        detail = null;

        video = showSurface(play(SOHU_MOVIE));
        assertEquals(2, currentPlaylist().getEpisodeNumber());
        waitFor(video::isPlaying);
        int position = video.getCurrentPosition();
        // Resume starts up to 5 s early: a record at 120000 resumes between 115000 and 120000.
        assertTrue(position >= record.position - 5000 && position < record.position);
    }

    /** A decoder change (hard after its tips) recreates the screen, which plays on with it. */
    @Test
    public void decoderSwitchRecreatesScreen() throws Exception {
        ActivityController<PlayerActivity> player = play(LETV_MOVIE);
        waitFor(showSurface(player)::isPlaying);
        PlayerActivity before = player.get();
        press(before, R.id.decoder);
        // Item 1 is the hard decoder, as the last assertion checks; a tips dialog follows and its
        // positive button confirms.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The switch recreates the activity, so the controller now holds a new instance.
        assertNotEquals(before, player.get());
        Fragment fragment = player.get().getSupportFragmentManager()
                .findFragmentByTag(PlayFragment.class.getName());
        // The referer from the detail intent survives the recreate in the fragment's arguments.
        assertEquals(VvEvent.Referer.FEATURED.getIndex(), fragment.getArguments().getInt("REFERER"));
        // The recreated screen has a new VideoView whose surface must be created again.
        VideoView video = showSurface(player);
        waitFor(video::isPlaying);
        assertTrue(video.isHardDecoder());
    }

    /** A swipe on the controls seeks; a tap beside the panels hides them. */
    @Test
    public void swipeOnControlsSeeks() throws Exception {
        VideoView video = showSurface(play(LETV_MOVIE));
        waitFor(video::isPlaying);
        // Let the controls appear before touching them.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ViewGroup screen = (ViewGroup) video.getParent();
        MediaController panel = find(screen, MediaController.class);
        assertTrue(panel.isShowing());

        // half the width forward is a minute later
        int before = video.getCurrentPosition();
        // Start a quarter across so a half-width move stays inside the panel.
        float x = panel.getWidth() / 4f;
        float y = panel.getHeight() / 2f;
        panel.onTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        // No UP yet: while the finger is down the widget shows the pending change.
        panel.onTouchEvent(touch(MotionEvent.ACTION_MOVE, x + panel.getWidth() / 2f, y));
        shadowOf(Looper.getMainLooper()).idle();
        VideoGestureSeekWidget seekWidget = find(screen, VideoGestureSeekWidget.class);
        assertEquals(View.VISIBLE, seekWidget.getVisibility());
        assertEquals("+60s", ((TextView) seekWidget.findViewById(R.id.delta_progress)).getText().toString());
        // The seek applies on UP.
        panel.onTouchEvent(touch(MotionEvent.ACTION_UP, x + panel.getWidth() / 2f, y));
        // 500 ms tolerance for playback between reading and seeking.
        assertEquals(before + 60000, video.getCurrentPosition(), 500);

        // a tap beside the panels hides the controls
        panel.onTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        // DOWN and UP at the same point make a tap, not a swipe.
        panel.onTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
        assertFalse(panel.isShowing());
    }

    /** A source in play mode 1 opens the web player on the episode page. */
    @Test
    public void playModeOneOpensWebPlayer() throws Exception {
        // Saved before the detail screen opens, which reads it to choose the source and episode.
        PlayRecord record = new PlayRecordDao(app).findOrCreateByMovieId(WEB_MOVIE);
        // the last play was on the title's letv.com source (play mode 1)
        record.name = "title";
        record.source = "letv.com";
        record.episode = 1;
        new PlayRecordDao(app).save(record);
        openDetail(WEB_MOVIE);
        detail.get().findViewById(R.id.btn_play).performClick();
        Intent intent = startedIntent(WebPlayActivity.class);
        ActivityController<WebPlayActivity> web = Robolectric.buildActivity(WebPlayActivity.class, intent).setup();
        WebView webView = web.get().findViewById(R.id.webview);
        assertEquals("http://www.letv.com/ptv/vplay/101.html", shadowOf(webView).getLastLoadedUrl());

        // leaving before the page has loaded ends the jump timer with the screen
        Timer timer = ReflectionHelpers.getField(web.get().getSupportFragmentManager()
                .findFragmentByTag(WebPlayFragment.class.getName()), "timer");
        web.pause().stop().destroy();
        // java.util.Timer throws IllegalStateException on schedule once cancelled, so this shows
        // destroy cancelled it.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 60000));
    }

    /** The playlist starts at the asked episode and goes back from a fallback to the selected source. */
    @Test
    public void playlistPicksEpisodeAndSource() {
        // source 0 has episodes 1 to 3, source 1 only episode 4
        Movie movie = movie(new int[]{1, 2, 3}, new int[]{4});
        // Starts on episode 2 of the first source; the null listener is told of no Uri.
        MoviePlaylist playlist = new MoviePlaylist(app, movie, 0, 2, null);
        assertEquals(2, playlist.getEpisodeNumber());
        assertEquals(2, playlist.getCurrentPlayer().getEpisode().index);

        // Episode 4 exists only in source 1, which becomes the fallback.
        assertTrue(playlist.selectEpisode(4));
        assertEquals(1, playlist.getFallbackIndex());
        // Episode 3 is in source 0 again, so the fallback is dropped (-1) and the selected source
        // is back.
        assertTrue(playlist.selectEpisode(3));
        assertEquals(-1, playlist.getFallbackIndex());
        assertEquals(3, playlist.getCurrentPlayer().getEpisode().index);
        assertEquals("src0", playlist.getSource());
    }

    /** A player replaced before its page is parsed hands no Uri on; only the new one does. */
    @Test
    public void replacedPlayerReportsNoUri() throws Exception {
        List<Uri> uris = new ArrayList<>();
        MoviePlaylist playlist = new MoviePlaylist(app, movie(new int[]{1, 2}), 0, 1, uris::add);
        playlist.getCurrentPlayer().start();
        // next replaces the started player before its page is parsed.
        playlist.next();
        playlist.getCurrentPlayer().start();
        waitFor(() -> !uris.isEmpty());
        // Keep idling another second so a late Uri from the replaced player would also arrive.
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, uris.size());
    }

    /** A quality list without qualities knows no index for the item. */
    @Test
    public void emptyQualityListHasNoIndex() {
        EpisodePlayer item = new EpisodePlayer(app, new Episode());
        // A null and an empty list both give -1.
        assertEquals(-1, new QualityList(app, null).indexOf(item));
        assertEquals(-1, new QualityList(app, new int[0]).indexOf(item));
    }

    /** A movie whose source i has the episodes numbered indexes[i]. */
    private static Movie movie(int[]... indexes) {
        Movie movie = new Movie();
        movie.title = "title";
        movie.sources = new Source[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            movie.sources[i] = new Source();
            movie.sources[i].name = "src" + i;
            movie.sources[i].episodes = new Episode[indexes[i].length];
            for (int j = 0; j < indexes[i].length; j++) {
                movie.sources[i].episodes[j] = new Episode();
                movie.sources[i].episodes[j].index = indexes[i][j];
                // Page URLs follow the episode number: episode 2 gives vplay/102.html.
                movie.sources[i].episodes[j].url = "http://www.letv.com/ptv/vplay/10" + indexes[i][j] + ".html";
            }
        }
        return movie;
    }

    /** Opens the title's detail screen, waits for its playlist and presses play. */
    private ActivityController<PlayerActivity> play(int movieId) throws Exception {
        openDetail(movieId);
        detail.get().findViewById(R.id.btn_play).performClick();
        // Robolectric does not start activities itself, so PlayerActivity is built from the intent
        // the play button sent.
        return Robolectric.buildActivity(PlayerActivity.class, startedIntent(PlayerActivity.class)).setup();
    }

    private void openDetail(int movieId) throws Exception {
        Intent intent = new Intent(app, DetailActivity.class)
                .putExtra("MOVIE_ID", movieId)
                .putExtra("MOVIE_TITLE", "title")
                .putExtra("REFERER", VvEvent.Referer.FEATURED.getIndex());
        detail = Robolectric.buildActivity(DetailActivity.class, intent).setup();
        // PlayerManager keeps its playlist across tests, so wait until it is for this title.
        waitFor(() -> currentPlaylist() != null && currentPlaylist().getMovieId() == movieId);
    }

    private Intent startedIntent(Class<? extends Activity> cls) {
        // getNextStartedActivity consumes the intent, so each started intent can be read only
        // once.
        Intent intent = shadowOf(detail.get()).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static MoviePlaylist currentPlaylist() {
        return (MoviePlaylist) PlayerManager.getInstance().getPlaylist();
    }

    /** The segment URLs of the Uri the video plays. */
    private static List<String> segments(VideoView video) {
        // The Uri is read by reflection; it holds one url parameter per segment.
        Uri uri = ReflectionHelpers.getField(video, "uri");
        return uri.getQueryParameters("url");
    }

    private static String label(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Presses a button of the player's controls; a tap on the video shows them when hidden. */
    private static void press(Activity activity, int id) {
        // Hidden controls are not found by id; a DOWN at (10, 10) on the video shows them.
        if (activity.findViewById(id) == null) {
            long now = SystemClock.uptimeMillis();
            activity.findViewById(R.id.video).dispatchTouchEvent(
                    MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        }
        activity.findViewById(id).performClick();
        // Run what the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The host never makes a surface; this does what the window would.
     */
    private static VideoView showSurface(ActivityController<PlayerActivity> controller) {
        VideoView video = controller.get().findViewById(R.id.video);
        ShadowSurfaceView shadow = Shadow.extract(video);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadow.getFakeSurfaceHolder();
        // Iterate over a copy, since a callback may add or remove callbacks while it runs.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        return video;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 20 s; each round runs the main looper's tasks, then sleeps so background work such
        // as parsing can progress.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    /**
     * Depth-first: returns the first view of the type, the given view included, or null when none
     * is found.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
