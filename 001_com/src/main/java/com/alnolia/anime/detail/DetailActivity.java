/*
 * Launches the movie detail screen and shows DetailFragment as its content. Each start overload
 * packs the movie id, title and referer index into a Bundle under fixed keys. One path also adds a
 * subject id. DetailFragment reads these keys back, so the key strings here and there must stay in
 * step.
 */
package com.alnolia.anime.detail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.alnolia.anime.base.BaseActivity;
import com.alnolia.anime.data.Movie;
import com.alnolia.anime.database.Favorite;
import com.alnolia.anime.stat.VvEvent;
import com.alnolia.anime.support.AppUtils;

public class DetailActivity extends BaseActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showFragment( DetailFragment.class );
	}
	
	public static void start(Context context, Movie movie, VvEvent.Referer referer) {
		start(context, movie.id, movie.title,referer);
	}

	/**
	 * Routes to startWithSubject, the only path that also stores SUBJECT_ID.
	 */
	public static void start(Context context, Movie movie, VvEvent.Referer referer, int subjectId) {
		startWithSubject(context, movie.id, movie.title, referer, subjectId);
	}
	
	public static void start(Context context, Favorite favorite, VvEvent.Referer referer){
		start(context, favorite.movieId, favorite.name,referer);
	}
	
	/**
	 * The context is cast to FragmentActivity, so passing any other kind of Context throws
	 * ClassCastException. No SUBJECT_ID is put here; Bundle.getInt on the missing key returns 0.
	 */
	public static void start(Context context, int movieId, String title, VvEvent.Referer referer) {
        Bundle bundle = new Bundle();
        bundle.putInt("MOVIE_ID", movieId);
        bundle.putString("MOVIE_TITLE", title);
        bundle.putInt("REFERER", referer.getIndex());
        AppUtils.startActivityWithBundle((FragmentActivity) context,DetailActivity.class, bundle);
    }
	
    /**
     * Unlike the other overloads, this one launches through the fragment with request code 0, so
     * any result goes to that fragment's onActivityResult.
     */
    public static void start(Fragment fragment, int movieId, String movieTitle, VvEvent.Referer referer) {
        Intent intent = new Intent(fragment.getActivity(), DetailActivity.class);

        Bundle bundle = new Bundle();
        bundle.putInt("MOVIE_ID", movieId);
        bundle.putString("MOVIE_TITLE", movieTitle);
        bundle.putInt("REFERER", referer.getIndex());
        intent.putExtras(bundle);

        fragment.startActivityForResult(intent, 0);
    }

    private static void startWithSubject(Context context, int movieId, String title, VvEvent.Referer referer, int subjectId) {
        Bundle bundle = new Bundle();
        bundle.putInt("MOVIE_ID", movieId);
        bundle.putString("MOVIE_TITLE", title);
		bundle.putInt("REFERER", referer.getIndex());
        bundle.putInt("SUBJECT_ID", subjectId);
        AppUtils.startActivityWithBundle((FragmentActivity) context, DetailActivity.class, bundle);
    }
}
