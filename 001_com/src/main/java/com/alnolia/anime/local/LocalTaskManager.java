/*
 * Reads the media server's download tasks for one movie and reduces them to one task per episode,
 * trading a duplicate for the more complete copy. It also splits task lists by state code and
 * walks the completed episodes of a movie in name order. Bulk pause and start requests go to
 * DownloadManager2 on a background AsyncTask, with the optional listener notified before, during
 * and after. A task's movie id is the first "_" field of its taskName, and its episode number is
 * the second "_" field of its extra.
 */
package com.alnolia.anime.local;

import android.os.AsyncTask;

import com.alnolia.anime.download.DownloadManager2;
import com.alnolia.mediaserver.MediaServer;
import com.alnolia.mediaserver.MediaServerController;
import com.alnolia.mediaserver.download.TaskInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

public class LocalTaskManager {
	private static LocalTaskManager instance = null;

	private LocalTaskManager() {
	}

	/**
	 * Lazy singleton with no locking, so it is meant to be reached from one thread.
	 */
	public static LocalTaskManager getInstance() {
		if (null == instance) {
			instance = new LocalTaskManager();
		}
		return instance;
	}
	
	/**
	 * Drops the shared instance; the next getInstance builds a new one, and the listener set on
	 * the old one is not carried over.
	 */
	public static void reset() {
		if (null != instance) {
			instance = null;
		}
	}

	/**
	 * Returns null, not an empty list, when the controller has no media server.
	 */
	public List<TaskInfo> getTasks(int movieID) {
		List<TaskInfo> localTasks = null;

		MediaServer server = MediaServerController.getInstance().getMediaServer();
		if (null != server) {
			List<TaskInfo> tasks = server.getTasks();
			localTasks = dedupeByEpisode(tasks, movieID);
		}

		return localTasks;
	}

	/**
	 * Gives the same order as the comparator, applied to two names.
	 */
	private int compareNames(String name1, String name2) {
		int name1Len = name1.length();
		int name2Len = name2.length();
		return name1Len > name2Len ? 1 : name1Len < name2Len ? -1 : name1.compareTo(name2);
	}
	
	/**
	 * Orders by name length first, then by text, so "12_9" sorts before "12_10". In a TreeSet,
	 * tasks with equal names compare as 0 and count as one element.
	 */
	private Comparator<TaskInfo> comparator = new Comparator<TaskInfo>() {

		@Override
		public int compare(TaskInfo info1, TaskInfo info2) {
			int name1Len = info1.taskName.length();
			int name2Len = info2.taskName.length();
			return name1Len > name2Len ? 1 : name1Len < name2Len ? -1 : info1.taskName.compareTo(info2.taskName);
		}

	};
	
	/**
	 * Keeps only tasks whose taskName starts with the movie id before the first "_" (e.g. "12_3"
	 * for id 12). The result comes out in comparator order. A prefix that is not a number throws
	 * NumberFormatException.
	 */
	public List<TaskInfo> dedupeByEpisode(List<TaskInfo> items, int id) {
		TreeSet<TaskInfo> result = new TreeSet<TaskInfo>(comparator);
		TaskInfo validItem;
		TaskInfo info;

		if ((null != items) && (items.size() > 0)) {
			for (int i = 0; i < items.size(); i++) {
				info = items.get(i);

				// 如果id号对应
				if (Integer.valueOf(info.taskName.split("_")[0]) == id) {
					// 如果要添加的集已经存在
					validItem = result.ceiling(info);
					// ceiling returns the smallest element not below info; the name check confirms
					// it is a task with the same name, not just the next one up.
					if ((null != validItem) && compareNames(validItem.taskName, info.taskName) == 0) {
						// 取下载进度更大的项，如果没有下载，取id号大的(新下载的)
						float p1 = 0, p2 = 0;
						try {
							p1 = (float) info.downloadedSize / info.fileSize;
							p2 = (float) validItem.downloadedSize / validItem.fileSize;
						} catch (ArithmeticException e) {
							e.printStackTrace();
						}

						// Progress is downloaded/fileSize, e.g. 300/1000 = 0.3 beats 0.2. On equal
						// progress, the higher taskId wins.
						if (p1 > p2 || (p1 == p2 && info.taskId > validItem.taskId)) {
							// 去掉前面删除等待/完成Task还没删除的, 把已经存在的暂停了
							if (validItem.state == 1 || validItem.state == 0) {
								// The displaced task is paused when its state is 0 or 1, the two
								// states filterActive counts as running or queued.
								DownloadManager2.getInstance().pauseTask(validItem);
							}
							// The old task has to be removed first: add ignores an element whose
							// name compares equal to one already in the set.
							result.remove(validItem);
							result.add(info);
						}
					} else {
						result.add(info);
					}
				}
			}
		}
		
		List<TaskInfo> lst = new ArrayList<TaskInfo>();
		lst.addAll(result);
		return lst;
	}

	
	public void sortTasks(List<TaskInfo> tasks) {
		Collections.sort(tasks, comparator);
	}

