package com.alnolia.anime.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import android.widget.TextView;

import com.alnolia.anime.R;
import com.alnolia.anime.stat.VvEvent;
import com.alnolia.anime.widget.MediaController;
import com.alnolia.anime.widget.VideoGestureSeekWidget;
import com.alnolia.anime.widget.VideoView;
import com.alnolia.mediaserver.MediaServerController;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubs.server.StubServer;

/**
 * The online player: PlayerActivity over PlayerManager's playlist of a catalogue movie, the
 * VideoView over the MediaPlayer stand-in, and the error path of a stream that does not answer.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private static final int MOVIE_ID = 1;

    private Application app;

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // on Wi-Fi, so no mobile-data confirmation holds playback back
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        PlayerManager.getInstance().loadMovie(app, MOVIE_ID);
        waitFor(() -> PlayerManager.getInstance().getPlaylist() != null);
    }

    @Test
    public void playsEpisodesOfCatalogueMovie() throws Exception {
        MoviePlaylist playlist = (MoviePlaylist) PlayerManager.getInstance().getPlaylist();
        int firstEpisode = playlist.getEpisodeNumber();
        ActivityController<PlayerActivity> controller = open();
        VideoView video = showSurface(controller);
        waitFor(video::isPlaying);

        // the position follows the clock while playing
        int position = video.getCurrentPosition();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(video.getCurrentPosition() >= position + 3000);

        // a decoder change recreates the activity: the fragment comes back with its arguments
        controller.recreate();
        Fragment fragment = controller.get().getSupportFragmentManager()
                .findFragmentByTag(PlayFragment.class.getName());
        assertNotNull(fragment);
        assertEquals(VvEvent.Referer.FEATURED.getIndex(), fragment.getArguments().getInt("REFERER"));
        video = showSurface(controller);
        waitFor(video::isPlaying);

        // at the end the following episode is played
        video.seekTo(video.getDuration() - 500);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        final VideoView v = video;
        waitFor(() -> playlist.getEpisodeNumber() != firstEpisode && v.isPlaying());
        assertNotEquals(firstEpisode, playlist.getEpisodeNumber());
    }

    @Test
    public void streamThatDoesNotAnswerShowsRetry() throws Exception {
        ActivityController<PlayerActivity> controller = open();
        VideoView video = showSurface(controller);
        waitFor(video::isPlaying);
        View repeatLayout = controller.get().findViewById(R.id.rlayout_repeat);
        TextView repeatText = controller.get().findViewById(R.id.tv_repeat);
        assertEquals(View.GONE, repeatLayout.getVisibility());

        Uri missing = MediaServerController.getInstance().createUri(
                new String[]{"http://cdn.video.example/missing/1.mp4"}, new int[]{60000});
        video.setVideoURI(missing);
        video.start();
        waitFor(() -> repeatLayout.getVisibility() == View.VISIBLE);
        assertFalse(video.isInPlaybackState());
        assertEquals(app.getString(R.string.player_retry), repeatText.getText().toString());
        assertEquals(app.getString(R.string.failed_to_play_tips), ShadowToast.getTextOfLatestToast());

        // retry resolves the episode again
        repeatText.performClick();
        waitFor(video::isPlaying);
    }

    @Test
    public void swipeOnControlsSeeks() throws Exception {
        ActivityController<PlayerActivity> controller = open();
        VideoView video = showSurface(controller);
        waitFor(video::isPlaying);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ViewGroup screen = (ViewGroup) video.getParent();
        MediaController panel = find(screen, MediaController.class);
        assertTrue(panel.isShowing());

        // half the width forward is a minute later
        int before = video.getCurrentPosition();
        float x = panel.getWidth() / 4f;
        float y = panel.getHeight() / 2f;
        panel.onTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        panel.onTouchEvent(touch(MotionEvent.ACTION_MOVE, x + panel.getWidth() / 2f, y));
        shadowOf(Looper.getMainLooper()).idle();
        VideoGestureSeekWidget seekWidget = find(screen, VideoGestureSeekWidget.class);
        assertEquals(View.VISIBLE, seekWidget.getVisibility());
        assertEquals("+60s", ((TextView) seekWidget.findViewById(R.id.delta_progress)).getText().toString());
        panel.onTouchEvent(touch(MotionEvent.ACTION_UP, x + panel.getWidth() / 2f, y));
        assertEquals(before + 60000, video.getCurrentPosition(), 500);

        // a tap beside the panels hides the controls
        panel.onTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        panel.onTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
        assertFalse(panel.isShowing());
    }

    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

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

    private ActivityController<PlayerActivity> open() {
        Intent intent = new Intent(app, PlayerActivity.class)
                .putExtra("REFERER", VvEvent.Referer.FEATURED.getIndex())
                .putExtra("SUBJECT_ID", 0);
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup();
    }

    /**
     * The host never makes a surface; this does what the window would.
     */
    private static VideoView showSurface(ActivityController<PlayerActivity> controller) {
        VideoView video = controller.get().findViewById(R.id.video);
        ShadowSurfaceView shadow = Shadow.extract(video);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadow.getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        return video;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
