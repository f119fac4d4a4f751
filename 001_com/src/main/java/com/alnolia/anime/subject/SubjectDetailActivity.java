/*
 * Hosts SubjectDetailFragment and offers start(), which packs a subject id and title into a bundle
 * and opens this screen through AppUtils.
 */
package com.alnolia.anime.subject;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.alnolia.anime.base.BaseActivity;
import com.alnolia.anime.support.AppUtils;

/**
 * 专题的详细信息
 */
public class SubjectDetailActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showFragment(SubjectDetailFragment.class);
	}

	public static void start(Context context, int subjectId, String subjectTitle) {
		Bundle args = new Bundle();
		args.putInt("SUBJECT_ID", subjectId);
		args.putString("SUBJECT_TITLE", subjectTitle);
		// The context must be a FragmentActivity or the cast throws; the bundle keys match those
		// SubjectDetailFragment reads from its arguments.
		AppUtils.startActivityWithBundle((FragmentActivity) context,
				SubjectDetailActivity.class, args);
	}
}
