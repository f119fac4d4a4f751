/*
 * Fetches pages of movies for a Filter on an AsyncTask and feeds them to MovieGridAdapter in
 * segments of at most 30, reporting through the caller's Handler. loadMovies either restarts an
 * order, from its per-order cache when allowed, or fetches the next page. onPageLoaded appends the
 * page to movies and snapshots it into the cache. It then sends what 0 on success, or LOAD_FAILED
 * with a PROMPT code in arg1. The fragment follows with updateAdapter, which moves the next window
 * of movies into the adapter on the handler's thread. filterType is set by the latest loadMovies
 * and selects the cache entries every getter reads.
 */
package com.alnolia.anime.category;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.widget.BaseAdapter;

import com.alnolia.logging.Logger;
import com.alnolia.anime.data.DataProxy;
import com.alnolia.anime.data.Filter;
import com.alnolia.anime.data.Movie;
import com.alnolia.anime.data.MoviePaginList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 本类负责各个影片列表的加载.
 */
public class MovieListLoader {

	/**
	 * Used only inside onPageLoaded; the message sent for success has what 0.
	 */
	public static final int LOAD_SUCCESS = 100;
	/**
	 * Sent as Message.what for failures, with the reason in arg1 as one of the PROMPT codes.
	 */
	public static final int LOAD_FAILED = 1;

	public static final int PROMPT_NO_MOVIE = 101;
	public static final int PROMPT_FAILED_TO_GET_MOVIE = 102;

	private static final Logger logger = Logger.getLogger(MovieListLoader.class);
	private BaseAdapter adapter;
	private Handler handler;
	private MoviePaginList moviePage;
	// cache
	private List<Movie> movies;
	/**
	 * Caches are keyed by filterType (the order index). Each entry holds every movie fetched so
	 * far for that order; offsetCache holds how many of them were shown and totalCountCache the
	 * total the server gave.
	 */
	private SparseArray<List<Movie>> moviesCache;
	private SparseIntArray totalPagesCache, offsetCache, totalCountCache;
	// sub list
	private boolean fromCache;
	/**
	 * Window from startIndex up to but not including endIndex, handed to the adapter by the last
	 * updateAdapter.
	 */
	private int startIndex;
	private int endIndex;
	private int totalCount;
	private int pageIndex;
	private int columnCount;
	/**
	 * Maximum number of items in one appended segment.
	 */
	private int pageSize;
	/**
	 * True from loadMovies until updateAdapter starts, false only while an append is queued, then
	 * true again. updateAdapter does nothing while it is false.
	 */
	private boolean loading;
	private LoadTask loadTask;
	private int filterType;
	private boolean isRefresh;

	public MovieListLoader(BaseAdapter adapter, Handler handler) {
		this.adapter = adapter;
		this.handler = handler;
		loading = false;
		movies = new ArrayList<Movie>();
		moviesCache = new SparseArray<List<Movie>>();
		totalPagesCache = new SparseIntArray();
		offsetCache = new SparseIntArray();
		totalCountCache = new SparseIntArray();
		startIndex = 0;
		endIndex = 0;
		totalCount = 0;
		pageSize = 30;
		columnCount = 3;
	}

	public void setColumnCount(int columns) {
		columnCount = columns;
	}

	public int getTotalPages() {
		return totalPagesCache.get(filterType);
	}

	public int getTotalCount() {
		return totalCount;
	}

	public int getLastLoadedIndex() {
		int lastLoadedIndex;
		// Once every server item is fetched, the last index is the real one. Otherwise it is
		// rounded down to a complete row: 31 fetched with 3 columns gives 31 - 1 - 1 = 29.
		if (movies.size() == totalCount) {
			lastLoadedIndex = totalCount - 1;
		} else {
			lastLoadedIndex = movies.size() - (movies.size() % columnCount) - 1;// 每一排要有完整数
		}
		return lastLoadedIndex;
	}

