package com.alnolia.anime.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import com.alnolia.anime.R;
import com.alnolia.anime.search.SearchViewController;

/**
 * Base of the app's screens: shows one fragment in the content, whose arguments are the Intent's
 * extras, offers the search menu, and lets a fragment take the back key.
 */
public class BaseActivity extends FragmentActivity {

    /**
     * Told of the back key first; returning true consumes it.
     */
    public static interface ActivityListener {
        public boolean onPlayCancelled();
    }

    /**
     * Also the menu order, which puts search before the items subclasses add with higher ids.
     */
    private static final int MENU_SEARCH = 1;

    protected SearchViewController searchController;

    private ActivityListener activityListener;

    public void setActivityListener(ActivityListener listener) {
        this.activityListener = listener;
    }

    /**
     * Replaces the content with another fragment; the back key returns to the one shown before.
     */
    public void startFragment(Class<? extends Fragment> fragmentClass, Bundle args) {
        // args become the fragment's arguments.
        Fragment fragment = Fragment.instantiate(this, fragmentClass.getName(), args);
        // commit only schedules the change, and it throws once the activity has saved its state.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment, fragmentClass.getName())
                .addToBackStack(null)
                .commit();
    }

    /**
     * The tag is the class name, so a fragment restored with the activity is not added twice.
     */
    protected void showFragment(Class<? extends Fragment> fragmentClass) {
        FragmentManager manager = getSupportFragmentManager();
        String tag = fragmentClass.getName();
        if (manager.findFragmentByTag(tag) == null) {
            Bundle extras = getIntent().getExtras();
            // An empty Bundle when there are no extras, so the fragment always has arguments.
            Fragment fragment = Fragment.instantiate(this, tag, extras != null ? extras : new Bundle());
            // Added, not replaced, and kept off the back stack: this is the screen's base
            // fragment, so back finishes the screen.
            manager.beginTransaction().add(android.R.id.content, fragment, tag).commit();
        }
    }

    /**
     * Adds the search item, a collapsible SearchView driven by searchController.
     */
    public void createSearchMenu(Menu menu) {
        MenuItem item = menu.add(Menu.NONE, MENU_SEARCH, MENU_SEARCH, R.string.menu_search);
        item.setIcon(R.drawable.search);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT
                | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // The action bar's themed context makes the view match the bar; without a bar the activity
        // is used.
        SearchView searchView = new SearchView(getActionBar() != null
                ? getActionBar().getThemedContext() : this);
        item.setActionView(searchView);
        // A new controller each time the menu is made; the previous one is dropped.
        searchController = new SearchViewController(this);
        searchController.setSearchView(searchView);
        searchController.setMenuItem(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen instead of opening a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // When the listener declines, or there is none, back pops a started fragment or finishes.
        if (activityListener != null && activityListener.onPlayCancelled()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (searchController != null) {
            searchController.cancelSuggestion();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (searchController != null) {
            searchController.collapseSearch();
        }
    }
}
