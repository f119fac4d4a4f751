/*
 * Lists the user's play records from the local database. A tap starts playback through the shared
 * player manager, and a long-press selection deletes records. After the views and adapter are
 * built, the records are loaded and a background task asks the server for episode counts of those
 * movies, flagging stored update info when a newer episode exists. The player listener is
 * registered only between resume and pause. It shows a progress dialog while a movie loads and
 * then opens the player, an offline notice or a failure toast. Deletion removes rows from both the
 * play-record table and the update-info table.
 */
package com.alnolia.anime.playrecord;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.alnolia.logging.Logger;
import com.alnolia.anime.R;
import com.alnolia.anime.base.BaseFragment2;
import com.alnolia.anime.data.DataProxy;
import com.alnolia.anime.data.Movie;
import com.alnolia.anime.data.MovieUpdate;
import com.alnolia.anime.data.MovieUpdateItem;
import com.alnolia.anime.database.MovieUpdateInfo;
import com.alnolia.anime.database.MovieUpdateInfoDao;
import com.alnolia.anime.database.PlayRecord;
import com.alnolia.anime.database.PlayRecordDao;
import com.alnolia.anime.stat.VvEvent;
import com.alnolia.anime.player.PlayerActivity;
import com.alnolia.anime.player.PlayerManager;
import com.alnolia.anime.support.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class PlayRecordFragment extends BaseFragment2 {

    private static final Logger LOG = Logger.getLogger(PlayRecordFragment.class);

    private ListView listView;
    private LinearLayout emptyView;
    private PlayRecordDao playRecordDao;
    private MovieUpdateInfoDao movieUpdateDao;
    private PlayRecordAdapter adapter;
    private ProgressDialog progressDialog;
    private UpdateTask updateTask;
    private ActionMode actionMode;

    /**
     * Runs whenever the progress dialog goes away, both when hideProgress dismisses it after a
     * result and when the user backs out of it, so loading is cancelled in both cases.
     */
    private DialogInterface.OnDismissListener dismissListener =
            new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    PlayerManager.getInstance().cancelLoading();
                }
            };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Outside selection mode a tap plays the movie; inside it the tapped row always ends
            // up checked rather than toggled off.
            if (actionMode == null) {
                PlayRecord record = adapter.getRecord(position);
                if (record != null) {
                    PlayerManager.getInstance().play(getActivity(), record.movieId);
                }
            } else {
                listView.setItemChecked(position, true);
            }
        }
    };

    private final AbsListView.MultiChoiceModeListener choiceModeListener = new AbsListView.MultiChoiceModeListener() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The mode is kept so item clicks can tell whether selection is active;
            // onDestroyActionMode clears it again.
            actionMode = mode;
            getActivity().getMenuInflater().inflate(R.menu.menu_favorite_delete, menu);
            // Row popups stay off for the whole selection and are turned back on when the mode
            // ends.
            adapter.setPopupDisabled(true);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean deleted = false;
            switch (item.getItemId()) {
            case R.id.menu_delete: {
                // The selected records are collected first and removed afterwards, because
                // removing while reading checked positions would shift the positions still to be
                // looked up.
                List<PlayRecord> records = new ArrayList<PlayRecord>();

                // The array can hold positions that were checked and later unchecked, with a false
                // value, so only true entries are taken.
                SparseBooleanArray states = listView.getCheckedItemPositions();
                for (int i = 0; i < states.size(); i++) {
                    if (states.valueAt(i) == true) {
                        records.add(adapter.getRecord(states.keyAt(i)));
                    }
                }
                // Both tables are always deleted from (| does not short-circuit). A row disappears
                // if either table lost a row.
                for (PlayRecord record : records) {
                    if (playRecordDao.deleteByMovieId(record.movieId) > 0
                            | movieUpdateDao.deleteByMovieId(record.movieId) > 0) {
                        adapter.removeRecord(record);
                        deleted = true;
                    }
                }
                // One refresh covers all removals, and nothing is redrawn when no table lost a
                // row.
                if (deleted) {
                    adapter.notifyDataSetChanged();
                }
                break;
            }
            }

            // The mode is closed after any action, also when nothing was deleted.
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            adapter.setPopupDisabled(false);
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                boolean checked) {
            // The title follows the number of rows now checked, e.g. 3 after checking three rows.
            int checkedCount = listView.getCheckedItemCount();
            updateTitle(mode, checkedCount);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_play_record, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Order matters: initViews creates the adapter that loadRecords fills, and
        // startUpdateCheck reads the movie ids from those loaded records.
        super.onActivityCreated(savedInstanceState);
        initViews();
        loadRecords();
        startUpdateCheck();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is attached only while the fragment is resumed, so player results arriving
        // while it is paused are not handled here.
        PlayerManager.getInstance().addListener(playerListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        PlayerManager.getInstance().removeListener(playerListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the pending update request so its result is not applied after the fragment is
        // gone.
        cancelUpdateCheck();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads on return from any started activity, since the records may have changed, and
        // scrolls back to the top.
        loadRecords();
        resetScrollPosition();
    }

    private void initViews() {
        setTitle(R.string.myanime_playrecord);
        listView = (ListView) findView(R.id.lv_play_record);
        emptyView = (LinearLayout) findView(R.id.empty_view);
        listView.setEmptyView(emptyView);

        playRecordDao = new PlayRecordDao(getActivity());
        movieUpdateDao = new MovieUpdateInfoDao(getActivity());
        adapter = new PlayRecordAdapter(this, movieUpdateDao, getImageLoader());

        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setOnItemClickListener(itemClickListener);
        listView.setMultiChoiceModeListener(choiceModeListener);
        listView.setAdapter(adapter);
    }

    private void loadRecords() {
        adapter.setRecords(playRecordDao.queryAll());
    }

    private void resetScrollPosition() {
        // Nothing is done when the first item is already visible. Turning stack-from-bottom on and
        // then off again is used to return the list to its first item, and the flag always ends as
        // false.
        if (listView.getFirstVisiblePosition() != 0) {
            if (!listView.isStackFromBottom()) {
                listView.setStackFromBottom(true);
            }
            listView.setStackFromBottom(false);
        }
    }

    private void startUpdateCheck() {
        int count = adapter.getCount();
        // With no records no request is made. Example: records for movies 12 and 7 give the query
        // "12,7".
        if (count > 0) {
            List<String> ids = new ArrayList<String>(count);
            for (int i = 0; i < count; i++) {
                ids.add(String.valueOf(adapter.getRecord(i).movieId));
            }
            String[] a = new String[count];
            ids.toArray(a);
            String queryIds = AppUtils.join(",", a);
            updateTask = new UpdateTask(movieUpdateDao, adapter);
            // Runs on the shared thread pool so it is not queued behind other tasks on the serial
            // executor.
            updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, queryIds);
        }
    }

    private void cancelUpdateCheck() {
        if (updateTask != null) {
            updateTask.cancel(true);
            updateTask = null;
        }
    }

    /**
     * Static and holding only the DAO and adapter, so the task keeps no reference to the fragment
     * while the request runs.
     */
    private static final class UpdateTask extends AsyncTask<String, Object, MovieUpdate> {

        private MovieUpdateInfoDao database;
        private PlayRecordAdapter adapter;

        public UpdateTask(MovieUpdateInfoDao database, PlayRecordAdapter adapter) {
            this.database = database;
            this.adapter = adapter;
        }

        @Override
        protected MovieUpdate doInBackground(String... params) {
            return loadUpdateInfo(params);
        }

        protected MovieUpdate loadUpdateInfo(String... params) {
            return DataProxy.getInstance().loadMovieUpdateInfo(params[0]);
        }

        @Override
        protected void onPostExecute(MovieUpdate result) {
            applyUpdates(result);
        }

        protected void applyUpdates(MovieUpdate result) {
            // A task cancelled in onDestroy must not touch the database or the adapter.
            if (isCancelled()) {
                return;
            }

            if (result == null || result.items == null) {
                return;
            }

            int length = result.items.length;
            if (length > 0) {
                boolean modified = false;
                for (int i = 0; i < length; i++) {
                    MovieUpdateItem item = result.items[i];
                    MovieUpdateInfo oldInfo = database.findByMovieId(item.id);
                    // Only movies that already have stored update info are considered, and an
                    // entry already marked as updated is left alone. Example: stored episode 10
                    // and a server count of 12 set the state to updated and the stored episode to
                    // 12, while a server count of 10 changes nothing.
                    if (oldInfo != null && oldInfo.updateEpisode < item.episodeCount
                            && oldInfo.update != MovieUpdateInfo.STATE_UPDATE) {
                        LOG.debug("id={}, oldUpdateEpisode={}, newUpdateEpisode={}", item.id,
                                oldInfo.updateEpisode, item.episodeCount);
                        oldInfo.update = MovieUpdateInfo.STATE_UPDATE;
                        oldInfo.updateEpisode = item.episodeCount;
                        database.save(oldInfo);
                        modified = true;
                    }
                }
                // The list is redrawn once after all items, and only when some entry changed.
                if (modified) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private PlayerManager.PlayerListener playerListener = new PlayerManager.PlayerListener() {
        @Override
        public void onLoading() {
            showProgress();
        }

        @Override
        public void onResult(Movie movie) {
            hideProgress();
            if (movie != null) {
                // A negative status counts as offline and only shows a notice; a null movie means
                // loading failed.
                if (movie.status < 0) {
                    showOfflineDialog();
                } else {
                    PlayerActivity.start(PlayRecordFragment.this, VvEvent.Referer.PLAY_RECORD);
                }
            } else {
                showToast(R.string.load_data_fail3, Toast.LENGTH_SHORT);
            }
        }
    };

    private void showProgress() {
        // The dialog is built once and reused for later loads, and touches outside it do not close
        // it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getResources().getString(R.string.loadding));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnDismissListener(dismissListener);
        }
        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void showOfflineDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.tips);
        builder.setMessage(R.string.offine_msg);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, null);
        builder.create().show();
    }

    private void updateTitle(ActionMode mode, int count) {
        mode.setTitle("选中" + count + "个动漫");
    }

}
