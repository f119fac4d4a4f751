/*
 * Adds nothing to the inherited BaseDao operations; DatabaseHelper empties this table on each
 * close.
 */
package com.alnolia.anime.database;

import android.content.Context;

public class SearchResultDao extends BaseDao<SearchResult> {

    public SearchResultDao(Context context) {
        super(context, SearchResult.class);
    }

}
