/*
 * Tracks local playback per movie. updateEpisode moves a record to another episode, save inserts
 * or updates it by id, and lookups and deletions go through the movie_id or episode column.
 * updateEpisode changes only the object in memory, so callers must save afterwards.
 */
package com.alnolia.anime.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public class LocalPlayRecordDao extends BaseDao<LocalPlayRecord> {
    
    public LocalPlayRecordDao(Context context) {
        super(context, LocalPlayRecord.class, 1024);
    }

    public LocalPlayRecord updateEpisode(int movieId, int episode) {
        LocalPlayRecord record = findOrCreateByMovieId(movieId);
        if (record.isNewRecord()) {
            record.episode = episode;
        } else if (record.episode != episode) {
            record.episode = episode;
            record.position = 0;
        }
        return record;
    }

    public LocalPlayRecord findOrCreateByMovieId(int movieId) {
        LocalPlayRecord record = findByMovieId(movieId);
        if (record == null) {
            record = new LocalPlayRecord();
            record.movieId = movieId;
        }
        return record;
    }
    
    public LocalPlayRecord findByMovieId(int movieId) {
        return findBy("movie_id", Integer.toString(movieId));
    }
    
    public LocalPlayRecord save(LocalPlayRecord localPlayRecord) {
        return saveRecord(localPlayRecord, null);
    }
    
    public LocalPlayRecord saveRecord(LocalPlayRecord localPlayRecord, SQLiteDatabase db) {
        if (localPlayRecord.isNewRecord()) {
            localPlayRecord.id = insert(localPlayRecord, db);
        } else {
            update(localPlayRecord);
        }
        return localPlayRecord;
    }
    
    public int deleteByMovieId(int movieId) {
        return deleteBy("movie_id", String.valueOf(movieId));
    }
    
    /**
     * Deletes rows for that episode number whatever their movie.
     */
    public void deleteByEpisode(int episode) {
        deleteBy("episode", String.valueOf(episode));
    }
    
    public List<LocalPlayRecord> findAllByMovieId(int movieId) {
        // The most recently updated rows come first.
        return toList(query("movie_id =?", new String[] {movieId + ""}, null, null, "`updated_at` DESC"));
    }
}
