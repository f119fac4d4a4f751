package com.alnolia.anime.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolia.anime.R;
import com.alnolia.anime.app.KankanApplication;
import com.alnolia.anime.data.MovieUpdateItem;
import com.alnolia.anime.database.LocalPlayRecord;
import com.alnolia.anime.database.LocalPlayRecordDao;
import com.alnolia.anime.detail.DetailActivity;
import com.alnolia.anime.local.DownDetailActivity;
import com.alnolia.anime.local.LocalDownloadActivity;
import com.alnolia.anime.local.LocalDownloadFragment;
import com.alnolia.anime.local.LocalMovie;
import com.alnolia.anime.local.LocalTaskAdapter;
import com.alnolia.anime.local.LocalVideoAdapter;
import com.alnolia.anime.player.QualityUtils;
import com.alnolia.anime.player.local.LocalPlayerActivity;
import com.alnolia.anime.popup.MenuItem2;
import com.alnolia.anime.support.MovieUpdateCache;
import com.alnolia.anime.support.PlaybackSettings;
import com.alnolia.anime.widget.VideoView;
import com.alnolia.mediaserver.MediaServerController;
import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.mediaserver.downloadengine.DownloadEngine;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.server.StubServer;

/**
 * Downloads through the screens: episodes chosen on the download screen become tasks of the media
 * server stand-in, the local download screens pause, start and delete them, and a completed
 * episode plays in the local player.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * serverStates reads only episodes 1 and 2 of this id, the two episodes each test downloads.
     */
    private static final int MOVIE_ID = 1;
    private static final String TITLE = "Star";

    private Application app;

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Every test starts on a connected Wi-Fi network, so the download paths see a usable
        // connection.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // the host has no storage volumes: the folder is chosen as the settings screen does
        String path = app.getFilesDir().getPath();
        PlaybackSettings.getInstance(app).setVideoStoragePosition(path);
        // The engine gets the same folder as the settings, so both write and read in one place.
        DownloadEngine.setDownloadDir(KankanApplication.instance, path);
    }

    @Test
    public void chosenEpisodesDownloadAndPauseAllStartAll() throws Exception {
        // Opened before the download, so the test can watch its batch button change once tasks
        // run.
        Activity local = Robolectric.buildActivity(LocalDownloadActivity.class).setup().get();
        View batch = local.getActionBar().getCustomView().findViewById(R.id.source_container);
        TextView action = batch.findViewById(R.id.tv_category);
        View loading = local.findViewById(R.id.loading);
        // Positions 0 and 1 in the grid are episodes 1 and 2.
        chooseAndDownload(titleIntent().setClass(app, DownloadActivity.class), 0, 1);
        assertEquals(app.getString(R.string.add_download_tasks_tips), ShadowToast.getTextOfLatestToast());

        // while they run, the ongoing notification leads to the title's downloads
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Pause-all on the button and a posted notification together show the tasks are running.
        waitFor(() -> action.getText().toString().equals(app.getString(R.string.pause_all))
                && shadowOf(notifications).size() > 0);
        Notification running = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(DownDetailActivity.class.getName(),
                shadowOf(running.contentIntent).getSavedIntent().getComponent().getClassName());
        batch.performClick();
        waitFor(() -> loading.getVisibility() == View.GONE);

        // nothing downloads any more: the tasks are paused, or one was done before the tap
        String states = serverStates();
        // Both states are 2 or 3 and at least one is 2. "23" and "32" pass; "33" fails because
        // nothing was paused.
        assertTrue(states, states.matches("[23]{2}") && states.contains("2"));
        assertEquals(app.getString(R.string.start_all), action.getText().toString());
        // Pausing all removes the ongoing notification.
        assertEquals(0, shadowOf(notifications).size());
        Thread.sleep(1000);
        // The same button now starts all; both tasks must then complete.
        batch.performClick();
        waitFor(() -> serverStates().equals("33"));

        // the title's list shows both episodes completed
        Activity detail = Robolectric.buildActivity(DownDetailActivity.class, titleIntent()).setup().get();
        LocalTaskAdapter tasks = taskAdapter(detail);
        waitFor(() -> tasks.getCount() == 2);
        assertEquals(3, tasks.getTask(0).state);
        assertEquals(3, tasks.getTask(1).state);
        // Two tasks but one row on the local list, because tasks group under their title.
        assertEquals(1, ((ListView) local.findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void deletingTitleRemovesItsTasks() throws Exception {
        // this time the download screen comes from the title's detail screen, with the movie
        Intent intent = titleIntent().setClass(app, DetailActivity.class).putExtra("REFERER", 0);
        Activity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        waitFor(() -> detail.getActionBar().getCustomView() != null
                && detail.getActionBar().getCustomView().findViewById(R.id.download) != null);
        detail.getActionBar().getCustomView().findViewById(R.id.download).performClick();
        Intent download = shadowOf(detail).getNextStartedActivity();
        // The intent carries the loaded movie under MOVIE.
        assertNotNull(download.getSerializableExtra("MOVIE"));
        chooseAndDownload(download, 0, 1);
        waitFor(() -> serverStates().equals("33"));
        Activity local = Robolectric.buildActivity(LocalDownloadActivity.class).setup().get();
        ListView list = local.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 1);

        // Checking a row starts the fragment's action mode, whose menu holds delete.
        list.setItemChecked(0, true);
        LocalDownloadFragment fragment = (LocalDownloadFragment) ((LocalDownloadActivity) local)
                .getSupportFragmentManager().findFragmentByTag(LocalDownloadFragment.class.getName());
        assertNotNull(fragment.actionMode);
        fragment.actionMode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        // Delete runs through posted work; idle before reading the list.
        idle();
        assertEquals(0, list.getAdapter().getCount());
        // Tasks leave the manager later than the row does, so this waits instead of asserting.
        waitFor(() -> DownloadManager2.getInstance().getTasks().isEmpty());
    }

    @Test
    public void completedEpisodePlaysAndMovesToNext() throws Exception {
        chooseAndDownload(titleIntent().setClass(app, DownloadActivity.class), 0, 1);
        waitFor(() -> serverStates().equals("33"));
        Activity detail = Robolectric.buildActivity(DownDetailActivity.class, titleIntent()).setup().get();
        LocalTaskAdapter tasks = taskAdapter(detail);
        waitFor(() -> tasks.getCount() == 2);
        ListView list = detail.findViewById(R.id.list);
        // The list has a header, so position 1 is the first task, episode 1, as the TASK_TAG check
        // shows.
        list.performItemClick(null, 1, 1);
        idle();
        Intent play = shadowOf(detail).getNextStartedActivity();
        assertEquals(LocalPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(MOVIE_ID + "_1", play.getStringExtra("TASK_TAG"));

        ActivityController<LocalPlayerActivity> player = Robolectric.buildActivity(LocalPlayerActivity.class, play).setup();
        VideoView video = showSurface(player.get());
        waitFor(video::isPlaying);
        // no action bar above the player's own top panel; the buffering ring goes once it plays on
        assertNull(player.get().getActionBar());
        View ring = player.get().findViewById(R.id.buffering);
        // One simulated second lets the posted hide of the buffering ring run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, ring.getVisibility());

        // at its end the episode is recorded as watched and the next completed one plays
        video.seekTo(video.getDuration() - 500);
        LocalPlayRecordDao records = new LocalPlayRecordDao(app);
        waitFor(() -> records.findByMovieId(MOVIE_ID) != null);
        assertTrue(records.findByMovieId(MOVIE_ID).isFinished());
        // A playing video with a known duration shows the next episode has started.
        waitFor(() -> video.isPlaying() && video.getDuration() > 0);
        // Playing on from 60 s gives a position to resume from.
        video.seekTo(60000);
        // Tearing the player down stores the position of the episode now playing, episode 2.
        player.pause().stop().destroy();
        LocalPlayRecord record = records.findByMovieId(MOVIE_ID);
        assertEquals(2, record.episode);

        // opened on that episode again, it resumes 5 s before where it stopped
        play.putExtra("TASK_TAG", MOVIE_ID + "_2");
        LocalPlayerActivity again = Robolectric.buildActivity(LocalPlayerActivity.class, play).setup().get();
        VideoView resumed = showSurface(again);
        waitFor(resumed::isPlaying);
        int position = resumed.getCurrentPosition();
        // With a stored 60000 ms, a resume from 55000 up to 59999 passes.
        assertTrue(position + " of " + record.position,
                position >= record.position - 5000 && position < record.position);
        // Back in the top panel closes the screen
        again.findViewById(R.id.rlayout_back).performClick();
        assertTrue(again.isFinishing());
    }

    /** The host never makes a surface; this does what the window would. */
    private static VideoView showSurface(Activity player) {
        VideoView video = player.findViewById(R.id.video);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(video)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        return video;
    }

    @Test
    public void sourceAndQualityFromPopups() throws Exception {
        Activity activity = Robolectric.buildActivity(DownloadActivity.class,
                titleIntent().setClass(app, DownloadActivity.class)).setup().get();
        View list = activity.findViewById(R.id.rlayout_download_list);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        activity.getActionBar().getCustomView().findViewById(R.id.source_container).performClick();
        // The popup's content view is the source list; position 1 is the other source.
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, 1, 1);
        // the other source's first episode is parsed for its qualities
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.rlayout_quality).performClick();
        menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // The last entry is picked and its title kept, to compare with the quality the task
        // stores.
        int last = menu.getAdapter().getCount() - 1;
        CharSequence quality = ((MenuItem2) menu.getAdapter().getItem(last)).title;
        menu.performItemClick(null, last, last);
        ((GridView) activity.findViewById(R.id.gv_episodes)).performItemClick(null, 0, 0);
        activity.findViewById(R.id.layout_download).performClick();
        idle();

        // The task extra is joined with '_', as in 12_3_letv.com_2_...: field 2 is the source and
        // field 3 the quality code.
        String[] extra = DownloadManager2.getInstance().findTask(MOVIE_ID + "_1").extra.split("_");
        assertEquals("letv.com", extra[2]);
        assertEquals(quality, app.getString(QualityUtils.getQualityNameRes(Integer.parseInt(extra[3]))));
    }

    @Test
    public void anotherTitlesTasksLeaveSelectAllShown() throws Exception {
        // title 11 has a task for each of the four episode numbers; its page does not parse
        List<DownloadTask> others = new ArrayList<>();
        for (int episode = 1; episode <= 4; episode++) {
            others.add(new DownloadTask(11, "Other", "http://www.letv.com/ptv/vplay/999.html", "letv.com",
                    episode, 2, 4, 4));
        }
        // Another title's tasks for all four episode numbers must not make this title's select all
        // disappear.
        DownloadManager2.getInstance().addTasks(others);
        Activity activity = Robolectric.buildActivity(DownloadActivity.class,
                titleIntent().setClass(app, DownloadActivity.class)).setup().get();
        View list = activity.findViewById(R.id.rlayout_download_list);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        View selectAll = activity.getActionBar().getCustomView().findViewById(R.id.tv_selectall);
        assertEquals(View.VISIBLE, selectAll.getVisibility());
    }

    @Test
    public void recycledRowDropsThePreviousTitlesUpdate() {
        Activity local = Robolectric.buildActivity(LocalDownloadActivity.class).setup().get();
        ListView list = local.findViewById(R.id.list);
        LocalVideoAdapter adapter = (LocalVideoAdapter) list.getAdapter();
        MovieUpdateItem update = new MovieUpdateItem();
        update.id = MOVIE_ID;
        update.episodeCount = 3;
        // Only title 1 has a cached update, with 3 episodes; title 99 has none.
        MovieUpdateCache.getInstance().put(MOVIE_ID, update);
        // Insertion order keeps title 1 at position 0 and title 99 at position 1.
        Map<LocalMovie, List<TaskInfo>> groups = new LinkedHashMap<>();
        for (int id : new int[] {MOVIE_ID, 99}) {
            LocalMovie movie = new LocalMovie();
            movie.id = id;
            movie.title = "title " + id;
            groups.put(movie, new ArrayList<TaskInfo>());
        }
        adapter.updateTaskMap(groups);

        // A new row for title 1 shows its update.
        View row = adapter.getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.update_info).getVisibility());
        // the row scrolls away and comes back for title 99, which has no update
        assertEquals(View.GONE, adapter.getView(1, row, list).findViewById(R.id.update_info).getVisibility());
    }

    /** Opens the download screen, picks episodes, downloads and leaves. */
    private void chooseAndDownload(Intent intent, int... positions) throws Exception {
        ActivityController<DownloadActivity> controller = Robolectric.buildActivity(DownloadActivity.class, intent).setup();
        Activity activity = controller.get();
        View list = activity.findViewById(R.id.rlayout_download_list);
        // Episodes can be picked only once the list is visible, after the title has loaded.
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        GridView grid = activity.findViewById(R.id.gv_episodes);
        for (int position : positions) {
            grid.performItemClick(null, position, position);
        }
        activity.findViewById(R.id.layout_download).performClick();
        idle();
        // The screen is closed before the caller goes on.
        controller.pause().stop().destroy();
    }

    private Intent titleIntent() {
        return new Intent(app, DownDetailActivity.class).putExtra("MOVIE_ID", MOVIE_ID)
                .putExtra("MOVIE_TITLE", TITLE);
    }

    /**
     * The detail list wraps its adapter for a header; it is unwrapped to reach the tasks.
     */
    private static LocalTaskAdapter taskAdapter(Activity detail) {
        ListAdapter adapter = ((ListView) detail.findViewById(R.id.list)).getAdapter();
        return (LocalTaskAdapter) ((HeaderViewListAdapter) adapter).getWrappedAdapter();
    }

    /** States of the title's media server tasks by episode, "" while any is still local. */
    private static String serverStates() {
        List<TaskInfo> tasks = DownloadManager2.getInstance().getTasks();
        StringBuilder states = new StringBuilder();
        for (int episode = 1; episode <= 2; episode++) {
            TaskInfo task = MediaServerController.getInstance().getMediaServer().findTask(MOVIE_ID + "_" + episode);
            // Also empty unless the manager holds exactly two tasks, so "33" always means both
            // episodes and nothing else.
            if (task == null || tasks.size() != 2) {
                return "";
            }
            // Two completed episodes give "33".
            states.append(task.state);
        }
        return states.toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 20 s. Each pass moves the main looper's clock 100 ms so delayed posts run, and
     * sleeps 50 ms of real time for other threads.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }
}
