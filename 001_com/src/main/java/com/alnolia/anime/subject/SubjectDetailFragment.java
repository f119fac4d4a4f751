/*
 * Shows one subject as a header with poster and intro above a list of its movies, filled by a
 * background load by subject id. initViews must run before loadSubject because the task's result
 * writes into the adapter, the header and the error view. Only one load task is kept: starting a
 * new load or destroying the fragment cancels the old one. A failed load changes the error view's
 * state, and its refresh listener resets it and loads again. Tapping a movie opens its detail
 * page.
 */
package com.alnolia.anime.subject;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.alnolia.logging.Logger;
import com.alnolia.anime.R;
import com.alnolia.anime.base.BaseFragment2;
import com.alnolia.anime.data.DataProxy;
import com.alnolia.anime.data.Movie;
import com.alnolia.anime.data.SubjectDetail;
import com.alnolia.anime.detail.DetailActivity;
import com.alnolia.anime.stat.VvEvent;
import com.alnolia.anime.support.ToastUtils;
import com.alnolia.anime.widget.ErrorView;

/**
 * 专题详细页
 */
public class SubjectDetailFragment extends BaseFragment2 {

	private static final Logger LOG = Logger.getLogger(SubjectDetailFragment.class);

	private int subjectId;

	private ErrorView errorView;
	private ListView listView;

	private MovieAdapter adapter;
	private SubjectHeaderView header;
	private LoadSubjectTask loadTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing id reads as 0, and a missing or empty title falls back to a fixed caption.
		subjectId = getArguments().getInt("SUBJECT_ID");
		String subjectTitle = getArguments().getString("SUBJECT_TITLE");
		if (subjectTitle == null || subjectTitle.isEmpty()) {
			subjectTitle = "专题详情";
		}
		setTitle(subjectTitle);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_subject, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initViews();
		loadSubject();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		cancelLoad();
	}

	/**
	 * 加载专题数据
	 */
	private void loadSubject() {
		// Cancelling first keeps at most one task alive, so a refresh does not overlap an earlier
		// load.
		cancelLoad();
		loadTask = new LoadSubjectTask();
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * 取消加载任务
	 */
	private void cancelLoad() {
		// Does nothing when no task exists or it is already cancelled; cancel(true) also
		// interrupts the worker thread.
		if (loadTask != null && !loadTask.isCancelled()) {
			loadTask.cancel(true);
		}
	}

	/**
	 * init views
	 */
	private void initViews() {
		errorView = (ErrorView) findView(R.id.error_view);
		errorView.setOnRefreshListener(refreshListener);

		listView = (ListView) findView(R.id.list);

		header = new SubjectHeaderView(getActivity());
		// The header is added before setAdapter and is not selectable, so it takes position 0 but
		// cannot be clicked.
		listView.addHeaderView(header, null, false);

		adapter = new MovieAdapter(getImageLoader());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);

	}

	private final ErrorView.RefreshListener refreshListener = new ErrorView.RefreshListener() {
		@Override
		public void onRefresh() {
			errorView.setState(0);
			loadSubject();
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The parent's adapter wraps MovieAdapter and shifts positions past the header, so
			// position is not used on the movie list directly.
			Movie itemMovie = (Movie) parent.getAdapter().getItem(position);

			if (itemMovie != null) {
				DetailActivity.start(getActivity(), itemMovie,
						VvEvent.Referer.SUBJECT_DETAIL, subjectId);
			} else {
				ToastUtils.show(getActivity(), "加载不到数据了呢", Toast.LENGTH_SHORT);
			}
		}
	};

	/**
	 * 加载专题数据
	 */
	class LoadSubjectTask extends AsyncTask<Void, Void, SubjectDetail> {

		@Override
		protected SubjectDetail doInBackground(Void... params) {
			// Runs off the main thread, and a null result is handled as a failed load.
			return fetchSubject();
		}

		@Override
		protected void onPostExecute(SubjectDetail subjectDetail) {
			showSubject(subjectDetail);
		}

		protected SubjectDetail fetchSubject() {
			return DataProxy.getInstance().loadSubjectDetail(subjectId);
		}

		protected void showSubject(SubjectDetail subjectDetail) {
			super.onPostExecute(subjectDetail);

			// On success movies are appended, the header is bound and the error view is hidden; a
			// null result puts the error view into state 2.
			if (!isCancelled()) {
				if (subjectDetail != null) {
					adapter.addMovies(subjectDetail.items);
					header.setDetail(subjectDetail, getImageLoader());
					errorView.setVisibility(View.GONE);
				} else {
					errorView.setState(2);
				}
			}
		}
	}
}
