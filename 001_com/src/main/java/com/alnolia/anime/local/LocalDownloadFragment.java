/*
 * Shows downloaded and downloading anime as a list grouped per title, with a storage usage bar and
 * a bulk start or pause label. While the fragment is resumed it listens to DownloadManager2; each
 * task list it receives is sorted, grouped into LocalMovie keys through the task's extra field and
 * handed to the LocalVideoAdapter, and the grouping is kept in taskGroups so that multi-select
 * deletion can find each title's tasks. Two flags gate that listener: deleting while a delete
 * runs, and paused between onRun and onFinish of a LocalTaskManager operation. A media-mount
 * receiver and syncLocalPort share the application's localPortPending flag to push the redirect
 * port to the media service.
 */
package com.alnolia.anime.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alnolia.logging.Logger;
import com.alnolia.anime.R;
import com.alnolia.anime.app.KankanApplication;
import com.alnolia.anime.database.LocalPlayRecordDao;
import com.alnolia.anime.database.SimpleTaskInfo;
import com.alnolia.anime.download.DownloadManager2;
import com.alnolia.anime.redirect.RedirectServer;
import com.alnolia.anime.support.AppUtils;
import com.alnolia.anime.support.PlaybackSettings;
import com.alnolia.mediaserver.MediaServer;
import com.alnolia.mediaserver.MediaServerController;
import com.alnolia.mediaserver.download.ITaskManager;
import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.mediaserver.downloadengine.StorageStats;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocalDownloadFragment extends BaseLocalFragment
        implements LocalTaskManager.OperationListener {
    private static final Logger LOG = Logger.getLogger(LocalDownloadFragment.class);

    private View emptyView;
    private TextView capacityText;
    private ProgressBar storageProgress;
    private ListView listView;
    private LocalVideoAdapter adapter;
    public ActionMode actionMode;
    /**
     * Id and object of the group that groupOf built most recently; they persist across refreshes
     * so that consecutive tasks with the same id reuse one LocalMovie instance.
     */
    private int lastFolderId = -1;
    private LocalMovie lastFolder;
    private LocalPlayRecordDao recordDb;
    /**
     * Set for the length of a delete so the download listener does not redraw the list partway
     * through.
     */
    private boolean deleting = false;
    /**
     * True between onRun and onFinish of a LocalTaskManager operation; like deleting, it blocks
     * listener refreshes.
     */
    private boolean paused = false;
    private ProgressBar loadingBar;
    /**
     * Per-title task lists from the latest refresh, in descending taskId order; the delete action
     * reads it to find which tasks to remove, and it is null after onDestroy.
     */
    private Map<LocalMovie, List<TaskInfo>> taskGroups;
    /**
     * Largest taskId seen in the previous refresh, compared with the next refresh's largest id to
     * set hasNewTask.
     */
    private long lastTimestamp;
    private boolean hasNewTask;
    private Handler handler;

    private final MediaServer.TaskListener downloadListener = new MediaServer.TaskListener() {
        @Override
        public void onTasksChanged(List<TaskInfo> tasks) {
            // Both flags must be clear; otherwise this update is dropped and the loading bar keeps
            // its current visibility.
            if (!deleting & !paused) {
                refreshTasks(tasks);
                loadingBar.setVisibility(View.GONE);
            }
        }
    };

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Outside selection mode a tap opens the detail screen for the tapped title. Inside
            // it, the tap only checks the row and never unchecks it.
            if (actionMode == null) {
                LocalVideoAdapter adapter = (LocalVideoAdapter) parent.getAdapter();
                Bundle bundle = new Bundle();
                bundle.putInt("MOVIE_ID", adapter.getMovie(position).id);
                bundle.putString("MOVIE_TITLE", adapter.getMovie(position).title);
                AppUtils.startActivityWithBundle(getActivity(), DownDetailActivity.class, bundle);
            } else {
                listView.setItemChecked(position, true);
            }
        }
    };

    private final AbsListView.MultiChoiceModeListener choiceListener = new AbsListView.MultiChoiceModeListener() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Kept so updateActionTitle can retitle the bar; cleared again in onDestroyActionMode.
            actionMode = mode;
            getActivity().getMenuInflater().inflate(R.menu.menu_favorite_delete, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework that the menu was not changed.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_delete:
                    // Checked positions are first turned into LocalMovie objects, so the adapter
                    // is only changed after the loop and no position shifts mid-loop. Each title's
                    // tasks go to DownloadManager2 and its play records are removed, then the rows
                    // and storage figures are refreshed.
                    deleting = true;
                    loadingBar.setVisibility(View.VISIBLE);
                    List<LocalMovie> movies = new ArrayList<LocalMovie>();
                    LocalVideoAdapter videoAdapter = (LocalVideoAdapter) listView.getAdapter();
                    SparseBooleanArray chosenPos = listView.getCheckedItemPositions();
                    for (int i = 0; i < chosenPos.size(); ++i) {
                        if (chosenPos.valueAt(i)) {
                            movies.add(videoAdapter.getMovie(chosenPos.keyAt(i)));
                        }
                    }
                    for (LocalMovie movie : movies) {
                        if (getHostActivity() != null && movie != null) {
                            List<TaskInfo> items = taskGroups.get(movie);
                            // A title with no entry in taskGroups still has its play records
                            // deleted.
                            if (items != null) {
                                DownloadManager2.getInstance().deleteTasks(items);
                            }
                            recordDb.deleteByMovieId(movie.id);
                        }
                    }
                    videoAdapter.removeMovies(movies);
                    refreshStorageInfo();
                    deleting = false;
                    loadingBar.setVisibility(View.GONE);
                    break;
            }
            // Every action item, delete or not, ends selection mode.
            mode.finish();
            return true;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                boolean checked) {
            updateActionTitle(mode, listView.getCheckedItemCount());
        }
    };
    private final BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A mount sets the flag that makes syncLocalPort push the redirect port again on
            // the next call. Unmount events are received but ignored.
            if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
                KankanApplication.instance.localPortPending = true;
            }
        }
    };

    /**
     * Holds the fragment weakly so queued messages do not keep a destroyed fragment alive. A
     * non-zero what is treated as an error code and logged only while the fragment is still
     * reachable.
     */
    private static class WeakHandler extends Handler {
        private WeakReference<LocalDownloadFragment> fragmentRef;

        public WeakHandler(LocalDownloadFragment fragment) {
            fragmentRef = new WeakReference<LocalDownloadFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            int errorCode = msg.what;
            LocalDownloadFragment fragment = fragmentRef.get();
            if (fragment != null && errorCode != 0) {
                LOG.warn("启动任务失败,errorcode={}", errorCode);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.myanime_local);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media mount broadcasts carry a file URI, so without this data scheme the filter would
        // match none of them; the receiver is unregistered in onDestroy.
        filter.addDataScheme("file");
        getActivity().registerReceiver(mediaReceiver, filter);
        recordDb = new LocalPlayRecordDao(getActivity());
        adapter = new LocalVideoAdapter(getActivity(), new ArrayList<LocalMovie>(),
                getImageLoader());
        handler = new WeakHandler(this);
        // Pushes the redirect port right away if localPortPending is already set.
        syncLocalPort();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_local_video, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views only exist after onCreateView has inflated the layout, so they are looked up
        // here.
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are attached only while the fragment is resumed. startListening also asks
        // DownloadManager2 to refresh, and the first list arrives through downloadListener.
        LocalTaskManager.getInstance().setListener(this);
        startListening();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalTaskManager.getInstance().setListener(null);
        stopListening();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(mediaReceiver);
        taskGroups = null;
        if (handler != null) {
            // Pending messages are dropped and the handler is nulled while holding the handler's
            // own lock.
            synchronized (handler) {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
        }
    }

    private void initViews() {
        listView = (ListView) findView(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        // Modal multiple choice starts an ActionMode on long press and routes check changes to
        // choiceListener.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(choiceListener);
        storageProgress = (ProgressBar) findView(R.id.download_progress_bar);
        capacityText = (TextView) findView(R.id.sd_card_capacity);
        loadingBar = (ProgressBar) findView(R.id.loading);
    }

    private void showEmptyView() {
        emptyView = findView(R.id.empty_view);
        ImageView emptyImg = (ImageView) emptyView.findViewById(R.id.empty_img);
        emptyImg.setImageResource(R.drawable.no_local_download);
        TextView emptyTips = (TextView) emptyView.findViewById(R.id.empty_tips);
        emptyTips.setText(getString(R.string.no_local_download));
        listView.setEmptyView(emptyView);
        // With no download locations at all, the tip is replaced by the no-storage text.
        if (AppUtils.getDownloadEntries(getActivity()).size() == 0) {
            emptyTips.setText(R.string.no_storages);
        }
    }

    private void refreshStorageInfo() {
        String path = PlaybackSettings.getInstance(KankanApplication.instance)
                .getVideoStoragePosition();
        // An unset storage setting falls back to the primary external storage directory.
        if (TextUtils.isEmpty(path)) {
            path = Environment.getExternalStorageDirectory().getPath();
        }
        // The bar and text are shown only when the path contains the path of one of the download
        // entries, a substring match.
        if (hasStorage(path)) {
            storageProgress.setVisibility(View.VISIBLE);
            capacityText.setVisibility(View.VISIBLE);
            updateStorageInfo(path);
        } else {
            storageProgress.setVisibility(View.GONE);
            capacityText.setVisibility(View.GONE);
        }
    }

    private boolean hasStorage(String path) {
        boolean hasPath = false;
        List<StorageStats> downloadDirs = AppUtils.getDownloadEntries(getActivity());
        for (int i = 0; i < downloadDirs.size(); i++) {
            if (path.contains(downloadDirs.get(i).path)) {
                hasPath = true;
                break;
            }
        }
        return hasPath;
    }

    public void updateStorageInfo(String path) {
        StorageStats info = null;
        List<StorageStats> downloadDirs = AppUtils.getDownloadEntries(getActivity());
        // This loop does not stop at the first match, so when several entry paths match, the last
        // one in the list supplies the numbers.
        for (int i = 0; i < downloadDirs.size(); i++) {
            if (path.contains(downloadDirs.get(i).path)) {
                info = downloadDirs.get(i);
            }
        }
        if (info != null) {
            String storageStr;
            if (!info.removable) {
                storageStr = getString(R.string.phone_storage,
                        AppUtils.formatFileSize(info.availableBytes, 2),
                        AppUtils.formatFileSize(info.totalBytes, 2));
            } else {
                storageStr = getString(R.string.sd_card_info,
                        AppUtils.formatFileSize(info.availableBytes, 2),
                        AppUtils.formatFileSize(info.totalBytes, 2));
            }
            capacityText.setText(storageStr);
            // Usage as a whole percent: 64 GB total with 16 GB free gives 48 * 100 / 64 = 75. A
            // zero total shows 0 instead of dividing by zero.
            long used = info.totalBytes - info.availableBytes;
            if (info.totalBytes != 0) {
                storageProgress.setProgress((int) (used * 100 / info.totalBytes));
            } else {
                storageProgress.setProgress(0);
            }
        }
    }

    private void refreshTasks(List<TaskInfo> tasks) {
        String text;
        Map<LocalMovie, List<TaskInfo>> groups = new LinkedHashMap<LocalMovie, List<TaskInfo>>();
        // The new map is published to taskGroups before it is filled, so the field always points
        // at the newest grouping.
        taskGroups = groups;
        if (getHostActivity() != null) {
            if (tasks != null) {
                // A non-null list means the service answered, so a pending port update is retried
                // here.
                syncLocalPort();
            }
            runningTasks = LocalTaskManager.getInstance().filterActive(tasks);
            pausedTasks = LocalTaskManager.getInstance().filterPaused(tasks);
            if (tasks != null) {
                int count = tasks.size();
                if (count > 0) {
                    // Tasks are sorted newest first by taskId descending, so index 0 holds the
                    // largest id.
                    Collections.sort(tasks, new Comparator<TaskInfo>() {
                        @Override
                        public int compare(TaskInfo lhs, TaskInfo rhs) {
                            return Long.valueOf(rhs.taskId).compareTo(Long.valueOf(lhs.taskId));
                        }
                    });
                    for (int i = 0; i < count; i++) {
                        TaskInfo task = tasks.get(i);
                        // Only the first and largest id is compared. With lastTimestamp 100 and a
                        // top id of 105, hasNewTask becomes true and 105 is stored; a second call
                        // with the same list sets it false.
                        if (i == 0) {
                            long timestamp = task.taskId;
                            hasNewTask = timestamp > lastTimestamp;
                            lastTimestamp = timestamp;
                        }
                        // Tasks with an empty extra map to a null key, which LinkedHashMap keeps
                        // as a group of its own.
                        LocalMovie movie = groupOf(task);
                        if (groups.containsKey(movie)) {
                            groups.get(movie).add(task);
                        } else {
                            List<TaskInfo> items = new ArrayList<TaskInfo>();
                            items.add(task);
                            groups.put(movie, items);
                        }
                    }
                }
            }
        }
        refreshStorageInfo();
        if (getHostActivity() != null) {
            adapter.updateTaskMap(groups);
            // Active tasks offer pause all (state 2). With none active, paused tasks offer
            // start all (state 1). Otherwise the button text is empty and the state is 0.
            if (runningTasks != null && runningTasks.size() > 0) {
                text = getActivity().getString(R.string.pause_all);
                state = 2;
            } else if (pausedTasks != null && pausedTasks.size() > 0) {
                text = getActivity().getString(R.string.start_all);
                state = 1;
            } else {
                text = "";
                state = 0;
            }
            setActionLabel(text, state);
        } else {
            // Without a host activity the adapter is left untouched and only the spinner is
            // hidden.
            loadingBar.setVisibility(View.GONE);
        }
        // An empty result, including a null task list or a missing activity, switches the list to
        // its empty view.
        if (groups.size() == 0) {
            showEmptyView();
        }
    }

    /**
     * Builds the group key from the number before the first underscore in task.extra; a
     * non-numeric prefix throws NumberFormatException. A new LocalMovie is created only when the
     * id differs from the previous call's, so a run of tasks for one title shares one instance,
     * and its id and title are rewritten each time.
     */
    private LocalMovie groupOf(TaskInfo task) {
        LocalMovie movie = null;
        if (!TextUtils.isEmpty(task.extra)) {
            int id = Integer.valueOf(task.extra.split("_")[0]);
            if (lastFolderId != id) {
                lastFolderId = id;
                lastFolder = new LocalMovie();
            }
            lastFolder.id = id;
            String[] extra = task.extra.split("_");
            lastFolder.title = SimpleTaskInfo.titleOf(extra);
            movie = lastFolder;
        }
        return movie;
    }

    private void startListening() {
        loadingBar.setVisibility(View.VISIBLE);
        DownloadManager2.getInstance().addListener(downloadListener);
        DownloadManager2.getInstance().refresh();
    }

    private void stopListening() {
        DownloadManager2.getInstance().removeListener(downloadListener);
    }

    private void updateActionTitle(ActionMode mode, int count) {
        // Sets the title on the stored actionMode using the count of checked rows.
        actionMode.setTitle("选中" + count + "个动漫");
    }

    @Override
    public void onPrepare() {
        loadingBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRun() {
        // Blocks download-listener refreshes until onFinish clears the flag.
        paused = true;
    }

    @Override
    public void onFinish() {
        paused = false;
        loadingBar.setVisibility(View.GONE);
    }

    /**
     * Sends the redirect server's port to the media service when localPortPending is set. The flag
     * is cleared only after a successful call on a live service, so a missing service or a
     * RemoteException leaves it set for the next attempt.
     */
    private final void syncLocalPort() {
        if (KankanApplication.instance.localPortPending) {
            try {
                ITaskManager manager = MediaServerController.getInstance().getService();
                if (manager != null) {
                    manager.updateLocalPort(RedirectServer.getInstance().getPort());
                    KankanApplication.instance.localPortPending = false;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
