/*
 * Shows a paged grid of movies for one category and lets the user narrow it by order, type and
 * year through three popup menus. Filter changes and scrolling go through loadMovies, which hands
 * the Filter and the current page to MovieListLoader. The loader fetches in the background and
 * reports back through PageHandler, and onLoadMessage then decides which of four state views to
 * show. Each order index keeps its own page number in pageIndices and a flag in loadedFlags, so
 * switching back to an order can reuse the loader's cache without showing the loading view.
 * initData must run before initViews, and the Filter exists only after the first onStart.
 */
package com.alnolia.anime.category;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.logging.Logger;
import com.alnolia.anime.R;
import com.alnolia.anime.base.BaseFragment3;
import com.alnolia.anime.data.Filter;
import com.alnolia.anime.data.Movie;
import com.alnolia.anime.detail.DetailActivity;
import com.alnolia.anime.image.ImageLoader;
import com.alnolia.anime.popup.MenuItem2;
import com.alnolia.anime.popup.PopupMenu;
import com.alnolia.anime.stat.VvEvent;
import com.alnolia.anime.support.AppUtils;
import com.alnolia.anime.support.ToastUtils;
import com.alnolia.anime.widget.ErrorView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 分类影片列表 Fragment，支持按排序、类型、年份筛选。
 */
public class CategoryFragment2 extends BaseFragment3 {
	
	private static final Logger logger = Logger.getLogger(CategoryFragment2.class);

	private MovieGridAdapter movieAdapter;
	/**
	 * Page currently requested for the active order. It starts at 1 and is copied into pageIndices
	 * whenever it advances or is rolled back.
	 */
	private int pageIndex;
	private SparseIntArray pageIndices;//每一个排序方式都有一个翻页
	private SparseBooleanArray loadedFlags;//记录每个排序是否已经加载过
	private SparseArray<View> stateViews;//记录每个状态对应的视图 
	private String movieListTag;
	/**
	 * Key of the state view shown last. setLoadMoreVisible shows the footer only while this is 3,
	 * the grid.
	 */
	private int loadState;
	/**
	 * Set by onScroll when the last adapter item is on screen.
	 */
	private boolean scrolledToEnd;
	/**
	 * Gates paging in the scroll listener. It stays false until the first load message arrives and
	 * while a next-page request is outstanding, and onLoadMessage sets it back to true.
	 */
	private boolean canLoadMore;
	/**
	 * Last visible position seen at the previous scroll-state change. Reaching the bottom again at
	 * the same position therefore does not trigger another page or segment.
	 */
	private int lastVisiblePosition = 0;
	/**
	 * Set in onStop, so only the first onStart builds the Filter and starts loading; later
	 * restarts keep what is already shown.
	 */
	private boolean stopped;
    private String defaultType = "";//全部
    private String defaultOrder = "new";
    private String defaultYear = "";
	/**
	 * Order chosen in the order menu. It is the key into pageIndices, loadedFlags and the loader's
	 * per-order caches.
	 */
	private int orderIndex;
	/**
	 * Built in onStart from the url argument; each menu mutates it in place before reloading.
	 */
	private Filter filter;
	private MovieListLoader movieLoader;
	private PageHandler handler;

	private ProgressBar loadingProgress;
	private ErrorView errorView;
	private RelativeLayout notFoundLayout;
	
	private GridView channelGrid;
	private View loadingMoreLayout;
	private RelativeLayout filterYearContainer;
	private TextView filterYearText;
	private RelativeLayout filterTypeContainer;
	private TextView filterTypeText;
	private RelativeLayout filterOrderContainer;
	private TextView filterOrderText;
	
    /**
     * Retrying from the error view reloads the list with every cache cleared, the same as
     * onRefresh.
     */
    private ErrorView.RefreshListener errorRefreshListener = new ErrorView.RefreshListener() {
		@Override
		public void onRefresh() {
			refreshList();
		}
	};
	
