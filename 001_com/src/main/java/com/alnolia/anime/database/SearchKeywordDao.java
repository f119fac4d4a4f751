/*
 * Looks up search keyword rows by the keyword column; DatabaseHelper empties this table each time
 * it closes.
 */
package com.alnolia.anime.database;

import android.content.Context;

public class SearchKeywordDao extends BaseDao<SearchKeyword> {

    public SearchKeywordDao(Context context) {
        super(context, SearchKeyword.class);
    }

    public SearchKeyword findByKeyword(String keyword) {
        return findBy("keyword", keyword);
    }
}
