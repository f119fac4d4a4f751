/*
 * Keeps download tasks in two places: a media server, which owns every task with a positive
 * taskId, and a local list of tasks whose page URL must first be parsed into segment URLs.
 * addTasks builds a TaskInfo for each DownloadTask, saves it through the DAO and queues it. The
 * ParseWorker thread reloads saved tasks, then takes queued tasks one at a time, parses them and
 * hands the segments to the server, dropping the local entry and its database row on success.
 * Public operations route each task to the server or the local side by taskId or by name lookup.
 * start must be called before anything is parsed, and server events reach the single registered
 * listener through a Handler.
 */
package com.alnolia.anime.download;

import android.os.Handler;

import com.alnolia.logging.Logger;
import com.alnolia.anime.app.KankanApplication;
import com.alnolia.anime.database.SimpleTaskInfo;
import com.alnolia.anime.database.SimpleTaskInfoDao;
import com.alnolia.anime.parser.IParser;
import com.alnolia.anime.parser.ParseException;
import com.alnolia.anime.module.ParserModule;
import com.alnolia.anime.player.QualityUtils;
import com.alnolia.anime.player.SegmentList;
import com.alnolia.anime.source.SourceHosts.SourceHost;
import com.alnolia.anime.stat.ParseFailEvent;
import com.alnolia.anime.stat.Reporter;
import com.alnolia.mediaserver.MediaServer;
import com.alnolia.mediaserver.MediaServerController;
import com.alnolia.mediaserver.download.TaskInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DownloadManager2 {
	private final static Logger logger = Logger.getLogger(DownloadManager2.class);
	/**
	 * Created lazily by getInstance; since the Handler field is built with the instance, the first
	 * call must come from a thread that has a Looper.
	 */
	private static DownloadManager2 instance = null;

	private MediaServer server;
	private ParseWorker worker;

	/**
	 * Tasks not yet known to the server, guarded by this list's own monitor; saveTasks writes them
	 * to the database and empties it.
	 */
	private ArrayList<TaskInfo> localTasks = new ArrayList<TaskInfo>();
	/**
	 * Its monitor also guards currentTask, so queue changes and stop checks on a running parse see
	 * one consistent state.
	 */
	private List<TaskInfo> parseQueue = new ArrayList<TaskInfo>();

	/**
	 * Only one external listener is kept; addListener replaces it and removeListener clears it
	 * whatever argument is passed.
	 */
	private MediaServer.TaskListener listener;

	private SimpleTaskInfoDao taskDb = new SimpleTaskInfoDao();
	/**
	 * The task the worker is parsing; setting it to null while the parse runs makes the worker
	 * discard that parse's result.
	 */
	private TaskInfo currentTask = null;

	private DownloadManager2() {
		server = MediaServerController.getInstance().getMediaServer();
		worker = new ParseWorker();
	}

	/**
	 * Retries the server lookup on each call, so a server that appears after construction is still
	 * picked up.
	 */
	private void ensureServer() throws DownloadException {
		if (server == null) {
			server = MediaServerController.getInstance().getMediaServer();
		}
		if (server == null) {
			throw new DownloadException();
		}
	}

	/**
	 * The media server's task of that name, or null when it has none or there is no media server.
	 */
	private TaskInfo findServerTask(String taskName) {
		try {
			ensureServer();
			return server.findTask(taskName);
		} catch (DownloadException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * For movie 12, episode 3, host "youku.com", quality 2, the name is "12_3" and extra starts
	 * "12_3_youku.com_2_", followed by title and episode counts; remark keeps the page URL that
	 * the worker passes to parser.init.
	 */
	private TaskInfo buildTaskInfo(DownloadTask task) {
		int quality = task.getQuality();
		int movieId = task.getMovieId();
		int episodeId = task.getEpisodeId();
		String sourceHost = task.getSourceHost();

		StringBuilder extraBuilder = new StringBuilder();
		extraBuilder.append(movieId).append('_').append(episodeId).append('_').append(sourceHost).append('_')
				.append(quality).append('_').append(task.getMovieTitle()).append("_").append(task.getEpisodeCount()).append("_")
				.append(task.getTotalEpisodeCount());
		String extra = extraBuilder.toString();

		StringBuilder taskNameBuilder = new StringBuilder();
		taskNameBuilder.append(movieId).append('_').append(episodeId);
		String taskName = taskNameBuilder.toString();

		// state 6: waiting to be parsed
		TaskInfo ret = new TaskInfo(TaskInfo.UNSET_ID, 6, taskName, 0, 0, 0, -1, extra, "");
		ret.remark = task.pageUrl;

 		return ret;
	}

	public final static DownloadManager2 getInstance() {
		if (instance == null) {
			instance = new DownloadManager2();
		}
		return instance;
	}

	public void start() {
		worker.start();
	}

	public void stop() {
		worker.requestStop();
		// The worker is flagged and woken; a parse in progress finishes, and clearing currentTask
		// makes its result be discarded.
		synchronized (parseQueue) {
			parseQueue.clear();
			currentTask = null;
			parseQueue.notify();
		}
		saveTasks();
	}

	public void refresh() {
		try {
			ensureServer();
			server.refreshTasks();
		} catch (DownloadException e) {
			e.printStackTrace();
		}

	}

	public void addListener(MediaServer.TaskListener listener) {
		try {
			this.listener = listener;
			ensureServer();
			server.addListener(serverListener);
		} catch (DownloadException e) {
			e.printStackTrace();
		}
	}

	public void removeListener(MediaServer.TaskListener listener) {
		try {
			this.listener = null;
			ensureServer();
			server.removeListener(serverListener);
		} catch (DownloadException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns -1 when no task is found or the server is missing, 0 when a local task is queued
	 * again, otherwise the server's startTask result.
	 */
	public int addTask(TaskInfo task) {
		int ret = -1;
		if (task.taskId > 0) { // already a media server task
			try {
				ensureServer();
				ret = server.startTask(task);
			} catch (DownloadException e) {
				e.printStackTrace();
			}
		} else {
			TaskInfo t = findLocalTask(task.taskName);
			if (t != null) {
				t.state = 6;

				synchronized (parseQueue) {
					parseQueue.add(t);
					parseQueue.notify();
					ret = 0;
				}
			} else {
				TaskInfo download = findServerTask(task.taskName);
				if (download != null) {
					ret = server.startTask(download);
				}
			}
		}
		return ret;
	}

	/**
	 * Tasks already in the queue are not added twice, but every task passed in is marked state 6.
	 */
	private int enqueue(List<TaskInfo> tasks) {
		synchronized (parseQueue) {
			for (TaskInfo t : tasks) {
				if (!parseQueue.contains(t)) {
					parseQueue.add(t);
				}
				t.state = 6;
			}
			parseQueue.notify();
		}
		return 0;
	}

	/**
	 * A local task is only marked state 2; it stays queued, and the worker keeps state 2 if its
	 * parse fails.
	 */
	public void pauseTask(TaskInfo task) {
		if (task.taskId > 0) {
			try {
				ensureServer();
				server.pauseTask(task);
			} catch (DownloadException e) {
				e.printStackTrace();
			}
		} else {
			TaskInfo t = findLocalTask(task.taskName);
			if (t != null) {
				t.state = 2;
			} else {
				TaskInfo download = findServerTask(task.taskName);
				if (download != null) {
					server.pauseTask(download);
				}
			}
		}
	}

	/**
	 * Server tasks are deleted on the server; the queue entry is removed and a matching parse in
	 * progress is cancelled in every case.
	 */
	private void removeTask(TaskInfo task) {
		if (task.taskId > 0) {
			try {
				ensureServer();
				server.deleteTask(task);
			} catch (DownloadException e) {
				e.printStackTrace();
			}
		} else if (localTasks.contains(task)) {
			localTasks.remove(task);
		} else {
			TaskInfo download = findServerTask(task.taskName);
			if (download != null) {
				server.deleteTask(download);
			}
		}

		synchronized (parseQueue) {
			parseQueue.remove(task);
			// 把正在解析的任务设为停止
			if(currentTask != null && currentTask.taskName.equals(task.taskName)) {
				currentTask = null;
			}
		}
	}

	/**
	 * The server's task wins over a local one of the same name.
	 */
	public TaskInfo findTask(String name) {
		TaskInfo task = null;
		try {
			ensureServer();
			task = server.findTask(name);
		} catch (DownloadException e) {
			e.printStackTrace();
		}

		return task == null ? findLocalTask(name) : task;
	}

	/**
	 * Merges server and local tasks in a set; a local entry the server set already holds is
	 * dropped from localTasks, and i-- keeps the index on the element that moved into its slot.
	 */
	public List<TaskInfo> getTasks() {
		Set<TaskInfo> tasks = new HashSet<TaskInfo>();
		try {
			ensureServer();
			List<TaskInfo> serverTasks = server.getTasks();
			if (serverTasks != null) {
				tasks.addAll(serverTasks);
			}
		} catch (DownloadException e) {
			e.printStackTrace();
		}

		synchronized (localTasks) {
			for (int i = 0; i < localTasks.size(); i++) {
				TaskInfo t = localTasks.get(i);
				if (tasks.contains(t)) {
					localTasks.remove(i--);
				} else {
					tasks.add(t);
				}
			}
		}
		return new ArrayList<TaskInfo>(tasks);
	}

	/**
	 * All rows are inserted in one transaction before the tasks reach the local list and the parse
	 * queue.
	 */
	public void addTasks(List<DownloadTask> downloadTasks) {
		List<TaskInfo> tasks = new ArrayList<TaskInfo>();
		synchronized (taskDb) {
			taskDb.beginTransaction();

			for (DownloadTask t : downloadTasks) {
				TaskInfo task = buildTaskInfo(t);
				tasks.add(task);

				SimpleTaskInfo simpleTask = new SimpleTaskInfo(task);
				taskDb.insertTask(simpleTask);
			}
			taskDb.setTransactionSuccessful();
			taskDb.endTransaction();
		}

		addLocalTasks(tasks);
	}

	public void startTasks(List<TaskInfo> tasks) {
		synchronized (localTasks) {
			List<TaskInfo> ts = new ArrayList<TaskInfo>();
			// This local list shadows the field of the same name; the field's monitor is still
			// held for the whole method.
			List<TaskInfo> localTasks = new ArrayList<TaskInfo>();
			try {
				ensureServer();
			} catch (DownloadException e) {
				e.printStackTrace();
			}
			for (TaskInfo t : tasks) {
				// A task counts as a server task if it has a server id or the server, when there is
				// one, already knows its name; the rest go back into the parse queue.
				if (t.taskId > 0 || server != null && server.findTask(t.taskName) != null) {
					ts.add(t);
				} else {
					localTasks.add(t);
				}
			}
			if (ts.size() > 0) {
				try {
					ensureServer();
					server.startTasks(ts);
				} catch (DownloadException e) {
					e.printStackTrace();
				}
			}
			if (localTasks.size() > 0) {
				enqueue(localTasks);
			}
		}
	}

	public void pauseTasks(List<TaskInfo> tasks) {
		List<TaskInfo> ts = new ArrayList<TaskInfo>();
		for (TaskInfo t : tasks) {
			if (t.taskId > 0) {
				ts.add(t);
			} else {
				pauseTask(t);
			}
		}

		if (ts.size() > 0) {
			try {
				ensureServer();
				server.pauseTasks(ts);
			} catch (DownloadException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Local tasks are removed and their rows deleted in one transaction while both monitors are
	 * held, localTasks before taskDb, the same order saveTasks uses.
	 */
	public void deleteTasks(List<TaskInfo> tasks) {
		List<TaskInfo> ts = new ArrayList<TaskInfo>();
		synchronized (localTasks) {
			synchronized (taskDb) {
				taskDb.beginTransaction();
				for (TaskInfo t : tasks) {
					if (t.taskId > 0) {
						ts.add(t);
					} else {
						removeTask(t);
						// The task name is "movieId_episodeId", so "12_3" deletes the row for
						// movie 12, episode 3.
						String[] split = t.taskName.split("_");
						taskDb.deleteByMovieAndEpisode(Integer.parseInt(split[0]), Integer.parseInt(split[1]));
					}
				}
				taskDb.setTransactionSuccessful();
				taskDb.endTransaction();
			}
		}
		try {
			ensureServer();
			if (ts.size() > 0) {
				server.deleteTasks(ts);
			} else {
				// With no server tasks to delete, a refresh or a direct listener call still
				// reports the removed local tasks.
				if (server != null) {
					refresh();
				} else {
					serverListener.onTasksChanged(null);
				}
			}
		} catch (DownloadException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called by the worker at the start of run, so saved tasks come back only after start.
	 */
	public void loadSavedTasks() {
		List<SimpleTaskInfo> simpleTasks = null;
		synchronized (taskDb) {
			simpleTasks = taskDb.getAllTasks();
		}
		synchronized (localTasks) {
			for (SimpleTaskInfo t : simpleTasks) {
				TaskInfo task = t.toTaskInfo();
				localTasks.add(task);
			}
		}
	}

	/**
	 * Replaces every stored row with the current local tasks and then empties the list, leaving
	 * them only in the database until loadSavedTasks runs.
	 */
	public void saveTasks() {
		synchronized (localTasks) {
			synchronized (taskDb) {
				taskDb.deleteAllTasks();
				taskDb.beginTransaction();
				for (TaskInfo t : localTasks) {
					SimpleTaskInfo st = new SimpleTaskInfo(t);
					taskDb.insertTask(st);
				}
				localTasks.clear();
				taskDb.setTransactionSuccessful();
				taskDb.endTransaction();
			}
		}
	}

	/**
	 * Returns the first local task with that exact name, or null.
	 */
	private TaskInfo findLocalTask(String taskName) {
		synchronized (localTasks) {
			for (TaskInfo t : localTasks) {
				if (t.taskName.equals(taskName)) {
					return t;
				}
			}
		}
		return null;
	}

	private void addLocalTasks(List<TaskInfo> tasks) {

		synchronized (localTasks) {
			localTasks.addAll(tasks);
		}
		synchronized (parseQueue) {
			parseQueue.addAll(tasks);
			parseQueue.notify();
		}
	}

	/**
	 * The list passed by the server is ignored; getTasks runs on the Handler's thread and merges
	 * server and local tasks, and listener is checked again there because it may be cleared before
	 * the post runs.
	 */
	private final MediaServer.TaskListener serverListener = new MediaServer.TaskListener() {
		@Override
		public void onTasksChanged(List<TaskInfo> tasks) {
			if (listener != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						List<TaskInfo> tasks = getTasks();
						if (listener != null) {
							listener.onTasksChanged(tasks);
						}
					}
				});
			}
		}
	};

	private final Handler handler = new Handler();

	private final class ParseWorker extends Thread {
		volatile boolean stopRequested = false;

		@Override
		public void run() {
			try {
				// Runs on the worker thread, before the first parser is created.
				loadSavedTasks();

				// One parser is created and reused for every task; if it is null, each task is
				// treated as a failed parse.
				IParser parser = ParserModule.createParser();
				while (!stopRequested) {
					TaskInfo t = null;
					synchronized (parseQueue) {
						// The loop guards against spurious wakeups; every producer calls notify
						// after adding to the queue, and stop calls it to end the wait.
						while (parseQueue.size() == 0 && !stopRequested) {
							parseQueue.wait();
						}
						// take the first queued task
						for (Iterator<TaskInfo> iter = parseQueue.iterator(); iter.hasNext();) {
							t = iter.next();
							// set current task，to know if current parsing task is stoped
							currentTask = t;

							if (t != null) {
								parseQueue.remove(t);
							}
							break;
						}
					}

					if (t != null) {
						SegmentList segList = null;
						int movieId = 0;
						int episodeId = 0;
						String sourceHost = "";
						if (parser != null) {
							try {
								// The extra string is
								// movieId_episodeId_sourceHost_quality_title_episodeCount_totalEpisodeCount,
								// so fields 0 to 3 are read by position; an underscore in the
								// source host would shift the quality field, e.g.
								// "12_3_youku.com_2_..." gives quality 2.
								String[] split = t.extra.split("_");
								movieId = Integer.parseInt(split[0]);
								episodeId = Integer.parseInt(split[1]);
								sourceHost = split[2];
								int quality = Integer.parseInt(split[3]);

								// parse play url
								parser.init(t.remark);
								// If the quality saved in extra is not offered, the parser's
								// default quality is used instead.
								int[] qualities = parser.getQualities();
								if (!QualityUtils.containsQuality(qualities, quality)) {
									quality = QualityUtils.chooseDefaultQuality(qualities);
								}

								// parse success
								segList = SegmentList.parseSegments(parser, quality);
							} catch (ParseException ex) {
								// collect parse failure data
								Reporter.getInstance().report(
										new ParseFailEvent(KankanApplication.instance, SourceHost
												.getSourceHost(sourceHost), movieId, episodeId, t.remark));
							} catch (NumberFormatException e) {
							} catch (Exception e) {
							}
						}

						boolean isParseStopped = false;
						synchronized (parseQueue) {
							// if currents task is null, the current parsing task is stoped
							if (currentTask == null) {
								isParseStopped = true;
								logger.debug("the parsing task {} is stoped.", t.taskName);
							}
						}
						if (!isParseStopped) {
							// make sure the task exists
							synchronized (localTasks) {
								// find the task that parsing
								t = findLocalTask(t.taskName);

								if (t != null) {
									if (segList != null) {
										int ret = -1;
										try {
											ensureServer();
											// new a download task to start real download
											ret = server.createTask(segList.urls, segList.durations, t.taskName, t.extra,
													t.state == 6);
										} catch (DownloadException e) {
											e.printStackTrace();
										}

										// Once the server holds the task, the local entry and its
										// database row are removed.
										if (ret == 0) {
											localTasks.remove(t);
											synchronized (taskDb) {
												taskDb.deleteByMovieAndEpisode(movieId, episodeId);
											}
										} else {
											// A nonzero result from createTask leaves the task
											// local, marked state 9.
											t.state = 9;
										}
									} else {
										// A failed parse marks the task 8 unless it was paused.
										if (t.state != 2) {
											t.state = 8;
										}
										// When no server will report the change, the listener is
										// notified directly so the new state is shown.
										if (server == null || server.getCurrentTasks() == null) {
											if (listener != null) {
												serverListener.onTasksChanged(null);
											}
										}
									}
								}
							}
						}
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Only sets the flag; stop also notifies the queue so a waiting worker wakes and exits.
		 */
		public void requestStop() {
			stopRequested = true;
		}
	}

}
