/*
 * Shows search results for the keyword carried in the hosting activity's intent under
 * "SEARCH_KEYWORD". onActivityCreated binds the views and starts a SearchTask on the thread pool.
 * The task loads results through DataProxy off the main thread, then on the main thread hides the
 * loading bar, fills the list with a MovieAdapter, and installs the no-result empty view. Tapping
 * a row opens DetailActivity with the SEARCH referer. The task is cancelled in onDestroy, and
 * ViewHolder formats each movie row using application-level resources because it is a static
 * class.
 */
package com.alnolia.anime.search;

import android.app.ActionBar;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.logging.Logger;
import com.alnolia.anime.R;
import com.alnolia.anime.base.BaseFragment2;
import com.alnolia.anime.app.KankanApplication;
import com.alnolia.anime.data.DataProxy;
import com.alnolia.anime.data.Movie;
import com.alnolia.anime.data.MovieList;
import com.alnolia.anime.detail.DetailActivity;
import com.alnolia.anime.image.ImageLoader;
import com.alnolia.anime.stat.VvEvent;
import com.alnolia.anime.support.AppUtils;
import com.alnolia.anime.support.ToastUtils;

import java.util.Arrays;
import java.util.List;

public class SearchResultFragment extends BaseFragment2 {
    private static final Logger logger = Logger.getLogger(SearchResultFragment.class);
    private SearchTask searchTask;
    private ListView listView;
    private ProgressBar loadingBar;

