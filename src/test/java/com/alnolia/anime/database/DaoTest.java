package com.alnolia.anime.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;

import com.alnolia.anime.download.DownloadManager2;
import com.alnolia.anime.download.DownloadTask;
import com.alnolia.anime.search.SearchRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

/**
 * The DAOs over the database KankanApplication opens.
 */
@RunWith(RobolectricTestRunner.class)
public class DaoTest {

    /**
     * Each DAO here opens the database of the Robolectric application.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void playRecordsRoundTripAndKeepTheNewest50() {
        PlayRecordDao dao = new PlayRecordDao(context);
        // 51 saves against a cap of 50, so movie 1, saved first, must be the one dropped.
        for (int movieId = 1; movieId <= 51; movieId++) {
            PlayRecord record = dao.findOrCreateByMovieId(movieId);
            record.name = "movie " + movieId;
            record.episode = 2;
            record.position = movieId * 1000;
            dao.save(record);
            // Keeps each save time later than the last, so the newest-first order has no ties.
            SystemClock.sleep(10);
        }
        List<PlayRecord> all = dao.queryAll();
        assertEquals(50, all.size());
        // Newest first: movie 51 was saved last.
        assertEquals(51, all.get(0).movieId);
        assertNull(dao.findByMovieId(1));

        PlayRecord record = dao.findByMovieId(2);
        assertEquals("movie 2", record.name);
        record.position = 7;
        // Saving an existing record updates its row and moves it to the front; the count stays 50.
        dao.save(record);
        assertEquals(7, dao.findByMovieId(2).position);
        assertEquals(50, dao.queryAll().size());
        assertEquals(2, dao.queryAll().get(0).movieId);
    }

    @Test
    public void searchHistoryKeepsFiveNewestFirst() {
        SearchRepository repository = new SearchRepository(context);
        // Six keywords against a cap of five, so keyword 1 falls out.
        for (int i = 1; i <= 6; i++) {
            repository.saveRecord("keyword " + i, i);
            SystemClock.sleep(10);
        }
        // a repeated search refreshes its row instead of adding one
        repository.saveRecord("keyword 3", 3);

        Cursor cursor = repository.queryRecords();
        try {
            assertEquals(5, cursor.getCount());
            // Keyword 3 was saved again last, so it leads; with keyword 1 gone, keyword 2 is the
            // oldest left.
            cursor.moveToFirst();
            assertEquals("keyword 3", cursor.getString(cursor.getColumnIndex("record")));
            cursor.moveToLast();
            assertEquals("keyword 2", cursor.getString(cursor.getColumnIndex("record")));
        } finally {
            cursor.close();
        }
        assertNotNull(new SearchRecordDao(context).findByRecord("keyword 6"));
        assertNull(new SearchRecordDao(context).findByRecord("keyword 1"));
    }

    @Test
    public void savedTaskKeepsATitleWithUnderscores() {
        // the page does not parse, so the task stays saved as queued
        DownloadManager2.getInstance().addTasks(Collections.singletonList(new DownloadTask(
                12, "Re_Zero", "http://www.letv.com/ptv/vplay/999.html", "letv.com", 3, 2, 3, 24)));
        // get(0) holds only while this is the one stored task.
        SimpleTaskInfo saved = new SimpleTaskInfoDao().getAllTasks().get(0);
        assertEquals("Re_Zero", saved.title);
        assertEquals(3, saved.episodeCount);
        assertEquals(24, saved.totalEpisodeCount);
        // The fields are joined with '_'. The title's own underscore sits in the middle, yet
        // title, 3 and 24 read back, so the title is not cut at its underscore.
        assertEquals("12_3_letv.com_2_Re_Zero_3_24", saved.toTaskInfo().extra);
    }
}
