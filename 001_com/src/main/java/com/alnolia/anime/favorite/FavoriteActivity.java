package com.alnolia.anime.favorite;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.alnolia.anime.base.BaseActivity;
import com.alnolia.anime.support.AppUtils;

import org.apache.http.message.BasicNameValuePair;

public class FavoriteActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The fragment gets this activity's Intent extras as its arguments; the tag keeps a
		// restored one from being added twice.
		showFragment(FavoriteFragment.class);
	}

	/**
	 * context must be an Activity, or the cast throws.
	 */
	public static void start(Context context) {
		// No parameters, so FavoriteFragment gets an empty Bundle.
		AppUtils.startActivityWithParams((Activity) context, FavoriteActivity.class, new BasicNameValuePair[0]);
	}
}
