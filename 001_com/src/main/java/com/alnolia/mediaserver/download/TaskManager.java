/*
 * Serves the task manager interface by passing each call to native methods. It keeps a cached copy
 * of the native task list, held as an array and as id and name indexes. Reads go through
 * refreshIfStale, which reloads from the native JSON at most once per second. clearTasks empties
 * the cache and forces the next read to reload. Single-task start, stop and destroy, and a
 * successful create, call clearTasks so the change shows up at once. updateLocalPort edits the
 * cached data and writes each changed task back to native code.
 */
package com.alnolia.mediaserver.download;

import com.alnolia.logging.Logger;
import com.alnolia.mediaserver.downloadengine.DownloadEngine;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskManager extends ITaskManager.TaskManagerStub {
    
    private static final Logger LOG = Logger.getLogger(TaskManager.class);
    
    /**
     * Null until a load succeeds, and reset to null by clearTasks.
     */
    private TaskInfo[] tasks;
    private Map<Long, TaskInfo> tasksById;
    private Map<String, TaskInfo> tasksByName;
    /**
     * -1 marks the cache as empty. Against a real clock, now minus -1 is always at least 1000, so
     * the next read reloads.
     */
    private long lastRefreshMillis;
    
    public TaskManager() {
        LOG.debug("construction.");
        this.tasks = null;
        this.tasksById = new HashMap<Long, TaskInfo>();
        this.tasksByName = new HashMap<String, TaskInfo>();
        this.lastRefreshMillis = -1;
    }
    
    @Override
    public int createTask(String[] urls, int[] durations, String name, String extra,
            boolean autoStart) {
        // Throws NullPointerException for a null urls array before any check is made.
        LOG.debug("create task. tag={} urls.size={}", name, urls.length);
        // When the download path is unusable, the method returns 1 without calling native code.
        if (DownloadEngine.isDownloadPathUsable()) {
            String b64bodyString = TaskUtils.encodeTaskUrls(urls, durations);
            // The encoded segment string is passed both as the data argument and inside the
            // payload JSON next to extra.
            int err = native_createTask(b64bodyString, name,
                    buildPayload(b64bodyString, extra), autoStart);
            if (err == 0) {
                clearTasks();
            } else {
                LOG.warn("create task failed. err={}", err);
            }
            return err;
        } else {
            LOG.warn("download path is not usable. path={}", DownloadEngine.getDownloadPath());
            return 1;
        }
    }
    
    @Override
    public TaskInfo getTask(long taskId) {
        refreshIfStale();
        return tasksById.get(taskId);
    }
    
    @Override
    public TaskInfo getTaskByName(String name) {
        refreshIfStale();
        return tasksByName.get(name);
    }
    
    @Override
    public int startTask(long taskId) {
        int err = native_startTask(taskId);
        if (err == 0) {
            clearTasks();
        }
        return err;
    }
    
    @Override
    public void stopTask(long taskId) {
        native_stopTask(taskId);
        clearTasks();
    }
    
    /**
     * Unlike destroyTask, the batch start, stop and destroy calls leave the cache alone. Reads may
     * show the old state until the one-second window ends.
     */
    @Override
    public int destroyTasks(long[] taskIds) {
        return native_destroyTasks(taskIds);
    }
    
    @Override
    public void destroyTask(long taskId) {
        // The cache is cleared even though the native call returns no status.
        native_destroyTask(taskId);
        clearTasks();
    }
    
    @Override
    public TaskInfo[] getTasks() {
        refreshIfStale();
        return tasks;
    }
    
    @Override
    public void updateLocalPort(int newPort) {
        refreshIfStale();
        if (tasks != null) {
            for (TaskInfo taskInfo : tasks) {
                String newUserData = taskInfo.data == null ? null
                        : TaskUtils.rewriteLocalPort(taskInfo.data, newPort);
                // A task without data, or whose data does not decode, is left as it is.
                if (newUserData != null && !newUserData.equals(taskInfo.data)) {
                    taskInfo.data = newUserData;
                    native_updateTask(taskInfo.taskId, taskInfo.data, payloadOf(taskInfo));
                }
            }
        }
    }
    
    @Override
    public float getVodDownloadPercent(int taskId) {
        return native_get_vod_download_percent(taskId);
    }
    
    @Override
    public void clearTasks() {
        // All four fields are reset together, so the array and the two maps never get out of step.
        this.tasks = null;
        this.tasksById.clear();
        this.tasksByName.clear();
        this.lastRefreshMillis = -1;
    }
    
    @Override
    public int startTasks(long[] taskIds) {
        return native_startTasks(taskIds);
    }
    
    @Override
    public int stopTasks(long[] taskIds) {
        return native_stopTasks(taskIds);
    }
    
    // Reloads the task list from native code at most once per second.
    private void refreshIfStale() {
        // Example: after a load at t=5000, a call at 5999 uses the cache and a call at 6000
        // reloads.
        long now = System.currentTimeMillis();
        if (now - lastRefreshMillis >= 1000) {
            clearTasks();
            // If native code returns null, lastRefreshMillis stays at -1, so every call tries
            // again.
            String jsonStr = native_getTasks();
            if (jsonStr != null) {
                tasks = TaskInfo.parseList(jsonStr);
                // parseList returns null on malformed JSON, which leaves the maps empty.
                if (tasks != null) {
                    for (TaskInfo taskInfo : tasks) {
                        tasksById.put(taskInfo.taskId, taskInfo);
                        // When two tasks share a name, the later one in the list replaces the
                        // earlier one in tasksByName.
                        tasksByName.put(taskInfo.taskName, taskInfo);
                    }
                }
                // The time is recorded even when parsing failed, so an empty cache is kept for a
                // second.
                lastRefreshMillis = now;
            }
        }
    }
    
    private String payloadOf(TaskInfo taskInfo) {
        return buildPayload(taskInfo.data, taskInfo.extra);
    }
    
    /**
     * Builds {"data":...,"extra":...}, the shape TaskInfo.parseUserData reads back. JSONObject.put
     * with a null value leaves that key out.
     */
    private String buildPayload(String data, String extra) {
        JSONObject output = new JSONObject();
        try {
            output.put("data", data);
            output.put("extra", extra);
        } catch (JSONException e) {
            LOG.error(e);
        }
        return output.toString();
    }
    
    private native int native_createTask(String data, String name,
            String extraData, boolean autoStart);
    private native void native_destroyTask(long taskId);
    private native String native_getTasks();
    private native void native_updateTask(long taskId, String data, String extraData);
    private native int native_destroyTasks(long[] taskIds);
    private native float native_get_vod_download_percent(int task_id);
    private native int native_startTasks(long[] taskIds);
    private native int native_stopTasks(long[] taskIds);
    private native int native_startTask(long taskId);
    private native void native_stopTask(long taskId);
    
}
