/*
 * Shows the search result fragment and, once the menu exists, opens the search field filled with
 * the keyword passed under "SEARCH_KEYWORD" without giving it focus.
 */
package com.alnolia.anime.search;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;

import com.alnolia.anime.base.BaseActivity;

public class SearchActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showFragment(SearchResultFragment.class);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        createSearchMenu(menu);

        // Expand the search item shortly after the menu is built and show the keyword in it
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                searchController.expandSearch();
                searchController.setQueryText(getIntent().getStringExtra(
                        "SEARCH_KEYWORD"));
                searchController.clearSearchFocus();
            }
        }, 50);

        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return the newest intent, so the
        // keyword of the latest search is read instead of the first one.
        setIntent(intent);
    }

}
