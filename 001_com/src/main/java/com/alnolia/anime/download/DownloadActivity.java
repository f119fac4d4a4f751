/*
 * Hosts DownloadFragment and offers two launchers whose extras that fragment reads in onCreate:
 * either a whole Movie with a source name, or just a movie id and title.
 */
package com.alnolia.anime.download;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.alnolia.anime.base.BaseActivity;
import com.alnolia.anime.data.Movie;
import com.alnolia.anime.support.AppUtils;

public class DownloadActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showFragment(DownloadFragment.class);
	}

	/**
	 * The context is cast to FragmentActivity, so callers must pass an activity of that type.
	 */
	public static void startByMovie(Context context, Movie movie, String source) {
		Bundle extras = new Bundle();
		extras.putSerializable("MOVIE", movie);
		extras.putString("SOURCE", source);
		AppUtils.startActivityWithBundle((FragmentActivity) context,
				DownloadActivity.class, extras);
	}

	/**
	 * Used when no Movie object is at hand; the fragment then loads the movie by this id.
	 */
	public static void startById(Context context, int movieId, String title) {
		Bundle extras = new Bundle();
		extras.putInt("MOVIE_ID", movieId);
		extras.putString("MOVIE_TITLE", title);
		AppUtils.startActivityWithBundle((FragmentActivity) context,
				DownloadActivity.class, extras);
	}
}
