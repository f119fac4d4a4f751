/*
 * Shows the current new-release channels in a list, loading them with a background AsyncTask and
 * handing the result to XinfanAdapter. Loads start from the base class refresh hook and from the
 * empty-view listener, and each new load cancels the previous one. The server date in a result
 * sets the year field. The tab listener writes that year into the new-release tab title when the
 * tab is tapped while the title still shows the device's year. Each handled result also copies
 * year to AppUtils.currentYear.
 */
package com.alnolia.anime.xinfan;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.logging.Logger;
import com.alnolia.anime.MainActivity;
import com.alnolia.anime.R;
import com.alnolia.anime.base.BaseFragment;
import com.alnolia.anime.data.Channel;
import com.alnolia.anime.data.DataProxy;
import com.alnolia.anime.data.Xinfan;
import com.alnolia.anime.support.AppUtils;
import com.alnolia.anime.support.ToastUtils;
import com.viewpagerindicator.TabPageIndicator;

import java.util.Arrays;
import java.util.List;

public class XinfanFragment extends BaseFragment {

    private static final Logger logger = Logger.getLogger(XinfanFragment.class);

    private ProgressBar progressBar;
    private ListView listView;

    private XinfanAdapter adapter;
    private AsyncTask<Void, Void, Xinfan> loadTask;

    /**
     * Starts as the device's year and is replaced by the year from the server date whenever a load
     * succeeds.
     */
    private int year = AppUtils.getCurrentYear();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.fragment_xinfan, container, false);
        initViews(layout);
        setOnEmptyListener(emptyListener);
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private BaseFragment.OnEmptyListener emptyListener = new BaseFragment.OnEmptyListener() {
        @Override
        public void onEmpty(boolean visible) {
            // A reload happens only when the adapter is empty, so a list that already has rows is
            // kept; visible is passed as the image loader's force-reload flag.
            if (adapter != null && adapter.isEmpty()) {
                loadData(visible);
            }
        }
    };

    private void loadData(boolean forceReload) {
        // Cancelling first leaves only the newest load able to apply its result.
        cancelLoad();
        getImageLoader().setForceReload(forceReload);
        loadTask = new LoadXinfanTask();
        // The thread-pool executor runs this load alongside other AsyncTasks instead of in the
        // default serial queue.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void cancelLoad() {
        if (loadTask != null) {
            // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so a
            // cancelled load never reaches handleResult.
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the tab listener set in initViews so the activity's indicator stops calling into
        // this destroyed fragment.
        cancelLoad();
        ((MainActivity) getActivity()).getTabIndicator().setOnTabSelectedListener(null);
    }

    private void initViews(View layout) {
        listView = (ListView) layout.findViewById(R.id.xinfan_lv);
        ((ViewGroup) listView.getParent()).addView(emptyView);
        listView.setEmptyView(emptyView);
        adapter = new XinfanAdapter(getActivity(), getImageLoader());
        listView.setAdapter(adapter);
        ((MainActivity) getActivity()).getTabIndicator().setOnTabSelectedListener(tabListener);
        progressBar = (ProgressBar) layout.findViewById(R.id.pb_progress);
    }

    private TabPageIndicator.OnTabSelectededListener tabListener = new TabPageIndicator.OnTabSelectededListener() {
        @Override
        public void onClick(View pageTitle, int position) {
            if (pageTitle instanceof TextView) {
                final TextView textView = (TextView) pageTitle;
                final String tabFormat = getResources().getString(R.string.tab_xinfan);
                final CharSequence tabText = textView.getText();
                // The title is rewritten only while it still shows the device's year and the
                // tapped tab is the new-release tab; with device year Y and server year Y-1, the
                // title switches to the Y-1 form.
                if (tabText.equals(String.format(tabFormat, AppUtils.getCurrentYear()))) {
                    if (position == MainActivity.xinfanTabPosition) {
                        textView.setText(String.format(tabFormat, year));
                    }
                }
            }
        }
    };

    @Override
    protected void onRefresh() {
        logger.debug("onRefresh");
        // With the empty view showing, it is switched to state 0 instead of showing the progress
        // bar; otherwise the bar covers the reload.
        if (emptyView.getVisibility() == View.VISIBLE) {
            emptyView.setState(0);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
        loadData(false);
    }

    private void applyData(final Xinfan xinfan) {
        final Channel[] items = xinfan.items;
        // the year shown on the tab is taken from the server date
        final String fixTime = AppUtils.formatTime("yyyy年MM月dd日 HH:mm", xinfan.date);
        try {
            year = Integer.valueOf(fixTime.substring(0, 4));
        } catch (NumberFormatException e){
            e.printStackTrace();
            year = AppUtils.getCurrentYear();
        }
        // A null or empty channel array leaves the current rows in place.
        if (items != null && items.length > 0) {
            final List<Channel> channels = Arrays.asList(items);
            adapter.updateChannels(channels);
        }
    }

    private class LoadXinfanTask extends AsyncTask<Void, Void, Xinfan> {
        @Override
        protected Xinfan doInBackground(Void... params) {
            return fetchXinfan(params);
        }

        @Override
        protected void onPostExecute(Xinfan result) {
            handleResult(result);
        }

        protected Xinfan fetchXinfan(Void... params) {
            return DataProxy.getInstance().loadXinfan();
        }

        protected void handleResult(Xinfan xinfan) {
            // On a completed, uncancelled load the progress bar is hidden; a null result shows a
            // toast and switches the empty view to state 2.
            if (!isCancelled()) {
                progressBar.setVisibility(View.GONE);
                if (xinfan != null) {
                    applyData(xinfan);
                } else {
                    ToastUtils.show(getActivity(), getString(R.string.load_data_fail2), Toast.LENGTH_LONG);
                    emptyView.setState(2);
                }
            }
            // Runs after every handled result, success or failure; on failure year still holds its
            // previous value.
            AppUtils.currentYear = year;
        }
    }
}
