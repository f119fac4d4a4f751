package com.alnolia.anime.base;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.alnolia.anime.R;

/**
 * A fragment whose content the user reloads from the action bar's refresh item.
 */
public abstract class RefreshableFragment extends BaseFragment {

    /**
     * 17 stays clear of the activities' ids 1 to 3. As the order, it puts refresh after their
     * items.
     */
    private static final int MENU_REFRESH = 17;

    protected abstract void refresh();

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Shown only because BaseFragment calls setHasOptionsMenu(true).
        menu.add(Menu.NONE, MENU_REFRESH, MENU_REFRESH, R.string.refresh)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_REFRESH) {
            refresh();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
