/*
 * Loads featured data off the main thread and shows it in a list, choosing a list adapter by the
 * data's template. Loading starts either from the empty-view listener registered in onCreate or
 * from onRefresh. Both paths go through loadData, which cancels any running task before it starts
 * a new one on the thread pool. The result comes back on the main thread: the progress bar is
 * hidden, then a null result gets a toast and an empty-view state change, and any other result
 * gets an adapter. onDestroy cancels the pending task, so no result arrives after the fragment is
 * gone.
 */
package com.alnolia.anime.featured;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.alnolia.logging.Logger;
import com.alnolia.anime.R;
import com.alnolia.anime.TipsActivity;
import com.alnolia.anime.base.BaseFragment;
import com.alnolia.anime.data.DataProxy;
import com.alnolia.anime.data.Featured;
import com.alnolia.anime.support.AppUtils;
import com.alnolia.anime.support.ToastUtils;

public class FeaturedFragment extends BaseFragment {
	private static final Logger logger = Logger.getLogger(FeaturedFragment.class);
	// views
	private ListView listView;
	private ProgressBar progressBar;
	// data
	private BaseAdapter adapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The && short-circuits, so addUnique runs only after checkVersionChanged returns true,
		// and the tips screen starts only when both return true.
		if (AppUtils.checkVersionChanged(activity)
				&& AppUtils.addUnique("tips"))
			activity.startActivity(new Intent(getActivity(), TipsActivity.class));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setOnEmptyListener(refreshListener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_featured, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
	}

	// async tasks
	private AsyncTask<Void, Void, Featured> loadTask;

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelLoad();
	}

	private void cancelLoad() {
		if (loadTask != null) {
			// cancel(true) may interrupt the running fetch; clearing the field means a later
			// cancelLoad has nothing left to cancel.
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	private class FeaturedLoadTask extends
			AsyncTask<Void, Void, Featured> {

		@Override
		protected void onPostExecute(Featured featured) {
			onFeaturedLoaded(featured);
		}

		@Override
		protected Featured doInBackground(Void... params) {
			return fetchFeatured(params);
		}

		protected Featured fetchFeatured(Void... params) {
			return DataProxy.getInstance().loadFeatured();
		}

		protected void onFeaturedLoaded(Featured featured) {
			if (!isCancelled()) {
				progressBar.setVisibility(View.GONE);
				if (featured == null) {
					ToastUtils.show(getActivity(),
							getString(R.string.load_data_fail2),
							Toast.LENGTH_LONG);
					emptyView.setState(2);
				} else {
					showFeatured(featured);
				}
			}
		}
	}

	private void loadData(boolean force) {
		cancelLoad();
		// The force flag goes to the shared image loader before the fetch starts, so the images
		// bound from this load use it; onRefresh always passes false.
		getImageLoader().setForceReload(force);
		loadTask = new FeaturedLoadTask();
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void initViews() {
		listView = (ListView) findView(R.id.list);
		((ViewGroup) listView.getParent()).addView(emptyView);
		listView.setEmptyView(emptyView);
		progressBar = (ProgressBar) findView(R.id.pb_progress);
	}

	@Override
	protected void onRefresh() {
		logger.debug("onRefresh");
		if (emptyView.getVisibility() == View.VISIBLE) {
			emptyView.setState(0);
		} else {
			progressBar.setVisibility(View.VISIBLE);
		}
		loadData(false);
	}

	private OnEmptyListener refreshListener = new OnEmptyListener() {
		@Override
		public void onEmpty(boolean fromUser) {
			// Loads only when no adapter is set or the current one reports empty; a GridAdapter
			// never reports empty, because its count is fixed at 3.
			if (adapter == null || adapter != null && adapter.isEmpty())
				loadData(fromUser);
		}
	};

	private void showFeatured(Featured featured) {
		final int template = featured.template;
		// Any other template leaves adapter at its previous value, possibly null, and that value
		// is set on the list again.
		if (template == Featured.TEMPLATE_A) {
			adapter = new MixAdapter(featured, getImageLoader());
		} else if (template == Featured.TEMPLATE_B) {
			adapter = new GridAdapter(featured, getImageLoader());
		}
		listView.setAdapter(adapter);
	}
}
