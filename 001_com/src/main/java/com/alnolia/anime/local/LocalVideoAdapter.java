/*
 * Backs a list of locally downloaded movies, one row per key of a movie-to-tasks map. Each row
 * shows a poster, the title, the download state of its episodes and the latest episode known from
 * the server. The first time the map arrives, the ids missing from MovieUpdateCache are fetched on
 * a background AsyncTask. The result goes into the cache and a redraw follows, so rows read update
 * info only from the cache. Episode lists are compressed into ranges such as "1-3, 5".
 */
package com.alnolia.anime.local;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnolia.anime.R;
import com.alnolia.anime.data.DataProxy;
import com.alnolia.anime.data.MovieUpdate;
import com.alnolia.anime.data.MovieUpdateItem;
import com.alnolia.anime.image.ImageLoader;
import com.alnolia.anime.support.AppUtils;
import com.alnolia.anime.support.MovieUpdateCache;
import com.alnolia.mediaserver.download.TaskInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LocalVideoAdapter extends BaseAdapter {
	/**
	 * Must be set through updateTaskMap before any row is bound; each row looks up its tasks here
	 * by movie id.
	 */
	private Map<LocalMovie, List<TaskInfo>> taskMap;
	private List<LocalMovie> movies;

	/**
	 * These scratch lists are shared by every row and cleared at the start of each bind, so one
	 * row's tasks never leak into the next.
	 */
	private List<TaskInfo> completedTasks = new ArrayList<TaskInfo>();
	private List<TaskInfo> waitingTasks = new ArrayList<TaskInfo>();
	private List<TaskInfo> pausedTasks = new ArrayList<TaskInfo>();

	private Context context;
	private ImageLoader imageLoader;
	/**
	 * Set after the first non-null update response; from then on updateTaskMap never fetches
	 * again.
	 */
	private boolean updateLoaded;
	/**
	 * Counts requests started since the last success. New requests stop once it reaches 3, so
	 * failed fetches are retried at most three times.
	 */
	private int pendingLoads;
	private UpdateLoadTask updateTask;

	private int finishedColor;
	private int premiereColor;

	@Override
	public Object getItem(int position) {
		return getMovie(position);
	}

	public LocalVideoAdapter(Context context, List<LocalMovie> movies, ImageLoader imageLoader) {
		if (null == movies) {
			this.movies = new ArrayList<LocalMovie>();
		} else {
			// The caller's list is kept, not copied, so the clear and addAll in updateTaskMap also
			// change that list.
			this.movies = movies;
		}
		this.context = context;
		this.imageLoader = imageLoader;
		this.finishedColor = context.getResources().getColor(R.color.play_record_update_finished);
		this.premiereColor = context.getResources().getColor(R.color.xinfan_premiere_time_color);
	}

	/**
	 * The row list is rebuilt from the map's keys in the map's own iteration order, replacing
	 * whatever rows were there before.
	 */
	public void updateTaskMap(Map<LocalMovie, List<TaskInfo>> tasks) {
		assert (null != tasks);
		this.taskMap = tasks;
		List<LocalMovie> movies = new ArrayList<LocalMovie>();
		Set<LocalMovie> keys = this.taskMap.keySet();
		Iterator<LocalMovie> itr = keys.iterator();
		while (itr.hasNext()) {
			movies.add(itr.next());
		}

		// Only ids not yet in MovieUpdateCache are requested, handed to AppUtils.join with a comma
		// separator as one parameter.
		if (!updateLoaded && pendingLoads < 3) {
			// 从网络更新信息
			List<String> ids = new ArrayList<String>(movies.size());
			for (LocalMovie item : movies) {
				if (null == MovieUpdateCache.getInstance().get(item.id)) {
					ids.add(String.valueOf(item.id));
				}
			}

			int size = ids.size();
			if (size > 0) {
				String[] array = new String[size];
				ids.toArray(array);
				String join = AppUtils.join(",", array);

				if (!TextUtils.isEmpty(join)) {
					// Counted before the task runs, so an unfinished request still counts toward
					// the limit of 3.
					pendingLoads++;
					updateTask = new UpdateLoadTask();
					updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, join);
				}
			}
		}

		// The local list is built first and the rows are replaced only at the end, after the fetch
		// has been started.
		this.movies.clear();
		this.movies.addAll(movies);

		notifyDataSetChanged();
	}

	/**
	 * Matches by LocalMovie.equals, that is by id only. The map entries stay in taskMap.
	 */
	public void removeMovies(List<LocalMovie> movies) {
		this.movies.removeAll(movies);
		notifyDataSetChanged();
	}

	private final class UpdateLoadTask extends AsyncTask<String, Void, MovieUpdate> {

		@Override
		protected MovieUpdate doInBackground(String... params) {
			return fetchUpdate(params);
		}

		@Override
		protected void onPostExecute(MovieUpdate result) {
			applyUpdate(result);
		}

		protected MovieUpdate fetchUpdate(String... params) {
			return DataProxy.getInstance().loadMovieUpdateInfo(params[0]);
		}

		/**
		 * Runs on the main thread. A cancelled task or a null result leaves updateLoaded false, so
		 * a later updateTaskMap can try again.
		 */
		protected void applyUpdate(MovieUpdate update) {
			if (!isCancelled()) {
				if (null != update) {
					updateLoaded = true;
					pendingLoads = 0;

					if (update.items.length > 0) {
						saveUpdateItems(update.items);
					}
				}
			}
		}
	}

	/**
	 * Caches each item under its id and redraws, so the rows now showing pick up the new update
	 * line.
	 */
	private void saveUpdateItems(MovieUpdateItem[] items) {
		for (MovieUpdateItem item : items) {
			MovieUpdateCache.getInstance().put(item.id, item);
		}

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (null == movies ? 0 : movies.size());
	}

	public LocalMovie getMovie(int position) {
		return (null == movies ? null : movies.get(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (null == convertView) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			// Inflated without a parent; the holder stored as the tag lets recycled rows skip the
			// findViewById calls.
			convertView = inflater.inflate(R.layout.local_video_item, null);

			holder = new ViewHolder();
			holder.poster = (ImageView) convertView.findViewById(R.id.poster);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.completeInfo = (TextView) convertView.findViewById(R.id.complet_info);
			holder.waitInfo = (TextView) convertView.findViewById(R.id.wait_running);
			holder.updateInfo = (TextView) convertView.findViewById(R.id.update_info);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.bind(getMovie(position), imageLoader);

		return convertView;
	}

	private class ViewHolder {
		ImageView poster;
		TextView title;
		TextView completeInfo;
		TextView waitInfo;
		TextView updateInfo;

		public void bind(LocalMovie movie, ImageLoader imageLoader) {
			// The poster address is built from the movie id alone.
			imageLoader.displayImage("http://media.example/images/movies/" + movie.id + ".jpg", poster);
			title.setText(movie.title);
			updateStatus(movie);
		}
		
		private void updateStatus(LocalMovie movie) {
			completedTasks.clear();
			waitingTasks.clear();
			pausedTasks.clear();
			
			SpannableStringBuilder downloadInfo = null;
			boolean hasDownload = false;
			long percentage = 0;
			// A movie with no entry in taskMap gives null here, and the loop then throws.
			List<TaskInfo> tasks = taskMap.get(movie);
			for (TaskInfo task : tasks) {
				if (task.state == 1) {
					// 正在缓存
					percentage = task.fileSize == 0 ? 0 : (task.downloadedSize * 100 / task.fileSize);

					// Percentage is computed above as integer math: 350 of 1000 bytes gives 35; a
					// zero fileSize shows 0. With several state-1 tasks, the last one in the list
					// is the one shown.
					String downloadText = "缓存中：第" + LocalTaskManager.getEpisodeNumber(task) + "集 　" + percentage + "%";
					downloadInfo = new SpannableStringBuilder(downloadText);
					// The span starts at the full-width space and runs to the end, so only the
					// percentage is coloured.
					int beginIdx = downloadText.indexOf("　");
					int endIdx = downloadText.length();
					downloadInfo.setSpan(new ForegroundColorSpan(context.getResources().getColor(
							R.color.xinfan_premiere_time_color)), beginIdx, endIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					hasDownload = true;
				} else if (task.state == 3) {
					completedTasks.add(task);
				} else if (task.state == 0 || task.state == 6) {
					waitingTasks.add(task);
				} else {
					pausedTasks.add(task);
				}
			}
			
			// Priority for the second line is downloading, then waiting (states 0 and 6), then
			// anything else as paused.
			if (hasDownload) {
				waitInfo.setVisibility(TextView.VISIBLE);
				waitInfo.setText(downloadInfo);
			} else {
				if (waitingTasks.size() > 0) {
					String waitStr = "等待中：";
					waitStr += formatEpisodes(toEpisodes(waitingTasks), false) + "集";
					waitInfo.setVisibility(TextView.VISIBLE);
					waitInfo.setText(waitStr);
				} else if (pausedTasks.size() > 0) {
					String pausedStr = "已暂停：";
					pausedStr += formatEpisodes(toEpisodes(pausedTasks), false) + "集";
					waitInfo.setVisibility(TextView.VISIBLE);
					waitInfo.setText(pausedStr);
				} else {
					waitInfo.setVisibility(TextView.GONE);
				}
			}
			
			// Completed episodes are listed in descending order, e.g. "5, 1-3".
			if (completedTasks.size() > 0) {
				String completeStr = "已完成：";
				completeStr += formatEpisodes(toEpisodes(completedTasks), true) + "集";
				completeInfo.setVisibility(TextView.VISIBLE);
				completeInfo.setText(completeStr);
			} else {
				completeInfo.setVisibility(TextView.GONE);
			}
			// SetUpdate
			MovieUpdateItem item = MovieUpdateCache.getInstance().get(movie.id);
			// Without a cached update item, the update line is hidden.
			if (null != item) {
				updateInfo.setVisibility(TextView.VISIBLE);
				// Shows the finished form once episodeCount reaches a non-zero total; a total of 0
				// always uses the "up to episode N" form.
				if (item.totalEpisodeCount != 0 && item.episodeCount >= item.totalEpisodeCount) {
					updateInfo.setText(String.format("更新至：%1$d集全", item.totalEpisodeCount));
				} else {
					updateInfo.setText(String.format("更新至：第%1$d集", item.episodeCount));
				}
				// The finished colour means the latest released episode is among the completed
				// downloads.
				if (toEpisodes(completedTasks).contains(item.episodeCount)) {
					updateInfo.setTextColor(finishedColor);
				} else {
					updateInfo.setTextColor(premiereColor);
				}
			} else {
				updateInfo.setVisibility(TextView.GONE);
			}

		}
		
		/**
		 * A task whose extra has no numeric second field contributes -1.
		 */
		public List<Integer> toEpisodes(List<TaskInfo> tasks){
			List<Integer> episodes = new ArrayList<Integer>();
			for (TaskInfo task : tasks) {
				episodes.add(LocalTaskManager.getEpisodeNumber(task));
			}
			return episodes;
		}

		/**
		 * Callers pass a non-empty list, since get(0) below would fail on an empty one. A single
		 * episode keeps the "第" prefix; longer lists do not. The list is sorted in place.
		 */
		public String formatEpisodes(List<Integer> episodes, boolean isDesc) {
			String result = null;
			if (episodes.size() == 1) {
				result = "第" + String.valueOf(episodes.get(0));
			} else {
				Collections.sort(episodes, new Comparator<Integer>() {

					@Override
					public int compare(Integer lhs, Integer rhs) {
						return lhs.compareTo(rhs);
					}

				});
				List<String> formattedEpisodes = new ArrayList<String>();
				int beginIdx = episodes.get(0);
				int endIdx = episodes.get(0);
				int length = episodes.size();
				for (int i = 1; i < episodes.size(); i++) {
					int temp = episodes.get(i);
					// Extends the current run while numbers are consecutive, except at the last
					// element, which always goes through the emit logic.
					if (endIdx + 1 == temp && i != length - 1) {
						endIdx = temp;
						continue;
					}
					// Trace for [1, 2, 3, 5]: positions 1 and 2 extend the run to 1-3. At position
					// 3 the value 5 breaks it, so "1-3" is emitted. Then, being last, "5" is
					// added, giving [1-3, 5].
					if (beginIdx != temp && (beginIdx == temp || beginIdx != episodes.get(i - 1) || i == length - 1)) {
						// The last element continues the run, e.g. [1, 2, 3] yields a single
						// "1-3".
						if (i == length - 1 && episodes.get(i - 1) == temp - 1) {
							formattedEpisodes.add(new StringBuilder(String.valueOf(beginIdx)).append("-").append(
									String.valueOf(episodes.get(i))).toString());
						} else {
							if (beginIdx != episodes.get(i - 1)) {
								formattedEpisodes.add(new StringBuilder(String.valueOf(beginIdx)).append("-").append(
										String.valueOf(episodes.get(i - 1))).toString());
							} else {
								formattedEpisodes.add(String.valueOf(beginIdx));
							}
							// At the last position, the final number is not part of any earlier
							// run, so it is added on its own.
							if (i == length - 1) {
								formattedEpisodes.add(String.valueOf(episodes.get(i)));
							}
						}
					} else {
						formattedEpisodes.add(String.valueOf(beginIdx));
					}
					endIdx = temp;
					beginIdx = temp;
				}
				// Reverses the groups, not the numbers inside them: "1-3, 5" becomes "5, 1-3".
				if (isDesc) {
					Collections.reverse(formattedEpisodes);
				}
				// List.toString gives "[1-3, 5]"; dropping the first and last characters leaves
				// "1-3, 5".
				String formatResult = formattedEpisodes.toString();
				result = formatResult.substring(1, formatResult.length() - 1);
			}
			return result;
		}
	}

}
