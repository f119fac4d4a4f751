/*
 * Loads and saves the download info for a movie, found by its movie_id column. save inserts the
 * record or updates it, depending on whether the record's id is still -1.
 */
package com.alnolia.anime.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DownloadInfoDao extends BaseDao<DownloadInfo> {
    
    public DownloadInfoDao(Context context) {
        super(context, DownloadInfo.class);
    }
    
    public DownloadInfo findOrCreateByMovieId(int movieId) {
        DownloadInfo downloadInfo = findByMovieId(movieId);
        // A miss yields an unsaved record holding only movieId; nothing is written until save is
        // called.
        if (downloadInfo == null) {
            downloadInfo = new DownloadInfo();
            downloadInfo.movieId = movieId;
        }
        return downloadInfo;
    }

    public DownloadInfo findByMovieId(int movieId) {
        return findBy("movie_id", Integer.toString(movieId));
    }
    
    public DownloadInfo save(DownloadInfo downloadInfo) {
        return saveRecord(downloadInfo, null);
    }
    
    private DownloadInfo saveRecord(DownloadInfo downloadInfo, SQLiteDatabase db) {
        if (downloadInfo.isNewRecord()) {
            // The id returned by insert replaces -1, so a second save updates the same row instead
            // of inserting again.
            downloadInfo.id = insert(downloadInfo, db);
        } else {
            update(downloadInfo);
        }
        return downloadInfo;
    }
}
