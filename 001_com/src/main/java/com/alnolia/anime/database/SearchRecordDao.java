/*
 * Looks up search record rows by their record column; unlike the keyword table, this table is not
 * emptied on close.
 */
package com.alnolia.anime.database;

import android.content.Context;

public class SearchRecordDao extends BaseDao<SearchRecord> {

    public SearchRecordDao(Context context) {
        super(context, SearchRecord.class, 5);
    }
    
    public SearchRecord findByRecord(String record) {
        return findBy("record", record);
    }
}
