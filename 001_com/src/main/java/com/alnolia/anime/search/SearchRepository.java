/*
 * Persists searches to local tables through three DAOs. Keywords are lowercased and mapped to a
 * small set of cached result rows, and search records form a history list read back newest first.
 * saveResults and queryResults both lowercase the keyword the same way, which is what lets a later
 * query find rows saved under any letter case. Both query methods return the DAO's Cursor
 * directly, so closing it is left to the caller.
 */
package com.alnolia.anime.search;

import android.content.Context;
import android.database.Cursor;

import com.alnolia.logging.Logger;
import com.alnolia.anime.data.Movie;
import com.alnolia.anime.database.SearchKeyword;
import com.alnolia.anime.database.SearchKeywordDao;
import com.alnolia.anime.database.SearchRecord;
import com.alnolia.anime.database.SearchRecordDao;
import com.alnolia.anime.database.SearchResult;
import com.alnolia.anime.database.SearchResultDao;

import java.util.List;
import java.util.Locale;

public class SearchRepository {
    private static final Logger logger = Logger.getLogger(SearchRepository.class);
    private SearchKeywordDao keywordDao;
    private SearchResultDao resultDao;
    private SearchRecordDao recordDao;

    /**
     * 构造方法
     *
     * @param context context
     */
    public SearchRepository(Context context) {
        keywordDao = new SearchKeywordDao(context);
        resultDao = new SearchResultDao(context);
        recordDao = new SearchRecordDao(context);
    }

    /**
     * 保存搜索结果
     *
     * @param keyword     关键字
     * @param movies 搜索结果
     */
    public void saveResults(String keyword, List<Movie> movies) {
        // Locale.US keeps the lowercasing independent of the device locale, so "Naruto" and
        // "NARUTO" share one keyword row.
        keyword = keyword.toLowerCase(Locale.US);
        SearchKeyword searchKeyword = keywordDao.findByKeyword(keyword);

        keywordDao.beginTransaction();
        if (searchKeyword != null) {
            // update the time
            keywordDao.update(searchKeyword);
        } else {
            searchKeyword = new SearchKeyword();
            searchKeyword.keyword = keyword;
            searchKeyword.id = keywordDao.insert(searchKeyword);
        }

        // Result rows are only rewritten when isNewRecord reports false for the keyword after the
        // insert or update above.
        if (!searchKeyword.isNewRecord()) {
            // Old results are cleared first so the keyword holds only the latest batch; with an
            // empty movie list, this leaves the keyword with no results.
            deleteResultsOf(searchKeyword);

            // One object is reused for every insert, with its three fields overwritten on each
            // pass.
            SearchResult searchResult = new SearchResult();
            // At most four movies are kept: ten results store the first four, and two results
            // store both.
            int maxCount = Math.min(4, movies.size());
            for (int i = 0; i < maxCount; i++) {
                Movie movie = movies.get(i);
                searchResult.content = movie.title;
                searchResult.movieId = movie.id;
                searchResult.searchKeywordId = searchKeyword.id;
                resultDao.insert(searchResult);
            }
        }

        keywordDao.setTransactionSuccessful();
        keywordDao.endTransaction();
    }

    /**
     * 保存搜索记录
     *
     * @param record  搜索的内容
     * @param movieId id
     */
    public void saveRecord(String record, int movieId) {
        SearchRecord searchRecord = recordDao.findByRecord(record);

        // A repeated record only gets update called on the stored row, so the movieId passed in is
        // not written for an existing record.
        if (searchRecord != null) {
            recordDao.update(searchRecord);
        } else {
            searchRecord = new SearchRecord();
            searchRecord.record = record;
            searchRecord.movieId = movieId;
            recordDao.insert(searchRecord);
        }
    }

    /**
     * 查询搜索结果
     *
     * @param keyword 关键字
     * @return 搜索结果
     */
    public Cursor queryResults(String keyword) {
        keyword = keyword.toLowerCase(Locale.US);
        SearchKeyword searchKeyword = keywordDao.findByKeyword(keyword);
        Cursor cursor = null;

        // Returns null for a keyword never saved, so callers must handle a null cursor.
        if (searchKeyword != null) {
            cursor = resultDao.query(
                    "`search_keyword_id` = ?",
                    new String[]{Long.toString(searchKeyword.id)},
                    null, null, null);
        }
        return cursor;
    }

    /**
     * 查询搜索记录
     *
     * @return 搜索结果
     */
    public Cursor queryRecords() {
        // Sorting on updated_at DESC puts the most recently saved or updated record first.
        return recordDao.query(null, null, null, null, "`updated_at` DESC");
    }


    /** 删除搜索结果 */
    private void deleteResultsOf(SearchKeyword searchKeyword) {
        resultDao.deleteBy("search_keyword_id", Long.toString(searchKeyword.id));
    }
}
