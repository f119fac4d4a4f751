/*
 * Lists the episodes of one movie, chosen by the MOVIE_ID and MOVIE_TITLE arguments, and lets the
 * user start, pause, play or batch-delete them. While resumed, the fragment listens to
 * DownloadManager2. Each task-list callback is deduplicated per episode for this movie, split into
 * running and paused lists for the inherited batch button, and pushed into the adapter. Item taps
 * go through a Handler message, which picks an action from the task's state. initList runs in
 * onActivityCreated and must come before onResume, which uses the adapter and play-record DAO it
 * creates.
 */
package com.alnolia.anime.local;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.alnolia.logging.Logger;
import com.alnolia.anime.R;
import com.alnolia.anime.database.LocalPlayRecord;
import com.alnolia.anime.database.LocalPlayRecordDao;
import com.alnolia.anime.download.DownloadActivity;
import com.alnolia.anime.download.DownloadManager2;
import com.alnolia.anime.player.local.LocalPlayerActivity;
import com.alnolia.anime.support.NetworkStateManager;
import com.alnolia.mediaserver.MediaServer;
import com.alnolia.mediaserver.MediaServerController;
import com.alnolia.mediaserver.download.TaskInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DownDetailFragment extends BaseLocalFragment {
    private static final Logger logger = Logger.getLogger(DownDetailFragment.class);

    private LocalTaskAdapter adapter;
    private ListView listView;
    public ActionMode actionMode;

    private int movieId;
    private String movieTitle;
    private Handler handler;
    /**
     * Set during a delete so that task-list callbacks arriving meanwhile are dropped and do not
     * refill the adapter.
     */
    private boolean deleting = false;

    private LocalPlayRecordDao playRecordDao;

    /**
     * addTask runs only if the mobile-network confirmation lets the Runnable run. A non-zero error
     * code is only logged, and the list is not touched here.
     */
    private void startTask(final TaskInfo task) {
        NetworkStateManager.getInstance().runWithMobileConfirm(getActivity(), new Runnable() {
            @Override
            public void run() {
                int errorcode = DownloadManager2.getInstance().addTask(task);
                if (errorcode != 0) {
                    logger.error("启动任务失败,errorcode={}", errorcode);
                }
            }
        });
    }

    private MediaServer.TaskListener taskListener = new MediaServer.TaskListener() {

        @Override
        public void onTasksChanged(List<TaskInfo> tasks) {
            // Callbacks skipped while deleting are not replayed; the list next refreshes on the
            // first callback after deleting is cleared.
            if (!deleting)
                onTasksUpdated(tasks);
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_down_detail, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, movieId stays 0 and movieTitle stays null, so the list filters for
        // movie 0 and the title is null.
        if (getArguments() != null) {
            movieId = getArguments().getInt("MOVIE_ID");
            movieTitle = getArguments().getString("MOVIE_TITLE");
        }
        // The handler references the fragment only weakly; it is created here so postTask can
        // target it from the first tap.
        handler = new PlayHandler(this);
        // This callback stays registered for the fragment's whole life and is removed in
        // onDestroy, unlike the task listener, which follows onResume and onPause.
        MediaServerController.getInstance().addCallback(serverCallback);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initList();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the first record returned for this movie goes to the adapter; with no records the
        // adapter keeps its previous record.
        List<LocalPlayRecord> lastPlayRecordList = playRecordDao.findAllByMovieId(movieId);
        if (lastPlayRecordList != null && lastPlayRecordList.size() > 0) {
            adapter.setPlayRecord(lastPlayRecordList.get(0));
        }

        startListening();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopListening();
        // Drops queued tap messages so a tap not yet handled cannot start, pause or play a task
        // after the fragment leaves the screen.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MediaServerController.getInstance().removeCallback(serverCallback);

        if (handler != null) {
            // The handler is nulled here, and onTasksUpdated stops before touching the adapter
            // when it finds it null, so late callbacks leave the views alone.
            synchronized (handler) {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
        }
    }

    private void initList() {
        setTitle(movieTitle);
        listView = (ListView) findView(R.id.list);

        // Header
        final View header = LayoutInflater.from(getActivity()).inflate(R.layout.download_more, null);

        // The header shifts every list position by one, which is why the click and delete code
        // subtract 1 to reach a task index.
        listView.addHeaderView(header);
        header.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (actionMode != null) {
                    actionMode.finish();
                }
                // An open selection mode is finished first so it does not stay active behind the
                // download screen.
                DownloadActivity.startById(getActivity(), movieId, movieTitle);
            }
        });

        // Adapter
        adapter = new LocalTaskAdapter(getActivity(), new ArrayList<TaskInfo>());
        // The adapter starts empty; rows appear when the first task-list callback reaches
        // onTasksUpdated.
        listView.setAdapter(adapter);

        playRecordDao = new LocalPlayRecordDao(getActivity());

        // 事件监听器
        listView.setOnItemClickListener(itemClickListener);
        // ContextualActionBar
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        // Multiple-modal choice makes a long press open the contextual action mode handled by
        // multiChoiceListener.
        listView.setMultiChoiceModeListener(multiChoiceListener);
    }

    /**
     * A null task is dropped. Otherwise the task rides as the message object and is handled later
     * in PlayHandler on the main thread's queue, since the handler was created in onCreate.
     */
    private void postTask(TaskInfo task) {
        if (task != null) {
            Message message = Message.obtain(handler);
            message.obj = task;
            message.sendToTarget();
        }
    }

    private static class PlayHandler extends Handler {

        private WeakReference<DownDetailFragment> fragment;

        public PlayHandler(DownDetailFragment fragment) {
            this.fragment = new WeakReference<DownDetailFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            TaskInfo task = (TaskInfo) msg.obj;
            DownDetailFragment detail = fragment.get();
            DownloadManager2 dm = DownloadManager2.getInstance();

            // The message is discarded if the fragment has been collected or no download manager
            // instance is returned.
            if (detail == null || dm == null) {
                return;
            }

            // States 0, 1 and 6 pause the task. States 2, 4, 8 and 9 go through startTask and its
            // network prompt, and state 3 opens the local player. Any other state does nothing.
            switch (task.state) {
                case 0:
                case 6:
                    dm.pauseTask(task);
                    break;
                case 1:
                    dm.pauseTask(task);
                    break;
                case 2:
                case 4:
                case 8:
                case 9:
                    detail.startTask(task);
                    break;
                case 3:
                    LocalPlayerActivity.start(detail.getActivity(), task);
                    break;
                default:
                    break;
            }
        }

    }

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (actionMode == null) {
                // Position 0 is the header, which has its own click listener; list row 3, for
                // example, is task index 2.
                position = position - 1;
                LocalTaskAdapter adapter =
                        (LocalTaskAdapter) ((HeaderViewListAdapter) parent.getAdapter()).getWrappedAdapter();
                TaskInfo task = null;

                if (position >= 0) {
                    // A null task means the adapter has nothing at that index, so a short toast is
                    // shown instead.
                    task = adapter.getTask(position);
                    if (task != null) {
                        postTask(task);
                    } else {
                        showToast("找不到视频文件", Toast.LENGTH_SHORT);
                    }
                }
            } else {
                // While selection mode is open, a plain tap checks the row instead of acting on
                // it; the position stays unadjusted because the ListView counts the header.
                listView.setItemChecked(position, true);
            }
        }

    };

    private void startListening() {
        // A refresh is requested before the listener is added; both run again on each resume.
        DownloadManager2.getInstance().refresh();
        DownloadManager2.getInstance().addListener(taskListener);
    }

    private void stopListening() {
        DownloadManager2.getInstance().removeListener(taskListener);
    }

    private void onTasksUpdated(List<TaskInfo> tasks) {
        // The dedupe step also limits the list to this movie. A null result leaves the previous
        // running and paused lists and the adapter unchanged.
        List<TaskInfo> showTasks = LocalTaskManager.getInstance().dedupeByEpisode(tasks, movieId);
        if (showTasks != null) {
            runningTasks = LocalTaskManager.getInstance().filterActive(showTasks);
            pausedTasks = LocalTaskManager.getInstance().filterPaused(showTasks);
        }
        if (handler == null || showTasks == null) {
            return;
        }
        adapter.setTasks(showTasks);

        String text;
        // Running tasks win: with 2 running and 5 paused, the label shows pause-all and state
        // becomes 2. With only paused tasks it shows start-all and state 1. With neither, state 0
        // hides the label.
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
    }

    private final AbsListView.MultiChoiceModeListener multiChoiceListener =
            new AbsListView.MultiChoiceModeListener() {

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    actionMode = mode;
                    getActivity().getMenuInflater().inflate(R.menu.menu_favorite_delete, menu);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Returning false tells the framework the menu needed no update.
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    actionMode = null;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, final MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.menu_delete:
                            // 删除选中的
                            deleting = true;
                            final List<TaskInfo> selectedTasks = new ArrayList<TaskInfo>();
                            final LocalTaskAdapter adapter =
                                    (LocalTaskAdapter) ((HeaderViewListAdapter) listView.getAdapter())
                                            .getWrappedAdapter();
                            // Checked positions include the header offset, so keyAt(i) - 1 is the
                            // adapter index; entries with a false value are rows that were
                            // unchecked.
                            final SparseBooleanArray checked = listView.getCheckedItemPositions();
                            for (int i = 0; i < checked.size(); i++) {
                                if (checked.valueAt(i)) {
                                    selectedTasks.add(adapter.getTask(checked.keyAt(i) - 1));
                                }
                            }
                            for (TaskInfo taskInfo : selectedTasks) {
                                // The episode number is the second underscore-separated field of
                                // task.extra; for extra "12_34" the play records of episode 34 are
                                // deleted.
                                playRecordDao.deleteByEpisode(Integer.valueOf(taskInfo.extra.split("_")[1]));
                            }

                            // Tasks are removed from the download manager and then straight from
                            // the adapter, so the list updates here rather than through a
                            // callback, which deleting suppresses during this block.
                            DownloadManager2.getInstance().deleteTasks(selectedTasks);

                            adapter.removeTasks(selectedTasks);
                            deleting = false;
                    }
                    // Any menu item closes the action mode, which clears actionMode in
                    // onDestroyActionMode.
                    mode.finish();
                    return true;
                }

                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                    // The count is read from the ListView, so it already includes the row whose
                    // state just changed.
                    updateTitle(mode, listView.getCheckedItemCount());
                }

            };

    private void updateTitle(ActionMode mode, int checkedCount) {
        actionMode.setTitle("选中" + checkedCount + "个动漫");
    }

    private final MediaServerController.ConnectionCallback serverCallback = new MediaServerController.ConnectionCallback() {

        @Override
        public void onDisconnected() {
        }

        @Override
        public void onConnected() {
            // On every reconnect while resumed the task list is refreshed and the listener is
            // registered; a paused fragment registers again in onResume.
            if (isResumed()) {
                startListening();
            }
        }
    };

}