    /**
     * Declared static, it holds no reference to a fragment instance; it finds the tapped movie
     * through the list's adapter, which must be a MovieAdapter.
     */
    private static final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Movie movie = ((MovieAdapter) parent.getAdapter()).getMovie(position);
            DetailActivity.start(parent.getContext(), movie, VvEvent.Referer.SEARCH);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("搜索结果 ");
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null ) {
            actionBar.setIcon(R.drawable.ac_logo);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass result is discarded; the fragment always returns its own inflated layout.
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views must be bound before the task starts, because onPreExecute shows loadingBar.
        initViews();
        String keyword = getActivity().getIntent().getStringExtra("SEARCH_KEYWORD");
        // With no keyword, no task runs and the list stays without an adapter.
        if (!TextUtils.isEmpty(keyword)) {
            searchTask = new SearchTask();
            searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, keyword);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelSearch();
    }

    private void cancelSearch() {
        if (searchTask != null) {
            // Passing true lets a running load be interrupted. After cancel, AsyncTask does not
            // call onPostExecute.
            searchTask.cancel(true);
            searchTask = null;
        }
    }

    /** show the empty view */
    private void showEmptyView() {
        View emptyView = findView(R.id.empty_view);
        ImageView emptyImage = (ImageView) emptyView.findViewById(R.id.empty_img);
        emptyImage.setImageResource(R.drawable.no_search_result);
        TextView emptyText = (TextView) emptyView.findViewById(R.id.empty_tips);
        emptyText.setText(getString( R.string.no_search_result));
        // ListView shows this view only while its adapter is null or empty, so it stays hidden
        // when results exist.
        listView.setEmptyView(emptyView);
    }

    private void initViews() {
        listView = (ListView) findView(R.id.list);
        listView.setOnItemClickListener(itemClickListener);
        loadingBar = (ProgressBar) findView(R.id.loading);
    }

    /**
     * Backs the result list with a fixed List of movies. Item ids are simply positions.
     */
    private final class MovieAdapter extends BaseAdapter {
        private final List<Movie> movies;
        private final ImageLoader imageLoader;

        @Override
        public Object getItem(int position) {
            return getMovie(position);
        }

        MovieAdapter(List<Movie> movies, ImageLoader imageLoader) {
            this.movies = movies;
            this.imageLoader = imageLoader;
        }

        @Override
        public int getCount() {
            // A null list is treated as empty, so getMovie's null branch is never reached through
            // getView.
            return movies == null ? 0 : movies.size();
        }

        public Movie getMovie(int position) {
            return movies == null ? null : movies.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New rows are inflated once and their child views cached in a ViewHolder in the tag;
            // recycled rows reuse that holder and are only rebound.
            if (convertView == null) {
                Context context = parent.getContext();
                convertView = LayoutInflater.from(context).inflate(R.layout.movie_item, null);
                holder = new ViewHolder();
                holder.poster = (ImageView) convertView.findViewById(R.id.poster);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.updateText = (TextView) convertView.findViewById(R.id.update);
                holder.category = (TextView) convertView.findViewById(R.id.category);
                holder.year = (TextView) convertView.findViewById(R.id.year);
                holder.ratings = (TextView) convertView.findViewById(R.id.score);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Movie movie = getMovie(position);
            holder.bind(movie, imageLoader);
            return convertView;
        }
    }

    /**
     * doInBackground runs on a worker thread, while onPreExecute and onPostExecute run on the main
     * thread where views may be touched.
     */
    private final class SearchTask extends AsyncTask<String, Object, MovieList> {
        @Override
        protected MovieList doInBackground(String... params) {
            return search(params);
        }

        @Override
        protected void onPostExecute(MovieList movieList) {
            showResult(movieList);
        }

        @Override
        protected void onPreExecute() {
            loadingBar.setVisibility(View.VISIBLE);
        }

        protected MovieList search(String... params) {
            // Only the first parameter is used as the keyword.
            return DataProxy.getInstance().loadSearchResult(params[0]);
        }

        protected void showResult(MovieList movieList) {
            logger.debug("on post execute result = {}", movieList);
            // This re-checks cancellation so a result that arrives late does not touch the views.
            if (!isCancelled()) {
                loadingBar.setVisibility(View.GONE);
                if (movieList != null) {
                    // Arrays.asList wraps the items array returned by the load.
                    MovieAdapter adapter = new MovieAdapter(Arrays.asList(movieList.items),
                            getImageLoader());
                    listView.setAdapter(adapter);
                } else {
                    ToastUtils.show(getActivity(),getString(R.string.load_data_fail2),Toast.LENGTH_SHORT);
                }
                // This runs after failure as well, so with no adapter set the no-result view
                // appears beneath the failure toast.
                showEmptyView();
            }
        }
    }

    private static class ViewHolder {
        ImageView poster;
        TextView title;
        TextView updateText;
        TextView category;
        TextView year;
        TextView ratings;

        public void bind(Movie movie, ImageLoader imageLoader) {
            imageLoader.displayImage(movie.poster, poster);
            title.setText(movie.title);
            updateText.setText(buildUpdateText(movie));
            category.setText(String.format(getAppString(R.string.category), AppUtils.orUnknown(
                    AppUtils.join("/", movie.tags))));
            // A publishAt of zero or less is shown as "未知" instead of a year.
            String publishYear = movie.publishAt > 0
                    ? String.valueOf(AppUtils.getYear(movie.publishAt))
                    : "未知";
            year.setText(String.format(getAppString(R.string.year), publishYear));
            ratings.setText(buildScoreText(movie));
        }

        /**
         * Enlarges the integer part of the score. It returns null when the rating is zero, and
         * setText(null) then leaves the score view empty.
         */
        private SpannableStringBuilder buildScoreText(Movie movie) {
            SpannableStringBuilder builder = null;
            String ratingText = String.valueOf(movie.ratings);
            if (!TextUtils.isEmpty(ratingText) && movie.ratings != 0) {
                builder = new SpannableStringBuilder(ratingText);
                int index = ratingText.indexOf(".");
                // 不存在的话, 则 index 为 -1
                if(index==0){
                    // When the dot is the first character, the enlarged span runs up to the last
                    // character instead.
                    index=ratingText.length()-1;
                }
                // Enlarges only the integer part: for "8.5" the span covers [0, 1), just "8".
                builder.setSpan(new AbsoluteSizeSpan(ratings.getContext().getResources()
                                .getDimensionPixelSize(
                                        R.dimen.xinfan_score_integer_size
                                )
                        ), 0, index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            }
            return builder;
        }

        private SpannableStringBuilder buildUpdateText(Movie movie) {
            // 预告片
            SpannableStringBuilder updateInfoBuilder = null;
            // There are three cases: previews get a plain fixed string, serials get a coloured
            // episode count, and finished shows get an uncoloured count.
            if (movie.isPreview()) {
                String info = String.format(getAppString(R.string.update_genre));
                updateInfoBuilder = new SpannableStringBuilder(info);
            }
            // 连载中
            else if (movie.isSerial()) {
                String updateText = String.format(getAppResources().getString(R.string.short_update_info),
                        movie.episodeCount);
                // Colouring starts just after the first full-width colon. If the text is 7
                // characters with the colon at index 2, the span covers [3, 7); with no colon,
                // indexOf gives -1, so the whole text is coloured.
                int serialIndex = updateText.indexOf("：") + 1;
                int endIndex = updateText.length();
                updateInfoBuilder = new SpannableStringBuilder(updateText);
                updateInfoBuilder.setSpan(new ForegroundColorSpan(getAppResources()
                                .getColor(R.color.update_info_color)),
                        serialIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // 已完结
            else {
                String completeText = String.format(getAppResources().getString(R.string.short_ep_complete),
                        movie.episodeCount);
                int completeIndex = completeText.indexOf("：") + 1;
                int endIndex = completeText.length();
                updateInfoBuilder = new SpannableStringBuilder(completeText);
            }
            return updateInfoBuilder;
        }

        /**
         * ViewHolder is static and has no fragment, so strings come from the application instance.
         */
        private static String getAppString(int resId) {
            return KankanApplication.instance.getString(resId);
        }

        private static Resources getAppResources() {
            return KankanApplication.instance.getResources();
        }
    }
}