	/*
	 * 获取正在进行中的任务队列<br>
	 * 
	 * @return
	 */
	public List<TaskInfo> filterActive(List<TaskInfo> tasks) {
		// States 0, 1 and 6 count as active; the input order is kept.
		List<TaskInfo> vec = new ArrayList<TaskInfo>();
		if ((null != tasks) && (tasks.size() > 0)) {
			for (int i = 0; i < tasks.size(); i++) {
				TaskInfo info = tasks.get(i);
				if ((info.state == 1) || (info.state == 0)
						|| (info.state == 6)) {
					vec.add(info);
				}
			}
		}
		return vec;
	}

	/**
	 * 获取暂停或失败的任务队列
	 * 
	 * @return
	 */
	public List<TaskInfo> filterPaused(List<TaskInfo> tasks) {
		List<TaskInfo> tempList = new ArrayList<TaskInfo>();
		// States 2, 4, 8 and 9 are collected, and tasks with the same name are merged by the
		// comparator.
		TreeSet<TaskInfo> vec = new TreeSet<TaskInfo>(comparator);

		if ((null != tasks) && (tasks.size() > 0)) {
			for (TaskInfo item : tasks) {
				if (item.state == 2 || item.state == 4
						|| item.state == 8 || item.state == 9) {
					vec.add(item);
				}
			}
		}
		tempList.addAll(vec);
		return tempList;
	}