	public boolean isLoading() {
		return loading;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public void loadMovies(final Filter filter, int filterType, boolean fromStart, boolean isRefresh, boolean invalidCache) {
		logger.debug("start to load movies. filterType={}", filterType);
		this.filterType = filterType;
		this.isRefresh = isRefresh;
		loading = true;
		if (fromStart) {
		    //每次重新加载都要清空movies
		    movies.clear();
            ((MovieGridAdapter) adapter).clearMovies();
            List<Movie> cachedMovies = moviesCache.get(filterType);
			if (null != cachedMovies && !isRefresh && !invalidCache) {// 如果是刷新，忽略缓存
				logger.debug("there are movies in cache. size={}", cachedMovies.size());
				cancelTask();
				// Restores how many items were shown before, so updateAdapter re-appends exactly
				// that prefix from index 0.
				endIndex = offsetCache.get(filterType);
				totalCount = totalCountCache.get(filterType);
				fromCache = true;
				movies.addAll(cachedMovies);
				if (null != handler) {
				    //缓存有数据未一定有数据
					if(cachedMovies.size() > 0){
						handler.sendEmptyMessage(0);
					}else{
						Message msg = handler.obtainMessage(LOAD_FAILED, PROMPT_NO_MOVIE, -1);
	                    handler.sendMessage(msg);
					}
				}
			} else {
				logger.debug("no movie in cache.");
				endIndex = 0;
				fromCache = false;
				totalCount = 0;
				// A refresh drops the cache of every order, not just this one.
				if (isRefresh || invalidCache) {
					moviesCache.clear();
				}
				startLoadTask(filter);
			}
		} else {
			logger.debug("load more.");
			// Load more appends the next page to movies; the caller has already set pageIndex.
			fromCache = false;
			startLoadTask(filter);
		}
	}

	@TargetApi(11)
	private void startLoadTask(Filter filter) {
		cancelTask();
		loadTask = new LoadTask();
		// From Honeycomb on, the thread pool executor is named explicitly so this task is not
		// queued behind other AsyncTasks on the serial default.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			loadTask.execute(filter);
		} else {
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filter);
		}
	}

	public void cancelTask() {
		if (null != loadTask) {
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	/** 把已加载的数据按段追加到适配器，一次最多30条 */
	public void updateAdapter(final String tag) {
		logger.debug("update movie list.");
		int listSize = movies.size();
		// Skipped while an append is already queued or nothing has been fetched.
		if (0 != listSize && loading) {
			loading = false;
			if (fromCache) {
				startIndex = 0;
			} else {
				// The next window takes 30 items from where the last one ended. It is cut back to
				// whole rows when fewer are available, unless the list is complete. Example: 46
				// fetched of 100 after a window ending at 30 gives 30 to 45, and one item waits
				// for the next page to fill its row.
				startIndex = endIndex;
				endIndex = startIndex + pageSize;
				if (endIndex > listSize) {
					endIndex = listSize - (listSize % columnCount);
				}
				if (listSize == totalCount) {
					endIndex = listSize;
				}
				offsetCache.put(filterType, endIndex);
			}
			if (null != handler) {
				// The append and the re-arming of loading run later on the handler's thread, after
				// the current call returns.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// subList is a view of movies; appendMovies copies its items into the
						// adapter's own list.
						if (null != adapter && startIndex <= endIndex) {
							((MovieGridAdapter) adapter).appendMovies(movies
									.subList(startIndex, endIndex), tag);
						}
						loading = true;
					}
				});
			}
		} else {
			logger.debug("totalCount is 0 or hasn't finished updating list.");
		}
	}

	private class LoadTask extends AsyncTask<Filter, Void, MoviePaginList> {

		@Override
		protected MoviePaginList doInBackground(Filter... filters) {
			return fetchMovies(filters);
		}

		@Override
		protected void onPostExecute(MoviePaginList page) {
			deliverResult(page);
		}

		protected MoviePaginList fetchMovies(Filter... filters) {
			if (null == filters[0] || pageIndex <= 0) {
				throw new IllegalArgumentException(
						"category is null or mPageIndex is out of bounds.");
			}
			return DataProxy.getInstance().getMovies(filters[0], pageIndex);
		}

		protected void deliverResult(MoviePaginList moviePage) {
			// A cancelled task's page is discarded, so a superseded request cannot add to movies.
			if (!isCancelled()) {
				onPageLoaded(moviePage);
			}
		}

	}

	/**
	 * 影片列表加载完成后的回调函数
	 */
	private void onPageLoaded(MoviePaginList moviePage) {
		logger.debug("load movie complete.");
		this.moviePage = moviePage;
		int msgType = LOAD_SUCCESS;
		if (null != this.moviePage) {
			// A totalItems of 0 is treated as a single unpaged response; null items count as 0 and
			// are reported by the null check below.
			if (0 == this.moviePage.totalItems) {
				this.moviePage.totalItems = null != this.moviePage.items ? this.moviePage.items.length : 0;
				this.moviePage.itemsPerPage = this.moviePage.totalItems;
				this.moviePage.pageIndex = 1;
				this.moviePage.totalPages = 1;
			}
			totalCount = this.moviePage.totalItems;// 总信息数
			totalCountCache.put(filterType, totalCount);
			totalPagesCache.put(filterType, this.moviePage.totalPages);// 更新总页数
			if (null != this.moviePage.items) {
				// Pages accumulate in movies. The cache gets a separate copy, so later clears of
				// movies leave it intact.
				movies.addAll(Arrays.asList(this.moviePage.items));
				List<Movie> copy = new ArrayList<Movie>();
				copy.addAll(movies);
				moviesCache.put(filterType, copy);
				// An empty page is still stored in the cache and is reported as no movies.
				if (0 == this.moviePage.items.length) {
					logger.debug("no movie.");
					msgType = PROMPT_NO_MOVIE;
				}
			} else {
				logger.warn("network error.");
				msgType = PROMPT_FAILED_TO_GET_MOVIE;
			}
		} else {
			logger.warn("network error.");
			msgType = PROMPT_FAILED_TO_GET_MOVIE;
		}
		if (null != handler) {
			if (msgType == LOAD_SUCCESS) {
				handler.sendEmptyMessage(0);
			} else {
				Message msg = handler.obtainMessage(LOAD_FAILED, msgType, -1);
				handler.sendMessage(msg);
			}
		}
	}
	
}