	/**
	 * 按排序方式过滤
	 */
	private View.OnClickListener filterOrderClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			PopupMenu popupMenu = new PopupMenu(getActivity(), filterOrderContainer);
			popupMenu.setWidth(ToastUtils.getScreenWidth(getActivity())/3);
			popupMenu.getItems().addItem(0, 0, 0, getResources().getString(R.string.filter_new));
			popupMenu.getItems().addItem(0, 2, 0, getResources().getString(R.string.filter_score));
			popupMenu.setMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){

				@Override
				public boolean onMenuItemClick(MenuItem2 item) {
					// Comparing titles skips the reload when the choice already shown is picked
					// again. Menu item ids are the order indices.
					if(!filterOrderText.getText().equals(item.title)){
						filterOrderText.setText(item.title);
					    switch(item.getItemId()){
					    case 0://最新
					    	if(orderIndex != 0){
					    		orderIndex = 0;
					    		filter.setOrder(defaultOrder);
					    	}
					    	break;
					    case 1://最热
					    	if(orderIndex != 1){
					    		orderIndex = 1;
					    		filter.setOrder("hot");
					    	}
					    	break;
					    case 2://评分
					    	if(orderIndex != 2){
					    		orderIndex = 2;
					    		filter.setOrder("score");
					    	}
					    	break;
					    }
					    // Each order keeps its own page number. Restoring it here and passing
					    // isRefresh false lets the loader serve that order from its cache when it
					    // has one.
					    pageIndex = pageIndices.get(orderIndex);
					    resetGridScroll();
				        loadMovies(true, false);
					}
					return false;
				}
				
			});
			popupMenu.show();
		}
	};
	
	/**
	 * 按类型过滤
	 */
	private View.OnClickListener filterTypeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			PopupMenu popupMenu = new PopupMenu(getActivity(), filterTypeContainer);
			popupMenu.setWidth(ToastUtils.getScreenWidth(getActivity())/3);
			popupMenu.getItems().addItem(0, 0, 0, getResources().getString(R.string.filter_type_all));
			popupMenu.getItems().addItem(0, 1, 0, getResources().getString(R.string.filter_type_serial));
			popupMenu.getItems().addItem(0, 2, 0, getResources().getString(R.string.filter_type_finished));
			popupMenu.setMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){

				@Override
				public boolean onMenuItemClick(MenuItem2 item) {
					if(!filterTypeText.getText().equals(item.title)){
						filterTypeText.setText(item.title);
					    switch(item.getItemId()){
					    case 0://全部
					    	filter.setType(defaultType);
					    	break;
					    case 1://更新中
					    	filter.setType("serial");
					    	break;
					    case 2://已完结
					    	filter.setType("finished");
					    	break;
					    }
					    // A type change invalidates every order: page numbers go back to 1 and
					    // loaded flags are cleared. isRefresh true also makes the loader ignore
					    // and drop its whole cache.
					    resetGridScroll();
					    resetPageIndices();
					    loadedFlags.clear();
				        loadMovies(true, true);
					}
					return false;
				}
				
			});
			popupMenu.show();
		}
	};
	
	/**
	 * 按年份过滤
	 */
	private View.OnClickListener filterYearClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			PopupMenu popupMenu = new PopupMenu(getActivity(), filterYearContainer);
			popupMenu.setWidth(ToastUtils.getScreenWidth(getActivity())/3);
			String[] years = buildYearOptions(AppUtils.currentYear);
			for(int i = 0; i < years.length; i++){
				popupMenu.getItems().addItem(0, i, 0, years[i]);
			}
			popupMenu.setMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
				
				@Override
				public boolean onMenuItemClick(MenuItem2 item) {
					if(!filterYearText.getText().equals(item.title)){
						filterYearText.setText(item.title);
						// Titles come from buildYearOptions. The first, 全部年份, maps to the default
						// empty year and the last, suffixed 以前, maps to "other". The others are
						// sent as the year text itself.
						if(item.title.toString().contains("全部")){
							filter.setYear(defaultYear);
						}else if(item.title.toString().contains("以前")){
							filter.setYear("other");
						}else{
							filter.setYear(item.title.toString());
						}
						resetGridScroll();
						resetPageIndices();
						loadedFlags.clear();
				        loadMovies(true, true);
					}
					return false;
				}
				
			});
			popupMenu.show();
		}
	};
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Movie m = null;
			if (position < movieAdapter.getCount()) {
				m = movieAdapter.getMovie(position);
			}
			if (m != null) {
				DetailActivity.start(getActivity(), m, VvEvent.Referer.CAGETORY);
			}
		}

	};
	
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		/**
		 * 1.滚动到当前第一页的底部时，显示“正在加载中...”
		 * 2.当列表到底部, 多页加载且没加载完时，加载下一页数据.
		 */
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			logger.trace("scroll state changed. state={} view.count={} view.lastVisiblePosition={}", scrollState, view.getCount(), view.getLastVisiblePosition());
			// Paging runs only when no next page is outstanding and no adapter append is queued.
			// The loader clears its loading flag between updateAdapter and the posted append.
			if(!canLoadMore || !movieLoader.isLoading())
				return;
			int totalPages = movieLoader.getTotalPages();
			// The footer is shown only once the user has reached the bottom and pages remain.
			if(scrolledToEnd && pageIndex < totalPages){//加载到底部之后加载更多
				setLoadMoreVisible(true);
			}else{
				setLoadMoreVisible(false);
			}
			int lastVisible = view.getLastVisiblePosition();
			logger.trace("mLastVisiblePosition={},lastVisiblePosition={}", lastVisiblePosition, lastVisible);
			// Acts once per arrival at the last adapter row: the last item must be visible and
			// differ from the position seen last time.
			if ((view.getCount() - 1 == lastVisible)
					&& (lastVisiblePosition != lastVisible)) {
				// When everything fetched is already in the adapter, the next page is fetched; the
				// loader's last loaded index is rounded down to a full row. Example: 45 fetched, 3
				// columns, total 100 and 45 in the adapter give index 44, which equals the last
				// visible 44, so pageIndex goes from 1 to 2.
				if (lastVisible == movieLoader.getLastLoadedIndex()) {
					pageIndex++;
					pageIndices.put(orderIndex, pageIndex);
					if (pageIndex <= totalPages) {
						canLoadMore = false;
						loadMovies(false, false);
					} else {
						// Past the last page, the index is clamped back and the user is told the
						// end is reached.
						pageIndex = totalPages;
						showToast(getResources()
								.getString(R.string.channel_has_reached_end), Toast.LENGTH_SHORT);
					}
				} else {
					// Otherwise fetched items are still not displayed, so the loader appends its
					// next segment of up to 30 without a network call. Example: 45 fetched and 30
					// in the adapter give last visible 29, which is not 44, so items 30 to 44 are
					// appended.
					if (view.getCount() < movieLoader.getTotalCount()) {
						setLoadMoreVisible(false);
						logger.debug("update movie info list.");
						movieLoader.updateAdapter(movieListTag);
					}
				}
			}
			lastVisiblePosition = lastVisible;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if(firstVisibleItem + visibleItemCount == totalItemCount){
				scrolledToEnd  = true;
			}else{
				scrolledToEnd  = false;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		// The label, url and name arguments are read here and in onStart, so getArguments must be
		// non-null.
		actionBar.setTitle(getArguments().getString("label"));
		this.stopped = false;
		initData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_channel, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
	}

	@Override
	public void onStart() {
		super.onStart();
		if(!this.stopped){
			String template = getArguments().getString("url");
			String name = getArguments().getString("name");
			// The url argument is a format string whose placeholder takes the name argument.
			template = String.format(template, name);
			filter = new Filter(defaultType, defaultYear, defaultOrder);
			filter.setTemplate(template);
			loadMovies(true, false);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		this.stopped = true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the running fetch keeps its result from being delivered, because
		// deliverResult checks isCancelled.
		movieLoader.cancelTask();
		handler = null;
	}
	
	private void initData(){
		movieAdapter = new MovieGridAdapter(getActivity().getApplicationContext(), new ArrayList<Movie>());
		ImageLoader imageLoader = getImageLoader();
		movieAdapter.setImageLoader(imageLoader);
		handler = new PageHandler(this);
		movieLoader = new MovieListLoader(movieAdapter, handler);
		// The loader rounds appended segments down to whole rows of this many items.
		movieLoader.setColumnCount(3);
		orderIndex = 0;
		pageIndex = 1;//默认第1页
		loadState = 0;
		pageIndices = new SparseIntArray();
		// Page 1 is seeded for each of the three order indices, because resetPageIndices only
		// walks keys that already exist.
		pageIndices.put(0, 1);
		pageIndices.put(1, 1);
		pageIndices.put(2, 1);
		loadedFlags = new SparseBooleanArray();
	}
	
	private void initViews(){
		filterOrderText = (TextView) findView(R.id.tv_filter_order);
		filterOrderContainer = (RelativeLayout) findView(R.id.fiter_order_contaner);
		filterOrderContainer.setOnClickListener(filterOrderClickListener);
		
		filterTypeText = (TextView) findView(R.id.tv_filter_type);
		filterTypeContainer = (RelativeLayout) findView(R.id.fiter_type_contaner);
		filterTypeContainer.setOnClickListener(filterTypeClickListener);
		
		filterYearText = (TextView) findView(R.id.tv_filter_year);
		filterYearContainer = (RelativeLayout) findView(R.id.fiter_year_contaner);
		filterYearContainer.setOnClickListener(filterYearClickListener);
		
		channelGrid = (GridView) findView(R.id.gv_channel_list);
		channelGrid.setVisibility(View.GONE);//第一次显示指示器
		errorView = new ErrorView(getActivity());
		errorView.setOnRefreshListener(errorRefreshListener);
		((ViewGroup)channelGrid.getParent()).addView(errorView);
		channelGrid.setEmptyView(errorView);
		loadingProgress = (ProgressBar) findView(R.id.channel_loading_progress);
		notFoundLayout = (RelativeLayout) findView(R.id.channel_not_found_layout);
		loadingMoreLayout = findView(R.id.channel_loading_more_layout);
		
		stateViews = createStateViews();

		channelGrid.setAdapter(movieAdapter);
		channelGrid.setOnItemClickListener(itemClickListener);
		channelGrid.setOnScrollListener(scrollListener);
	}
	
	@Override
	protected void onRefresh() {
		logger.debug("onRefresh");
		refreshList();
	}

	private void refreshList() {
		// A visible error view is reset in place; otherwise the spinner is shown over the current
		// list. clearCache true then reloads page 1 of the current order with every cache dropped.
		if(errorView.getVisibility() == View.VISIBLE){
			errorView.setState(0);
		}else{
			loadingProgress.setVisibility(View.VISIBLE);
		}
		resetPageIndices();
		loadMovies(true, false, true);
	}
	
	private void resetPageIndices(){
		// Only existing keys are reset; initData seeds keys 0 to 2.
		pageIndex = 1;
		for(int i = 0; i < pageIndices.size(); i++){
			int key = pageIndices.keyAt(i);
			pageIndices.put(key, 1);
		}
	}
	
	/**
	 * Called on the handler's thread for each loader message. what 0 means success, and what
	 * LOAD_FAILED carries the reason in arg1.
	 */
	private void onLoadMessage(Message msg) {
		loadingProgress.setVisibility(View.GONE);
		setLoadMoreVisible(false);
		if (0 == msg.what) {// 加载成功
			// Success only means the loader's list has data; this call moves the first segment, or
			// the cached prefix, into the adapter.
			movieLoader.updateAdapter(movieListTag);
			loadedFlags.put(orderIndex, true);
			errorView.setState(0);
			showState(3);
		} else if (MovieListLoader.LOAD_FAILED == msg.what) {
			logger.warn("load movie error. err={}", msg.arg1);
			if (MovieListLoader.PROMPT_NO_MOVIE == msg.arg1) {// 无电影
				showState(4);
			} else if (MovieListLoader.PROMPT_FAILED_TO_GET_MOVIE == msg.arg1) {// 获取电影信息错误
				// When a later page fails while the grid has items, the items are kept and the
				// page is rolled back so the same page is asked for next. lastVisiblePosition is
				// zeroed so that reaching the bottom again retries.
				if (movieAdapter.getCount() > 1) {// 刷新失败时，仍然显示原来数据
					showToast(getResources().getString(
							R.string.channel_failed_to_get_movies), Toast.LENGTH_SHORT);
					if (pageIndex > 1) {
						pageIndex--;
						pageIndices.put(orderIndex, pageIndex);
						logger.debug("page index restore. index={}", pageIndex);
					}
					lastVisiblePosition = 0;
				} else {
					errorView.setState(2);
					showState(2);
				}
			}
		}
		// Paging is re-enabled after every message, whether it reports success or failure.
		canLoadMore = true;
	}

	/**
	 * 
	 * 生成年份筛选项：全部年份、最近几年及更早
	 * 
	 */
	private String[] buildYearOptions(int currentYear) {
		// 0 means the shared year is not set yet, so AppUtils is asked directly.
		if (currentYear == 0) {
			currentYear = AppUtils.getCurrentYear();
		}
		String year[] = new String[6];

		// With current year Y the options are 全部年份, Y, Y-1, Y-2, Y-3 and Y-4 suffixed with 以前.
		// Each entry prints the year before its decrement.
		for (int i = 0; i < year.length; i++) {
			if (i == 0) {
				year[i] = "全部年份";
			} else {
				currentYear = currentYear - 1;
				year[i] = currentYear + 1 + "";
				if (i == year.length - 1) {
					year[i] = currentYear + 1 + "以前";
				}
			}
		}
		return year;
	}

	private void loadMovies(boolean fromStart, boolean isRefresh, boolean clearCache) {
		// The loading view appears only on an order's first load or on a cache-clearing refresh;
		// switching back to an order already loaded reuses the cache silently. clearCache also
		// forgets every order's loaded flag.
		if((fromStart && !loadedFlags.get(orderIndex)) || clearCache){//首次加载或清空缓存时显示加载中
			showState(1);
			if(clearCache){
				loadedFlags.clear();
			}
		}
		// The page must be set before the call, because the background task reads it when it runs.
		movieLoader.setPageIndex(pageIndex);
		movieLoader.loadMovies(filter, orderIndex, fromStart, isRefresh, clearCache);
	}
	
	private void loadMovies(boolean fromStart, boolean isRefresh) {
		loadMovies(fromStart, isRefresh, false);
	}
	
	/**
	 * 显示状态对应的视图
	 * 
	 */
	private void showState(int state) {
		logger.debug("show focus layout. state={}", state);
		// The matching view is shown. Other visible views are hidden only while the adapter is
		// empty, so a grid holding movies stays visible when, for example, state 4 is shown.
		setLoadMoreVisible(false);
		this.loadState = state;
		for(int i = 0; i < stateViews.size(); i++){
			int key = stateViews.keyAt(i);
			View view = stateViews.get(key);
			if(state == key){
				if(view.getVisibility() != View.VISIBLE){
					view.setVisibility(View.VISIBLE);
				}
			}else{
				if(view.getVisibility() == View.VISIBLE && movieAdapter != null && movieAdapter.isEmpty()){
					view.setVisibility(View.GONE);
				}
			}
		}
	}
	
	private void setLoadMoreVisible(boolean visible){
		// The footer appears only while the grid state is shown, never with the loading, error or
		// not-found views.
		if(visible && loadState == 3){// 正在显示影片列表
			loadingMoreLayout.setVisibility(View.VISIBLE);
		}else{
			loadingMoreLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * State keys are 1 for the loading spinner, 2 for the error view, 3 for the grid and 4 for the
	 * not-found layout. showState and loadState use these numbers.
	 */
	private SparseArray<View> createStateViews(){
		SparseArray<View> stateViews = new SparseArray<View>();
		stateViews.put(1, loadingProgress);
		stateViews.put(2, errorView);
		stateViews.put(3, channelGrid);
		stateViews.put(4, notFoundLayout);
		return stateViews;
	}
	
	private void resetGridScroll(){
		// This runs only when the first visible position is not 0. stackFromBottom is switched on
		// if needed and then off again, ending in its default top-anchored mode.
		if(channelGrid.getFirstVisiblePosition() != 0){
			if(!channelGrid.isStackFromBottom()){
				channelGrid.setStackFromBottom(true);
			}
			channelGrid.setStackFromBottom(false);
		}
	}
	
	private static class PageHandler extends Handler {
		/**
		 * A weak reference keeps queued load messages from holding a destroyed fragment reachable.
		 * Messages that arrive after it is collected are dropped.
		 */
		private WeakReference<CategoryFragment2> fragRef;

		public PageHandler(CategoryFragment2 frag) {
			fragRef = new WeakReference<CategoryFragment2>(frag);
		}

		@Override
		public void handleMessage(Message msg) {
			CategoryFragment2 frag = fragRef.get();
			if (null != frag) {
				frag.onLoadMessage(msg);
			}
		}
	}
	
}