	/**
	 * 暂停任务
	 * 
	 * @param vec
	 * @return
	 */
	public boolean pauseTasks(final List<TaskInfo> vec) {
		// Returns as soon as the AsyncTask is queued, so the value does not depend on the
		// background work.
		boolean result = false;
		if ((null != vec) && (vec.size() > 0)) {
			MediaServer server = MediaServerController.getInstance().getMediaServer();
			if (null != server) {
				// The monitor is held only while the AsyncTask is created and submitted; the
				// pausing itself runs after it is released.
				synchronized (server) {
					new AsyncTask<Void, Void, Boolean>() {

						@Override
						protected void onPreExecute() {
							if (null != listener) {
								listener.onPrepare();
							}
						}

						@Override
						protected Boolean doInBackground(Void... params) {
							// onRun is called on the pool thread, while onPrepare and onFinish run
							// on the main thread.
							if (null != listener) {
								listener.onRun();
							}
							DownloadManager2.getInstance().pauseTasks(vec);
							return true;
						}

						@Override
						protected void onPostExecute(Boolean result) {
							if (null != listener) {
								listener.onFinish();
							}
						}

					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}

		return result;
	}

	public int startTasks(final List<TaskInfo> vec) {
		// Like pauseTasks, the 0 is returned before the background start runs.
		int result = 0;
		if ((null != vec) && (vec.size() > 0)) {
			MediaServer server = MediaServerController.getInstance().getMediaServer();
			if (null != server) {
				synchronized (server) {
					new AsyncTask<Void, Void, Integer>() {
						@Override
						protected void onPreExecute() {
							if (null != listener) {
								listener.onPrepare();
							}
						}

						@Override
						protected Integer doInBackground(Void... params) {
							if (null != listener) {
								listener.onRun();
							}
							DownloadManager2.getInstance().startTasks(vec);
							return 0;
						}

						@Override
						protected void onPostExecute(Integer result) {
							if (null != listener) {
								listener.onFinish();
							}
						}

					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}

		return result;
	}

	public OperationListener listener;

	/**
	 * Callbacks follow the AsyncTask phases, so UI work belongs only in onPrepare and onFinish.
	 */
	interface OperationListener {
		// 在onPreExecute里处理
		public void onPrepare();

		// 在doInBackground里处理
		public void onRun();

		// 在post里处理
		public void onFinish();
	}

	public void setListener(OperationListener listener) {
		this.listener = listener;
	}

	/**
	 * Keeps the state-3 tasks of the deduplicated list, sorted by name. The list is empty, never
	 * null, when there is no server.
	 */
	public List<TaskInfo> getCompletedTasks(int movieID) {
		List<TaskInfo> tasks = getTasks(movieID);
		List<TaskInfo> finished = new LinkedList<TaskInfo>();
		if ((null != tasks) && (tasks.size() > 0)) {
			for (TaskInfo task : tasks) {
				if (3 == task.state) {
					finished.add(task);
				}
			}

			sortTasks(finished);
		}
		return finished;
	}

	/**
	 * Previous neighbour in name order, not episode minus one: with completed episodes 1, 2 and 5,
	 * the previous of 5 is 2. Returns null for the first one or an unknown number.
	 */
	public TaskInfo getPreviousEpisode(int episodeNumber, int movieID) {
		List<TaskInfo> localEpisodes = getCompletedTasks(movieID);
		for (int i = 0; i < localEpisodes.size(); i++) {
			int num = getEpisodeNumber(localEpisodes.get(i));
			if (-1 != num && (num == episodeNumber)) {
				// i is the matching position, so i - 1 is the entry just before it.
				return ((i - 1 >= 0) ? localEpisodes.get(i - 1) : null);
			}
		}
		return null;
	}

	/**
	 * Mirror of getPreviousEpisode, returning the entry after the match, or null at the end.
	 */
	public TaskInfo getNextEpisode(int episodeNumber, int movieID) {
		List<TaskInfo> localEpisodes = getCompletedTasks(movieID);
		for (int i = 0; i < localEpisodes.size(); i++) {
			int num = getEpisodeNumber(localEpisodes.get(i));
			if (-1 != num && (num == episodeNumber)) {
				return ((i + 1 < localEpisodes.size()) ? localEpisodes.get(i + 1) : null);
			}
		}

		return null;
	}

	/**
	 * Returns the first completed task whose episode number matches, or null.
	 */
	public TaskInfo getEpisodeTask(int movieID, int episodeNumber) {
		TaskInfo task = null;
		List<TaskInfo> completed = getCompletedTasks(movieID);
		for (int i = 0; i < completed.size(); i++) {
			int num = getEpisodeNumber(completed.get(i));
			if (-1 != num && (num == episodeNumber)) {
				task = completed.get(i);
				break;
			}
		}
		return task;
	}

	/**
	 * task.extra must not be null, since split runs outside the try.
	 */
	public static int getEpisodeNumber(TaskInfo task) {
		String extra = task.extra;
		String[] items = extra.split("_");
		int ret = -1;
		try {
			// For extra "12_7", this gives 7. A missing second field or a non-numeric one is
			// caught, and the method then returns -1.
			ret = Integer.parseInt(items[1]);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
}
