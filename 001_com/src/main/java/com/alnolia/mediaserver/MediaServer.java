package com.alnolia.mediaserver;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alnolia.logging.Logger;
import com.alnolia.mediaserver.download.ITaskManager;
import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.mediaserver.download.TaskManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The download side of the media server, in the app's process: task operations over the one
 * TaskManager, the task list pushed to listeners about once a second while tasks run, and an
 * ongoing notification for the running task.
 */
public class MediaServer {

    private static final Logger LOG = Logger.getLogger(MediaServer.class);

    /**
     * One notification for the running task. notify and cancel must use this same id.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final long REFRESH_MILLIS = 1000;

    /** Builds the ongoing notification of the task being downloaded. */
    public interface NotificationProvider {
        Notification buildNotification(TaskInfo taskInfo);

        TaskInfo getTask();

        void clearTask();
    }

    public interface TaskListener {
        void onTasksChanged(List<TaskInfo> tasks);
    }

    private final Context context;
    private final NotificationProvider provider;
    private final TaskManager taskManager = new TaskManager();
    private final List<TaskListener> listeners = new CopyOnWriteArrayList<TaskListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by the handler lock. It is true while a refresher is posted, so publish never queues
     * a second one.
     */
    private boolean refreshing = false;

    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            // Cleared before publish so publish can schedule the next one-second tick.
            refreshing = false;
            publish();
        }
    };

    MediaServer(Context context, NotificationProvider provider) {
        this.context = context;
        this.provider = provider;
    }

    public ITaskManager getService() {
        return taskManager;
    }

    public void addListener(TaskListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        // Publishes even when the listener was already added, so it always receives the current
        // list.
        changed();
    }

    public void removeListener(TaskListener listener) {
        listeners.remove(listener);
    }

    /** Reloads the tasks from the engine and tells the listeners. */
    public void refreshTasks() {
        synchronized (this) {
            taskManager.clearTasks();
        }
        changed();
    }

    public synchronized List<TaskInfo> getTasks() {
        TaskInfo[] tasks = taskManager.getTasks();
        // A new list each call, so callers may change it. Null when the manager has no array.
        return tasks != null ? new ArrayList<TaskInfo>(Arrays.asList(tasks)) : null;
    }

    /** The tasks waiting or downloading, null when none is. */
    public synchronized List<TaskInfo> getCurrentTasks() {
        List<TaskInfo> current = new ArrayList<TaskInfo>();
        List<TaskInfo> tasks = getTasks();
        if (tasks != null) {
            for (TaskInfo t : tasks) {
                // 0 is waiting and 1 is downloading.
                if (t.state == 0 || t.state == 1) {
                    current.add(t);
                }
            }
        }
        return current.isEmpty() ? null : current;
    }

    public synchronized TaskInfo findTask(String name) {
        return taskManager.getTaskByName(name);
    }

    /** 0 when created; the task starts at once when start is true. */
    public int createTask(String[] urls, int[] durations, String name, String extra, boolean start) {
        int err;
        // TaskManager calls are serialized on this object. Publishing runs later on the main
        // thread, outside this lock.
        synchronized (this) {
            err = taskManager.createTask(urls, durations, name, extra, start);
        }
        // Listeners hear only about tasks that were created.
        if (err == 0) {
            changed();
        }
        return err;
    }

    public int startTask(TaskInfo task) {
        int err;
        synchronized (this) {
            err = taskManager.startTask(task.taskId);
        }
        changed();
        return err;
    }

    public void pauseTask(TaskInfo task) {
        synchronized (this) {
            taskManager.stopTask(task.taskId);
        }
        changed();
    }

    public void deleteTask(TaskInfo task) {
        synchronized (this) {
            taskManager.destroyTask(task.taskId);
        }
        changed();
    }

    public void startTasks(List<TaskInfo> tasks) {
        synchronized (this) {
            taskManager.startTasks(idsOf(tasks));
            taskManager.clearTasks();
        }
        changed();
    }

    public void pauseTasks(List<TaskInfo> tasks) {
        synchronized (this) {
            taskManager.stopTasks(idsOf(tasks));
            taskManager.clearTasks();
        }
        changed();
    }

    public void deleteTasks(List<TaskInfo> tasks) {
        synchronized (this) {
            taskManager.destroyTasks(idsOf(tasks));
            taskManager.clearTasks();
        }
        changed();
    }

    void stop() {
        handler.removeCallbacks(refresher);
        listeners.clear();
        notificationManager().cancel(NOTIFICATION_ID);
        provider.clearTask();
    }

    private static long[] idsOf(List<TaskInfo> tasks) {
        // An empty list gives an empty id array.
        long[] ids = new long[tasks.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = tasks.get(i).taskId;
        }
        return ids;
    }

    // Publishes the tasks on the main thread soon, once for any number of changes in between.
    private void changed() {
        synchronized (handler) {
            // Replacing any posted refresher, including the delayed tick, collapses a burst of
            // changes into one immediate publish. Three quick changes publish once.
            handler.removeCallbacks(refresher);
            refreshing = true;
            handler.post(refresher);
        }
    }

    private void publish() {
        List<TaskInfo> tasks = getTasks();
        TaskInfo running = null;
        if (tasks != null) {
            for (TaskInfo t : tasks) {
                if (t.state == 0 || t.state == 1) {
                    // a downloading task wins over a waiting one
                    if (running == null || t.state == 1 && running.state != 1) {
                        running = t;
                    }
                }
            }
        }
        // When the provider builds no notification, it is cancelled and the provider's task
        // cleared, just as when nothing runs.
        Notification notification = running != null ? provider.buildNotification(running) : null;
        if (notification != null) {
            notificationManager().notify(NOTIFICATION_ID, notification);
        } else {
            notificationManager().cancel(NOTIFICATION_ID);
            provider.clearTask();
        }
        for (TaskListener l : listeners) {
            // Every listener gets the same list, which may be null.
            l.onTasksChanged(tasks);
        }
        // Ticks every second only while a task waits or downloads. Once none does, the next
        // publish comes from changed().
        if (running != null) {
            synchronized (handler) {
                if (!refreshing) {
                    refreshing = true;
                    handler.postDelayed(refresher, REFRESH_MILLIS);
                }
            }
        }
        LOG.debug("tasks={} running={}", tasks != null ? tasks.size() : -1,
                running != null ? running.taskName : null);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
