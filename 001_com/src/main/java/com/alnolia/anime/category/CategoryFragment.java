/*
 * Shows the category grid and loads its content off the main thread. onRefresh or the empty-view
 * listener calls loadData, which cancels any running LoadTask and starts a new one on the thread
 * pool. The task fetches a Category from DataProxy and then, on the main thread, either fills the
 * adapter and keeps the page link template, or shows a toast and puts the empty view in state 2.
 * Tapping a tile may record a user id on the application, then opens ChannelActivity with the
 * tile's name, its label and the saved link.
 */
package com.alnolia.anime.category;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.alnolia.logging.Logger;
import com.alnolia.anime.R;
import com.alnolia.anime.base.BaseFragment;
import com.alnolia.anime.app.KankanApplication;
import com.alnolia.anime.data.Category;
import com.alnolia.anime.data.DataProxy;
import com.alnolia.anime.data.NameValue;
import com.alnolia.anime.support.AppUtils;
import com.alnolia.anime.support.ToastUtils;

import java.util.Arrays;

/**
 * 记录分类的fragment
 */
public class CategoryFragment extends BaseFragment {
    private static final Logger LOG = Logger.getLogger(CategoryFragment.class);

    private GridView gridView;
    private CategoryAdapter adapter;

    private ProgressBar progressBar;

    /**
     * Holds only the most recent load, since loadData replaces it after cancelling the previous
     * one.
     */
    private AsyncTask<Void, Void, Category> loadTask;

    /**
     * Page link template from the last loaded Category, passed on as the url extra when a tile is
     * tapped; null until a load succeeds.
     */
    private String pageUrl;

    private OnEmptyListener refreshListener = new OnEmptyListener() {
        @Override
        public void onEmpty(boolean force) {
            // Reloads only while the grid has nothing to show, so a filled grid is not fetched
            // again.
            if (adapter != null && adapter.isEmpty()) {
                loadData(force);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_category, container, false);
        initViews(rootView);
        setOnEmptyListener(refreshListener);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void loadData(boolean force) {
        cancelLoad();
        // The force flag only reaches the image loader; the category fetch itself runs the same
        // way either way.
        getImageLoader().setForceReload(force);

        loadTask = new LoadTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void cancelLoad() {
        if (loadTask != null && !loadTask.isCancelled()) {
            // Interrupts the running fetch. A task that is already cancelled keeps its reference
            // and is simply replaced by loadData.
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelLoad();
    }

    private void initViews(View rootView) {
        gridView = (GridView) rootView.findViewById(R.id.grid);
        adapter = new CategoryAdapter(getImageLoader());
        gridView.setAdapter(adapter);
        ((ViewGroup) gridView.getParent()).addView(emptyView);
        gridView.setEmptyView(emptyView);
        gridView.setOnItemClickListener(itemClickListener);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pb_progress);
    }

    @Override
    protected void onRefresh() {
        LOG.debug("onRefresh");
        // While the empty view is visible, it is reset to state 0 instead of showing the progress
        // bar.
        if (emptyView.getVisibility() == View.VISIBLE) {
            emptyView.setState(0);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
        loadData(false);
    }

    private class LoadTask extends AsyncTask<Void, Void, Category> {

        @Override
        protected Category doInBackground(Void... params) {
            return fetchCategory(params);
        }

        @Override
        protected void onPostExecute(Category category) {
            showResult(category);
        }

        protected Category fetchCategory(Void... params) {
            return DataProxy.getInstance().loadCategory();
        }

        protected void showResult(Category category) {
            // Skips all view updates once the task has been cancelled.
            if (!isCancelled()) {
                progressBar.setVisibility(View.GONE);
                if (category != null) {
                    showCategory(category);
                } else {
                    ToastUtils.show(getActivity(), getString(R.string.load_data_fail2), Toast.LENGTH_LONG);
                    emptyView.setState(2);
                }
            }
        }
    }

    private void showCategory(Category category) {
        NameValue[] items = category.items;
        pageUrl = category.pageLinkTemplate;
        // A null or empty item array leaves the adapter unchanged, so the empty view stays up,
        // though pageUrl is still replaced.
        if (items != null && items.length > 0) {
            adapter.setItems(Arrays.asList(items));
        }
    }

    private AdapterView.OnItemClickListener itemClickListener
            = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Adapter adapter = parent.getAdapter();
            NameValue channel =  (NameValue) adapter.getItem(position);
            Context context = parent.getContext();
            // Only the movie and lite channels store their label as the application's user id; any
            // other channel clears it to null.
            if (channel.name.equals("movie") || channel.name.equals("lite")) {
                KankanApplication.instance.setUserId(channel.label);
            } else {
                KankanApplication.instance.setUserId(null);
            }
            Bundle bundle = new Bundle();
            bundle.putString("name", channel.name);
            bundle.putString("label", channel.label);
            bundle.putString("url", pageUrl);
            AppUtils.startActivityWithBundle((FragmentActivity) context, ChannelActivity.class, bundle);
        }
    };

}
