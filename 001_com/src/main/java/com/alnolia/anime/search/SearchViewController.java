/*
 * Drives an action-bar search field. With little or no text it lists saved search history, and
 * with 2 to 32 trimmed characters it fetches suggestions in the background. A submit or a tapped
 * row saves the keyword to history and opens either a movie's detail page or a new search screen.
 * Two flags, one set by expandSearch and one by text set in code, keep those changes from starting
 * requests. setSearchView must come before the text and focus methods, and setMenuItem before
 * expandSearch, because those methods use the view and the item without null checks.
 */
package com.alnolia.anime.search;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;

import com.alnolia.logging.Logger;
import com.alnolia.anime.data.DataProxy;
import com.alnolia.anime.data.MovieList;
import com.alnolia.anime.detail.DetailActivity;
import com.alnolia.anime.stat.VvEvent;
import com.alnolia.anime.support.AppUtils;

import java.util.Arrays;

public class SearchViewController {

    private static final Logger LOG = Logger.getLogger(SearchViewController.class);

    private Context context;
    private SearchRepository history;
    private SuggestAdapter suggestionsAdapter;
    private MenuItem menuItem;
    private SearchView searchView;
    private SuggestionTask suggestionTask;

    /**
     * Holds the trimmed text from the last accepted text change; submits and suggestion replies
     * read this field rather than their own arguments.
     */
    private String query;
    /**
     * Set by expandSearch and cleared by the next focus change, which it makes that listener skip;
     * while it is set, text changes start no request.
     */
    private boolean expandView;
    private boolean programmaticChange = false;

    public SearchViewController(Context context) {
        LOG.info("construction.");
        this.context = context;
        history = new SearchRepository(context);
    }

    public void setSearchView(SearchView searchView) {
        this.searchView = searchView;
        if (this.searchView != null) {
            bindSearchView();
        }
    }

    public void setQueryText(String text) {
        // Flags the coming text-change callback, so text set in code does not start a suggestion
        // request. SearchView reports no change for the text it already holds, so the flag is set
        // only when the text changes.
        if (!TextUtils.equals(text, searchView.getQuery())) {
            programmaticChange = true;
        }
        searchView.setQuery(text, false);
    }

    public void clearSearchFocus() {
        searchView.clearFocus();
    }

    public CharSequence getQuery() {
        return searchView.getQuery();
    }

