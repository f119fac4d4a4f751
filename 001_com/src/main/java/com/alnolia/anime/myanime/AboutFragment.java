/*
 * Shows the app version and two entries: one starts an update check, the other opens the feedback
 * form. An AppUpdater is created in onCreate, and its listener keeps the updateInProgress flag
 * current. A click on the check entry reads that flag so only one check runs at a time. The check
 * is cancelled in onDestroy, so it does not outlive the fragment.
 */
package com.alnolia.anime.myanime;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnolia.anime.R;
import com.alnolia.anime.base.BaseFragment;
import com.alnolia.anime.support.AppUtils;
import com.alnolia.anime.update.AppUpdater;
import com.alnolia.anime.update.AppUpdater.UpdateListener;

public class AboutFragment extends BaseFragment implements OnClickListener {
	private AppUpdater updateChecker;
	private boolean updateInProgress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The updater is built once per fragment instance, before any view exists, so it is ready
		// by the time the check entry can be clicked.
		this.updateChecker = new AppUpdater(getActivity());
		this.updateChecker.setListener(new UpdateListener() {

			@Override
			public void onRequest() {
				// Set when a request begins; onClick reads it to ignore repeat taps until onResult
				// clears it.
				updateInProgress = true;
			}

			@Override
			public void onPrepare() {

			}

			@Override
			public void onResult() {
				updateInProgress = false;
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_about, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.setupViews();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling here stops a pending check from reporting to a fragment that is gone.
		this.updateChecker.cancelCheck();
	}

	private void setupViews() {
		this.setTitle(R.string.about_title);
		TextView version = (TextView) findView(R.id.tv_version);
		// The version resource is a format string, and the current version name from AppUtils
		// fills its placeholder.
		String format = this.getResources().getString(R.string.version);
		version.setText(String.format(format,
				AppUtils.getVersionName(getActivity())));
		findView(R.id.tv_check_update).setOnClickListener(this);
		findView(R.id.tv_feedback).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_check_update: {
			// A tap while a check is already running does nothing.
			if (!this.updateInProgress) {
				this.updateChecker.startCheck(false);
			}
		}
			break;
		case R.id.tv_feedback: {
			// The feedback form is pushed as a new fragment with no arguments.
			startFragment(FeedbackFragment.class, null);
		}
			break;
		default:
			break;
		}
	}
}
