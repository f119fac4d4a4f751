/*
 * Lets the user pick episodes of one movie and queue them in DownloadManager2. onCreate takes the
 * movie, or only its id and title, from the intent. It chooses a source name from saved
 * DownloadInfo, then from the intent. onActivityCreated builds the views and starts loading. If
 * the movie is not yet known, LoadMovieTask fetches it. Then a PageParseTask parses the first
 * episode page of the chosen source to learn which qualities exist. Picks live in
 * selectedPositions, which the adapter also reads. The download button turns each pick into a
 * DownloadTask using the current source and quality.
 */
package com.alnolia.anime.download;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.logging.Logger;
import com.alnolia.anime.R;
import com.alnolia.anime.base.BaseFragment2;
import com.alnolia.anime.data.DataProxy;
import com.alnolia.anime.data.Episode;
import com.alnolia.anime.data.Movie;
import com.alnolia.anime.data.Source;
import com.alnolia.anime.database.DownloadInfo;
import com.alnolia.anime.database.DownloadInfoDao;
import com.alnolia.anime.parser.IParser;
import com.alnolia.anime.player.PageParseTask;
import com.alnolia.anime.player.QualityUtils;
import com.alnolia.anime.popup.MenuItem2;
import com.alnolia.anime.popup.MenuItemList;
import com.alnolia.anime.popup.PopupMenu;
import com.alnolia.anime.stat.ActionEvent;
import com.alnolia.anime.stat.Reporter;
import com.alnolia.anime.support.NetworkStateManager;
import com.alnolia.anime.support.PlaybackSettings;
import com.alnolia.mediaserver.download.TaskInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DownloadFragment extends BaseFragment2 {

    private static final Logger logger = Logger.getLogger(DownloadFragment.class);
    private Movie movie;
    private DownloadInfoDao downloadInfoDao;
    private LoadMovieTask loadMovieTask;
    private PageParseTask parseTask;
    /**
     * Quality handed to every DownloadTask; set when a parse completes and when the user picks
     * from the quality menu.
     */
    private int quality;
    /**
     * Qualities offered by the last parsed page; null before a parse succeeds and right after a
     * source switch, which makes select-all ignore clicks.
     */
    private int[] qualities;
    private DownloadEpisodeAdapter episodeAdapter;
    private ProgressBar progressBar;
    private RelativeLayout listLayout;
    private RelativeLayout qualityLayout;
    private LinearLayout downloadLayout;
    private LinearLayout failedLayout;
    private GridView episodeGrid;
    private TextView qualityText;
    private TextView categoryText;
    private View actionView;
    private TextView selectAllText;
    /**
     * Maps category menu item ids to Source objects; ids are given from 0 in the order
     * downloadable sources are added.
     */
    private List<Source> sources = new ArrayList<Source>();
    /**
     * Name of the current source; findSource may overwrite it with the first downloadable source.
     */
    private String source;
    private String movieTitle;
    /**
     * Stays -1 when the intent carries neither a Movie nor MOVIE_ID.
     */
    private int movieId;
    private PopupMenu qualityMenu;
    /**
     * Makes sure the custom action bar view is installed only once.
     */
    private boolean actionBarReady = false;
    /**
     * Picked grid positions; the same list object is passed to the adapter, so changes here show
     * on the adapter's next redraw.
     */
    private List<Integer> selectedPositions = new ArrayList<Integer>();
    /**
     * Chooses whether the select-all control reads select all or unselect all, and which branch
     * its click takes.
     */
    private boolean allSelected = false;
    private Resources resources;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = getResources();

        Intent intent = getActivity().getIntent();
        // A full Movie from startByMovie is preferred; otherwise only the id and title from
        // startById are known.
        movie = (Movie) intent.getSerializableExtra("MOVIE");
        if (movie != null) {
            movieTitle = movie.title;
            movieId = movie.id;
        } else {
            movieId = intent.getIntExtra("MOVIE_ID", -1);
            movieTitle = intent.getStringExtra("MOVIE_TITLE");

        }
        setTitle(movieTitle);

        downloadInfoDao = new DownloadInfoDao(getActivity());
        // A source saved for this movie by an earlier download wins over the SOURCE extra.
        DownloadInfo downloadInfo = downloadInfoDao.findByMovieId(movieId);
        if (downloadInfo != null) {
            source = downloadInfo.source;
        } else {
            source = intent.getStringExtra("SOURCE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_download, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views must exist before loading, because the load and parse callbacks update them.
        initViews();
        loadEpisodes();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelled AsyncTasks call onCancelled instead of onPostExecute, so neither task's result
        // reaches views after destroy.
        cancelLoadMovie();
        cancelParse();
    }

    private void initViews() {
        progressBar = (ProgressBar) findView(R.id.pb_progress);
        listLayout = (RelativeLayout) findView(R.id.rlayout_download_list);
        failedLayout = (LinearLayout) findView(R.id.load_failed);
        failedLayout.setOnClickListener(retryClickListener);
        qualityLayout = (RelativeLayout) findView(R.id.rlayout_quality);
        qualityLayout.setOnClickListener(qualityClickListener);
        qualityText = (TextView) findView(R.id.tv_quality);
        downloadLayout = (LinearLayout) findView(R.id.layout_download);
        downloadLayout.setOnClickListener(downloadClickListener);
        episodeGrid = (GridView) findView(R.id.gv_episodes);
        episodeGrid.setOnItemClickListener(episodeItemClickListener);

        FragmentActivity context = getActivity();
        // The source picker and select-all control live in a custom action bar view, built here
        // and attached by showActionBar.
        actionView = context.getLayoutInflater().inflate(R.layout.download_action_source, null);
        selectAllText = (TextView) actionView.findViewById(R.id.tv_selectall);
        selectAllText.setOnClickListener(selectAllClickListener);
        categoryText = (TextView) actionView.findViewById(R.id.tv_category);
        actionView.findViewById(R.id.source_container).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showCategoryMenu(categoryText);
            }
        });

        Episode[] episodes = null;
        // With a known movie the grid is filled now. Otherwise the adapter starts with no episodes
        // (count 0) and LoadMovieTask fills it later.
        if (movie != null) {
            Source source = findSource(this.source);
            episodes = source.episodes;
            categoryText.setCompoundDrawables(null, null, source.getDrawable(resources), null);
            showActionBar();
        } else {
            logger.warn("mMovie is null");
        }
        episodeAdapter = new DownloadEpisodeAdapter(context, movieId, episodes);
        episodeGrid.setAdapter(episodeAdapter);
    }

    /**
     * Case-insensitive name match that must also be downloadable; a matching but not downloadable
     * source, or a null array, gives -1.
     */
    private int indexOfSource(String source) {
        if (movie.sources != null) {
            for (int i = 0, n = movie.sources.length; i < n; i++) {
                if (movie.sources[i].name.equalsIgnoreCase(source)) {
                    if (movie.sources[i].downloadable)
                        return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the named source if it is downloadable, else the first downloadable one, else null.
     */
    private Source findSource(String source) {
        Source found = null;
        int index = indexOfSource(source);
        if (index != -1) {
            found = movie.sources[index];
        } else {
            // The fallback also rewrites this.source, so later saves and task creation use the
            // substitute's name.
            if (movie.sources != null && movie.sources.length > 0) {
                for (Source ss : movie.sources) {
                    if (ss.downloadable) {
                        found = ss;
                        this.source = ss.name;
                        break;
                    }
                }
            }
        }
        return found;
    }

    private void showList() {
        listLayout.setVisibility(View.VISIBLE);
        failedLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    private void showError() {
        listLayout.setVisibility(View.GONE);
        failedLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Called from initViews and again on every parse completion, which covers a movie that only
     * arrived through LoadMovieTask.
     */
    private void showActionBar() {
        if (!actionBarReady) {
            ActionBar actionBar = getActivity().getActionBar();
            actionBar.setCustomView(actionView, new ActionBar.LayoutParams(Gravity.END));
            actionBar.setDisplayShowCustomEnabled(true);
            actionBarReady = true;
        }
    }

    private void showLoading() {
        listLayout.setVisibility(View.GONE);
        failedLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Only hides the spinner; onParseComplete then shows the list or the error layout.
     */
    private void hideLoading() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Only downloadable sources are listed, and their item ids run 0, 1, 2… in that order.
     */
    private void showCategoryMenu(View anchor) {
        PopupMenu popupCategoryMenu = new PopupMenu(getActivity(), anchor);
        MenuItemList items = popupCategoryMenu.getItems();
        int id = 0;
        for (Source source : movie.sources) {
            if (source.downloadable) {
                items.addItem(0, id, 0, getString(source.getResIdOfName()));
                sources.add(source);
                id++;
            }
        }
        popupCategoryMenu.setMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem2 item) {
                Source source = sources.get(item.getItemId());
                // Choosing the current source again (case-insensitive) changes nothing.
                if (!source.name.equalsIgnoreCase(DownloadFragment.this.source)) {
                    selectedPositions.clear();
                    selectAllText.setText(R.string.selectall);
                    allSelected = false;
                    downloadLayout.setVisibility(View.GONE);
                    // The new source's qualities are unknown until its page is parsed, so
                    // select-all stays blocked meanwhile.
                    qualities = null;
                    DownloadFragment.this.source = source.name;
                    Drawable drawable = source.getDrawable(resources);
                    categoryText.setCompoundDrawables(null, null, drawable, null);
                    episodeAdapter.setEpisodes(source.episodes);
                    showLoading();
                    // Qualities are learned from the new source's first episode page.
                    parsePage(source.episodes[0].url);
                }
                return true;
            }
        });
        popupCategoryMenu.show();
    }

    private void showQualityMenu(View anchor) {
        qualityMenu = new PopupMenu(getActivity(), anchor);
        MenuItemList items = qualityMenu.getItems();
        // Sorts the shared array in place, ascending, so menu ids line up with the click handler's
        // lookup.
        Arrays.sort(qualities);
        // Item id i is the index into the sorted array: {3, 1, 2} becomes {1, 2, 3}, and item 1
        // selects quality 2.
        for (int i = 0, n = qualities.length; i < n; i++) {
            items.addItem(0, i, 0, getString(QualityUtils.getQualityNameRes(qualities[i])));
        }
        qualityMenu.setMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem2 item) {
                quality = qualities[item.getItemId()];
                qualityText.setText(QualityUtils.getQualityNameRes(quality));
                return true;
            }
        });
    }

    private void showQualityDropdown() {
        // Does nothing until a parse has succeeded and built the menu; each later success builds a
        // new one.
        if (qualityMenu != null) {
            int yOffset = resources.getDimensionPixelOffset(R.dimen.download_quality_dropdown_offset);
            qualityMenu.showAtOffset(0, yOffset);
        }
    }

    /**
     * Also used by retry: with a movie it re-parses, without one it loads the movie again.
     */
    private void loadEpisodes() {
        if (movie != null) {
            Source source = findSource(this.source);
            parsePage(source.episodes[0].url);
        } else {
            loadMovie();
        }
    }

    private void loadMovie() {
        logger.info("load movies.");
        loadMovieTask = new LoadMovieTask();
        // Runs on the thread pool; movieId may still be -1 here.
        loadMovieTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, movieId);
    }

    private void cancelLoadMovie() {
        if (loadMovieTask != null) {
            loadMovieTask.cancel(true);
            loadMovieTask = null;
        }
    }

    private void parsePage(String url) {
        startParse(url, null);
    }

    private void startParse(String url, DownloadTask task) {
        logger.info("parse page url.");
        // Cancels any running parse so one parse task at most reports to parseListener.
        cancelParse();
        parseTask = new PageParseTask(task);
        parseTask.setParseListener(parseListener);
        parseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    private void cancelParse() {
        if (parseTask != null) {
            parseTask.cancel(true);
            parseTask = null;
        }
    }

    /**
     * Counts every task in DownloadManager2 for this movie, whatever its source.
     */
    private int countDownloadedTasks() {
        int total = 0;
        List<TaskInfo> taskInfoList;
        taskInfoList = DownloadManager2.getInstance().getTasks();
        for (TaskInfo taskInfo : taskInfoList) {
            // Counts by prefix, so movie 1 matches "1_3" but not "11_3".
            if (taskInfo.taskName.startsWith(movieId + "_")) {
                total++;
            }
        }
        return total;
    }

    /**
     * Records this download's choices: the source for this movie, so onCreate prefers it next
     * time, and the quality as the default for the next parse. It then reports a DOWNLOAD event.
     */
    private void saveAndStart() {
        //根据id保存下载信息
        DownloadInfo downloadInfo = downloadInfoDao.findOrCreateByMovieId(movieId);
        downloadInfo.source = source;
        downloadInfoDao.save(downloadInfo);
        logger.debug("save download info. mCurrentSource={}, mCurrentQuality={}", source, quality);

        PlaybackSettings.getInstance(getActivity()).setDownloadQuality(quality);
        Reporter.getInstance().report(new ActionEvent(getActivity(), ActionEvent.ActionType.DOWNLOAD, null));
    }

    /**
     * Hides select-all when every cell already has a task, e.g. 12 episodes and 12 tasks; an empty
     * grid with no tasks also hides it.
     */
    private void updateSelectAllVisibility() {
        if (countDownloadedTasks() == episodeAdapter.getCount()) {
            selectAllText.setVisibility(View.GONE);
        } else {
            selectAllText.setVisibility(View.VISIBLE);
        }
    }

    private final class LoadMovieTask extends AsyncTask<Integer, Void, Movie> {
        @Override
        protected Movie doInBackground(Integer... id) {
            return DataProxy.getInstance().loadMovie(id[0]);
        }

        @Override
        protected void onPostExecute(Movie movie) {
            onMovieLoaded(movie);
        }

        /**
         * A null movie shows the error layout, whose retry calls loadEpisodes and, with movie
         * still null, loads again.
         */
        protected void onMovieLoaded(Movie movie) {
            if (!isCancelled()) {
                if (movie != null) {
                    DownloadFragment.this.movie = movie;
                    Source source = findSource(DownloadFragment.this.source);
                    categoryText.setCompoundDrawables(null, null, source.getDrawable(resources), null);
                    episodeAdapter.setEpisodes(source.episodes);
                    parsePage(source.episodes[0].url);
                } else {
                    showError();
                }
            }
        }
    }

    private PageParseTask.ParseListener parseListener = new PageParseTask.ParseListener() {
        @Override
        public void onParseStart() {

        }

        @Override
        public void onParseComplete(IParser parser, Object param, String errorMsg) {
            // These run on success and failure alike; only the branches below choose between the
            // list and the error layout.
            hideLoading();
            showActionBar();
            updateSelectAllVisibility();
            if (parser != null) {
                int[] qualities = parser.getQualities();
                DownloadFragment.this.qualities = qualities;
                if (DownloadFragment.this.qualities != null) {
                    showList();
                    showQualityMenu(qualityLayout);
                    int quality = PlaybackSettings.getInstance(getActivity()).getDownloadQuality();
                    // Falls back when nothing is saved or the saved value is not offered: saved 2
                    // with offered {1, 3} uses chooseDefaultQuality.
                    if (quality == -1 || !QualityUtils.containsQuality(qualities, quality)) {
                        quality = QualityUtils.chooseDefaultQuality(qualities);
                    }
                    DownloadFragment.this.quality = quality;
                    qualityText.setText(QualityUtils.getQualityNameRes(quality));
                    logger.info("current quality is {}.", quality);
                } else {
                    showError();
                }
            } else {
                showError();
            }
        }

    };

    private View.OnClickListener qualityClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showQualityDropdown();
        }
    };

    private View.OnClickListener retryClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showLoading();
            loadEpisodes();
        }
    };

    private View.OnClickListener downloadClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Task creation runs inside NetworkStateManager.runWithMobileConfirm rather than
            // directly.
            NetworkStateManager.getInstance().runWithMobileConfirm(getActivity(), new Runnable() {

                @Override
                public void run() {
                    logger.info("create download tasks.");
                    List<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();
                    Episode episode;
                    // Sorting queues the tasks in grid order, whatever order the cells were tapped
                    // in.
                    Collections.sort(selectedPositions);
                    int size = selectedPositions.size();
                    for (int i = 0; i < size; i++) {
                        episode = episodeAdapter.getEpisode(selectedPositions.get(i));
                        // Every task gets the current source and quality; this reads movie fields,
                        // so it relies on the movie having been loaded.
                        downloadTasks.add(new DownloadTask(movieId, movieTitle, episode.url, source, episode.index, quality, movie.episodeCount, movie.totalEpisodeCount));
                    }
                    // With no picks nothing is queued and the UI is left as is.
                    if (size > 0) {
                        DownloadManager2.getInstance().addTasks(downloadTasks);
                        selectedPositions.clear();
                        downloadLayout.setVisibility(View.GONE);
                        allSelected = false;
                        selectAllText.setText(R.string.selectall);
                        // Redraw so newly queued episodes show as selected cells instead of picks.
                        episodeAdapter.notifyDataSetChanged();
                        saveAndStart();
                        updateSelectAllVisibility();
                        showToast(R.string.add_download_tasks_tips, Toast.LENGTH_SHORT);
                    }
                }
            });

        }
    };

    private AdapterView.OnItemClickListener episodeItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Episode episode = episodeAdapter.getEpisode(position);
            TaskInfo task;
            String taskName = movieId + "_" + episode.index;
            task = DownloadManager2.getInstance().findTask(taskName);
            // Cells that already have a task cannot be picked or unpicked.
            if (task == null) {
                if (selectedPositions.contains(position)) {
                    // The Integer cast removes by value: with [5, 0], tapping position 0 must drop
                    // the 0, while remove(int) would drop the 5 at index 0.
                    selectedPositions.remove((Integer) position);
                } else {
                    selectedPositions.add(position);
                }
                episodeAdapter.setSelectedPositions(selectedPositions);
            }
            int size = selectedPositions.size();
            if (size > 0) {
                //showDownloadLayout
                downloadLayout.setVisibility(View.VISIBLE);
                // "All selected" means the picks plus the existing tasks cover the grid.
                int count = size + countDownloadedTasks();
                // Example: 10 cells, 4 with tasks and 6 picked gives 10, so the control switches
                // to unselect all.
                if (count == episodeAdapter.getCount()) {
                    allSelected = true;
                    selectAllText.setText(R.string.unselectall);
                } else {
                    allSelected = false;
                    selectAllText.setText(R.string.selectall);
                }
            } else {
                downloadLayout.setVisibility(View.GONE);
                allSelected = false;
                selectAllText.setText(R.string.selectall);
            }
        }

    };

    private View.OnClickListener selectAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ignored until the current source's qualities are known.
            if (qualities == null) {
                return;
            }
            if (!allSelected) {
                TaskInfo task;
                String taskName;
                Episode episode;
                for (int i = 0; i < episodeAdapter.getCount(); i++) {
                    episode = episodeAdapter.getEpisode(i);
                    taskName = movieId + "_" + episode.index;
                    task = DownloadManager2.getInstance().findTask(taskName);
                    // Adds each cell without a task that is not already picked, so existing picks
                    // are not duplicated.
                    if (task == null && !selectedPositions.contains(i)) {
                        selectedPositions.add(i);
                    }
                }
                int size = selectedPositions.size();
                // If every cell already has a task, nothing was added and the state stays
                // unchanged.
                if (size > 0) {
                    allSelected = true;
                    selectAllText.setText(R.string.unselectall);
                    downloadLayout.setVisibility(View.VISIBLE);
                }
            } else {
                // Unselect all clears every pick, including those made by tapping cells.
                selectedPositions.clear();
                allSelected = false;
                selectAllText.setText(R.string.selectall);
                downloadLayout.setVisibility(View.GONE);
            }
            episodeAdapter.setSelectedPositions(selectedPositions);
        }
    };
}