    private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String searchText) {
            LOG.info("on query text submit query={} .", searchText);
            // Submits use the trimmed text, so input made only of spaces opens nothing.
            if (query.length() > 0) {
                openResult(query, -1);
            }
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            boolean filtered = false;
            boolean focused = searchView.hasFocus();
            LOG.debug("on query text change newText={}, hasFocuse={}, mExpandView={}.",
                    newText, focused, expandView);

            // Longer text is cut to 32 characters, and setting it from code raises a second change
            // callback, which is flagged and returns true. Example: 40 typed characters become 32,
            // and the second callback stores those 32 as the query.
            if (newText.length() > 32) {
                String truncated = newText.substring(0, 32);
                setQueryText(truncated);
            } else {
                query = newText.trim();
                LOG.debug("this={} mManual={}, mExpandView={}", this, programmaticChange, expandView);
                // A change from code or from expansion clears the code flag and is reported as
                // handled, without a request.
                if (expandView || programmaticChange) {
                    programmaticChange = false;
                    filtered = true;
                } else if (focused) {
                    // Only a focused field asks for suggestions; e.g. "ab" starts a request, while
                    // "a" or an empty field shows history.
                    if (!TextUtils.isEmpty(query)
                            && query.length() >= 2
                            && query.length() <= 32) {
                        // Cancels the previous request first so an older reply cannot overwrite
                        // the newer one.
                        cancelSuggestion();
                        suggestionTask = new SuggestionTask();
                        suggestionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
                    } else {
                        showHistory();
                    }
                }
            }
            return filtered;
        }
    };

    private final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            LOG.debug("on focus change hasFocus={} mExpandView={}.", hasFocus, expandView);
            if (expandView) {
                expandView = false;
            } else if (hasFocus) {
                if (TextUtils.isEmpty(getQuery())) {
                    showHistory();
                } else {
                    // With text already present, one row holding that text and movie id -1 is
                    // shown, so tapping it runs a keyword search.
                    MatrixCursor cursor = new MatrixCursor(
                            new String[] { "_id", "content", "movie_id" }, 1);
                    cursor.addRow(new Object[] { 0, getQuery(), -1 });
                    suggestionsAdapter = new SuggestAdapter(context, cursor);
                    searchView.setSuggestionsAdapter(suggestionsAdapter);
                }
            } else {
                // On losing focus an empty cursor replaces the list, which removes any shown
                // suggestions.
                searchView.setSuggestionsAdapter(new SuggestAdapter(context,
                        new MatrixCursor(new String[] { BaseColumns._ID })));
            }
        }
    };

    private final SearchView.OnSuggestionListener suggestionListener = new SearchView.OnSuggestionListener() {
        @Override
        public boolean onSuggestionSelect(int position) {
            LOG.info("on suggestion select position={}.", position);
            return false;
        }

        @Override
        public boolean onSuggestionClick(int position) {
            LOG.info("on suggestion click position={}.", position);
            // Every adapter set here is a SuggestAdapter, RecordAdapter included, so the cast
            // holds for history rows too.
            SuggestAdapter adapter = (SuggestAdapter) searchView.getSuggestionsAdapter();
            openResult(adapter.getContent(position), adapter.getMovieId(position));
            return true;
        }
    };

    private void bindSearchView() {
        searchView.setSuggestionsAdapter(suggestionsAdapter);
        searchView.setOnQueryTextListener(queryListener);
        searchView.setOnQueryTextFocusChangeListener(focusListener);
        searchView.setOnSuggestionListener(suggestionListener);
    }

    private void openResult(String keyword, int movieId) {
        LOG.info("search key={}", keyword);
        // The keyword is saved to history with its movie id before navigating, and the text is set
        // from code so no new suggestion request starts.
        history.saveRecord(keyword, movieId);
        setQueryText(keyword);
        searchView.clearFocus();
        Bundle args = new Bundle();
        cancelSuggestion();
        // Rows with a real movie id open its detail page. Keyword rows carry -1 and open a new
        // search screen with the keyword as its argument.
        if (movieId > 0) {
            DetailActivity.start((FragmentActivity) context, movieId, keyword, VvEvent.Referer.SEARCH_RECORD);
        } else {
            args.putString("SEARCH_KEYWORD", keyword);
            AppUtils.startActivityWithBundle((FragmentActivity) context, SearchActivity.class, args);
        }
    }

    private void showHistory() {
        // A pending suggestion reply would replace the history, so it is cancelled.
        cancelSuggestion();
        Cursor cursor = history.queryRecords();
        // The previous adapter gives up its cursor only after the new history adapter is in place.
        SuggestAdapter previous = suggestionsAdapter;
        suggestionsAdapter = new RecordAdapter(context, cursor);
        searchView.setSuggestionsAdapter(suggestionsAdapter);
        if (previous != null) {
            previous.changeCursor(null);
        }
    }

    /**
     * Not static, because its reply reads the controller's query and history and replaces the
     * suggestion adapter.
     */
    private final class SuggestionTask extends AsyncTask<String, Object, MovieList> {
        @Override
        protected MovieList doInBackground(String... params) {
            return loadSuggestions(params);
        }

        @Override
        protected void onPostExecute(MovieList result) {
            showSuggestions(result);
        }

        protected MovieList loadSuggestions(String... params) {
            return DataProxy.getInstance().loadSuggestion(params[0]);
        }

        protected void showSuggestions(MovieList result) {
            // A request cancelled by a newer one or by showHistory is dropped.
            if (isCancelled()) {
                return;
            }

            MatrixCursor newCursor;
            if (result != null) {
                // Results are saved under the query field as read at reply time and then read
                // back, so the shown rows come from the repository.
                history.saveResults(query, Arrays.asList(result.items));
                Cursor cursor = history.queryResults(query);
                newCursor = new MatrixCursor(new String[] { "_id", "content", "movie_id" },
                        cursor.getCount() + 1);
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                    String content = cursor.getString(cursor.getColumnIndex("content"));
                    int movieId = cursor.getInt(cursor.getColumnIndex("movie_id"));

                    newCursor.addRow(new Object[] { id, content, movieId });
                }
                // The keyword itself is added as the last row, with movie id -1 and an _id equal
                // to the number of results; e.g. three results give a fourth row (3, query, -1).
                newCursor.addRow(new Object[] { cursor.getCount(), query, -1 });
                cursor.close();
            } else {
                // A failed request still offers the keyword as the only row.
                newCursor = new MatrixCursor(new String[] { "_id", "content", "movie_id" }, 1);
                newCursor.addRow(new Object[] { 0, query, -1 });
            }

            suggestionsAdapter = new SuggestAdapter(context, newCursor);
            searchView.setSuggestionsAdapter(suggestionsAdapter);
            suggestionsAdapter.notifyDataSetChanged();
        }
    }

    public void cancelSuggestion() {
        if (suggestionTask != null) {
            // Passing true allows the running request thread to be interrupted.
            suggestionTask.cancel(true);
            suggestionTask = null;
        }
    }

    public void setMenuItem(MenuItem menuItem) {
        this.menuItem = menuItem;
    }

    public void expandSearch() {
        LOG.info("expand action view");
        menuItem.expandActionView();
        // The flag is set after expanding, so the next focus change and the text changes made
        // while it is set are ignored.
        expandView = true;
    }

    public void collapseSearch() {
        if (menuItem != null) {
            menuItem.collapseActionView();
        }
    }
}
