/*
 * Stores simple tasks. Tasks are inserted, read back in ascending _id order, and removed either
 * all at once or by a movie and episode pair. The deletes use the inherited databaseHelper and
 * tableName directly.
 */
package com.alnolia.anime.database;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public class SimpleTaskInfoDao extends BaseDao<SimpleTaskInfo> {
    
    public SimpleTaskInfoDao() {
        super(null ,SimpleTaskInfo.class, 0);
    }
    
    public long insertTask(SimpleTaskInfo task) {
        return insert(task, null);
    }

    /**
     * The saved tasks in the order they were added.
     */
    public List<SimpleTaskInfo> getAllTasks() {
        return toList(query(null, null, null, null, "_id ASC"));
    }

    public int deleteAllTasks() {
        return databaseHelper.getWritableDatabase().delete(tableName, null, null);
    }

    //删除指定影片和剧集的任务
    public int deleteByMovieAndEpisode(int movie_id, int episode) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // Both values are bound as ? arguments, so a row is removed only when its movie_id and
        // episode both match.
        return db.delete(tableName, 
                      "movie_id = ? and episode = ?", 
                      new String[] { String.valueOf(movie_id), String.valueOf(episode)});
        
    }
}
