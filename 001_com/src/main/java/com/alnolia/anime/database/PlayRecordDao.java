/*
 * Loads play records by movie_id, creating an unsaved one on a miss. save inserts the record or
 * updates it by id; this is the table that DatabaseHelper rebuilds when upgrading from version 1.
 */
package com.alnolia.anime.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.alnolia.logging.Logger;

public class PlayRecordDao extends BaseDao<PlayRecord> {
    
    private static final Logger logger = Logger.getLogger(PlayRecordDao.class);

    public PlayRecordDao(Context context) {
        super(context, PlayRecord.class, 50);
    }
    
    public PlayRecord findOrCreateByMovieId(int movieId) {
        PlayRecord playRecord = findByMovieId(movieId);
        if (playRecord == null) {
            playRecord = new PlayRecord();
            playRecord.movieId = movieId;
        }
        return playRecord;
    }
    
    public PlayRecord save(PlayRecord playRecord) {
        return saveRecord(playRecord, null);
    }
    
    private PlayRecord saveRecord(PlayRecord playRecord, SQLiteDatabase db) {
        if (playRecord.isNewRecord()) {
            // The value returned by insert becomes the id, which turns later saves of this object
            // into updates.
            playRecord.id = insert(playRecord, db);
        } else {
            update(playRecord);
        }
        return playRecord;
    }
    
    /**
     * Deletes every row with that movie_id.
     */
    public int deleteByMovieId(long movieId) {
        return deleteBy("movie_id", String.valueOf(movieId));
    }

    public PlayRecord findByMovieId(int movieId) {
        return findBy("movie_id", Integer.toString(movieId));
    }
}
