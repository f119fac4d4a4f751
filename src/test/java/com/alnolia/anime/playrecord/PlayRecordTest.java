package com.alnolia.anime.playrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alnolia.anime.R;
import com.alnolia.anime.database.MovieUpdateInfo;
import com.alnolia.anime.database.MovieUpdateInfoDao;
import com.alnolia.anime.database.PlayRecord;
import com.alnolia.anime.database.PlayRecordDao;
import com.alnolia.anime.detail.DetailActivity;
import com.alnolia.anime.player.MoviePlaylist;
import com.alnolia.anime.player.PlayerActivity;
import com.alnolia.anime.player.PlayerManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import stubs.server.StubServer;

/**
 * The play records screen over records stored the way PlayFragment saves them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayRecordTest {

    private PlayRecordDao dao;
    private PlayRecordActivity activity;
    private ListView list;

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Before
    public void setUp() throws Exception {
        dao = new PlayRecordDao(RuntimeEnvironment.getApplication());
        // movie 1 was watched when 3 episodes were out (the stand-in has 4 now), movie 2 has all 3
        store(1, "星海机兵", "letv.com", 3, 12, 3);
        // Store the second record a little later so newest-first order is fixed: movie 2 is row 0
        // and movie 1 is row 1, as every test here expects.
        Thread.sleep(5);
        store(2, "夏日恋歌", "sohu.com", 2, 3, 3);
        activity = Robolectric.buildActivity(PlayRecordActivity.class).setup().get();
        list = (ListView) activity.findViewById(R.id.lv_play_record);
    }

    /** As PlayFragment.savePlayRecord: the record, then the movie's update info. */
    private void store(int movieId, String name, String source, int episode, int total, int seen) {
        PlayRecord record = dao.findOrCreateByMovieId(movieId);
        record.source = source;
        record.episode = episode;
        record.totalEpisode = total;
        record.name = name;
        record.position = 65000;
        record.duration = 1400000;
        dao.save(record);
        MovieUpdateInfoDao updates = new MovieUpdateInfoDao(RuntimeEnvironment.getApplication());
        MovieUpdateInfo info = updates.findOrCreateByMovieId(movieId);
        // Both movies start with no update flag. The later check is expected to raise it to 1 for
        // movie 1 (seen at 3) and leave movie 2 (3 of 3) at 0.
        info.update = 0;
        info.updateEpisode = seen;
        updates.save(info);
    }

    private PlayRecord row(int position) {
        return (PlayRecord) list.getAdapter().getItem(position);
    }

    @Test
    public void listsNewestFirstAndTapResumesEpisode() throws Exception {
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, row(0).movieId);
        assertEquals(1, row(1).movieId);

        // Row 1 is movie 1, the older record.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        final Intent[] started = new Intent[1];
        // The player starts only after work the main looper has not run yet, so poll until an
        // intent appears.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(PlayerActivity.class.getName(), started[0].getComponent().getClassName());
        MoviePlaylist playlist = (MoviePlaylist) PlayerManager.getInstance().getPlaylist();
        assertEquals(1, playlist.getMovieId());
        // The stored record.episode, so a tap resumes the episode last watched, not the first.
        assertEquals(3, playlist.getEpisodeNumber());
        assertEquals("letv.com", playlist.getSelectedSource().name);
    }

    /** The stand-in's episode counts flag the record whose movie has new episodes. */
    @Test
    public void newEpisodesShowUpdateTag() throws Exception {
        MovieUpdateInfoDao updates = new MovieUpdateInfoDao(RuntimeEnvironment.getApplication());
        // The update check runs in the background; only movie 1 ends up flagged.
        waitFor(() -> updates.findByMovieId(1).update == 1);
        assertEquals(4, updates.findByMovieId(1).updateEpisode);
        assertEquals(0, updates.findByMovieId(2).update);
        // Row 1 is movie 1 in newest-first order. Its tag shows, and its label carries the new
        // count 4.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_update_tag).getVisibility());
        assertEquals("更新至第4集", ((TextView) row.findViewById(R.id.tv_update_episode)).getText().toString());
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.tv_update_tag).getVisibility());
    }

    @Test
    public void detailButtonPopupOpensDetail() {
        // Row 0 is movie 2, hence MOVIE_ID 2 below.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_detail).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("MOVIE_ID", 0));
    }

    @Test
    public void deleteRemovesRecord() throws Exception {
        // checking a row starts the multi-select mode, whose menu deletes
        list.setItemChecked(0, true);
        // AbsListView keeps the mode in this private field and has no public getter, so this read
        // depends on that platform field name.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        // Only row 0 (movie 2) is checked, so movie 1 remains.
        mode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, row(0).movieId);
        assertNull(dao.findByMovieId(2));
    }

    /**
     * Polls for up to 20 s. Each round first runs what is posted to the main looper, then sleeps
     * 20 ms so background threads can progress.
     */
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
