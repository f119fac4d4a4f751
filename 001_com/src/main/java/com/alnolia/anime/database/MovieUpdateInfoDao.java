/*
 * Reads and writes the update info for a movie, found by movie_id. findOrCreateByMovieId returns a
 * stored row or a fresh unsaved one, and save then inserts or updates it depending on whether id
 * is still -1.
 */
package com.alnolia.anime.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.alnolia.logging.Logger;

public class MovieUpdateInfoDao extends BaseDao<MovieUpdateInfo> {
    
    private static final Logger logger = Logger.getLogger(MovieUpdateInfoDao.class);

    public MovieUpdateInfoDao(Context context) {
        super(context, MovieUpdateInfo.class, 50);
    }
    
    public MovieUpdateInfo findOrCreateByMovieId(int movieId) {
        MovieUpdateInfo movieUpdateInfo = findByMovieId(movieId);
        if (movieUpdateInfo == null) {
            movieUpdateInfo = new MovieUpdateInfo();
            movieUpdateInfo.movieId = movieId;
        }
        return movieUpdateInfo;
    }

    public MovieUpdateInfo findByMovieId(int movieId) {
        return findBy("movie_id", Integer.toString(movieId));
    }

    /**
     * Takes a long while the lookups take an int; String.valueOf yields the same decimal digits,
     * so both match the same rows.
     */
    public int deleteByMovieId(long movieId) {
        return deleteBy("movie_id", String.valueOf(movieId));
    }
    
    public MovieUpdateInfo save(MovieUpdateInfo updateInfo) {
        return saveRecord(updateInfo, null);
    }
    
    private MovieUpdateInfo saveRecord(MovieUpdateInfo info, SQLiteDatabase db) {
        if (info.isNewRecord()) {
            info.id = insert(info, db);
        } else {
            update(info);
        }
        return info;
    }
}
