package com.alnolia.anime.favorite;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolia.anime.R;
import com.alnolia.anime.base.BaseFragment2;
import com.alnolia.anime.database.Favorite;
import com.alnolia.anime.database.FavoriteDao;
import com.alnolia.anime.detail.DetailActivity;
import com.alnolia.anime.image.ImageLoader;
import com.alnolia.anime.stat.VvEvent;
import com.alnolia.anime.support.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the favourites, newest first; a tap opens the detail, and a modal multi-select deletes.
 */
public class FavoriteFragment extends BaseFragment2 {

    private ListView listView;
    private FavoriteDao favoriteDao;
    private FavoriteAdapter adapter;
    /**
     * Non-null only while the multi-select mode is open; the item click reads it.
     */
    private ActionMode actionMode;

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Inside the action mode a tap only checks the row.
            if (actionMode == null) {
                DetailActivity.start(getActivity(), adapter.getFavorite(position),
                        VvEvent.Referer.FAVORITE);
            } else {
                // Only checks, never unchecks: tapping a checked row leaves it checked.
                listView.setItemChecked(position, true);
            }
        }
    };

    private final AbsListView.MultiChoiceModeListener choiceModeListener = new AbsListView.MultiChoiceModeListener() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            actionMode = mode;
            getActivity().getMenuInflater().inflate(R.menu.menu_favorite_delete, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // false: the menu is unchanged.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.menu_delete) {
                // Gathered first: removing rows shifts the positions the checked array holds.
                List<Favorite> favorites = new ArrayList<Favorite>();
                // The array keeps entries for rows unchecked again, with the value false, so each
                // value is tested.
                SparseBooleanArray states = listView.getCheckedItemPositions();
                for (int i = 0; i < states.size(); i++) {
                    if (states.valueAt(i)) {
                        favorites.add(adapter.getFavorite(states.keyAt(i)));
                    }
                }
                for (Favorite favorite : favorites) {
                    // Only rows the database deleted leave the list; a failed delete stays shown.
                    if (favoriteDao.deleteFavorite(favorite) > 0) {
                        // Removes the instance taken from this list above.
                        adapter.favorites.remove(favorite);
                    }
                }
                adapter.notifyDataSetChanged();
            }
            // Every action ends the mode, and ending the mode clears the checks.
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                boolean checked) {
            // Recounted on each change, so the title follows every check and uncheck.
            mode.setTitle("选中" + listView.getCheckedItemCount() + "个动漫");
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(getActivity());
        listView = new ListView(getActivity());
        layout.addView(listView);
        TextView empty = new TextView(getActivity());
        empty.setText(R.string.favorite_empty);
        empty.setGravity(Gravity.CENTER);
        // Starts hidden; the list shows it whenever the adapter is empty.
        empty.setVisibility(View.GONE);
        layout.addView(empty);
        listView.setEmptyView(empty);
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.myanime_favor);
        favoriteDao = new FavoriteDao(getActivity());
        adapter = new FavoriteAdapter(getImageLoader());
        // A long press starts the action mode; until then a tap opens the detail.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setOnItemClickListener(itemClickListener);
        listView.setMultiChoiceModeListener(choiceModeListener);
        // The adapter is empty until onResume loads the favourites.
        listView.setAdapter(adapter);
    }

    /**
     * Loaded on every return, since the detail screen can remove a favourite.
     */
    @Override
    public void onResume() {
        super.onResume();
        // newest first
        adapter.favorites = favoriteDao.queryAll();
        adapter.notifyDataSetChanged();
    }

    private class FavoriteAdapter extends BaseAdapter {
        List<Favorite> favorites = new ArrayList<Favorite>();
        private final ImageLoader imageLoader;

        FavoriteAdapter(ImageLoader imageLoader) {
            this.imageLoader = imageLoader;
        }

        @Override
        public int getCount() {
            return favorites.size();
        }

        Favorite getFavorite(int position) {
            return favorites.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getFavorite(position);
        }

        @Override
        public long getItemId(int position) {
            // The movie id serves as the row id.
            return getFavorite(position).movieId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.play_record_item, null);
                // The row is the play record's; a favourite has no update tag and no popup.
                convertView.findViewById(R.id.tv_update_tag).setVisibility(View.GONE);
                convertView.findViewById(R.id.btn_detail).setVisibility(View.GONE);
            }
            Favorite favorite = getFavorite(position);
            // Set on every bind, since a recycled row still holds the last poster.
            imageLoader.displayImage(favorite.posterUrl, (ImageView) convertView.findViewById(R.id.iv_poster));
            ((TextView) convertView.findViewById(R.id.tv_title)).setText(favorite.name);
            ((TextView) convertView.findViewById(R.id.tv_update_episode)).setText(String.format("类型：%s", AppUtils.orUnknown(favorite.tags)));
            // A null or non-numeric date, or one not above 0, shows 未知.
            long releaseDate = 0;
            try {
                releaseDate = Long.parseLong(favorite.releaseDate);
            } catch (NumberFormatException e) {
                // stays unknown
            }
            String year = releaseDate > 0 ? String.valueOf(AppUtils.getYear(releaseDate)) : "未知";
            ((TextView) convertView.findViewById(R.id.tv_record)).setText(String.format("年份：%s", year));
            return convertView;
        }
    }
}
