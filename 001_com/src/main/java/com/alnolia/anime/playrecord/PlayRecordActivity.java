/*
 * Shows PlayRecordFragment and offers a static start method that opens this screen.
 */
package com.alnolia.anime.playrecord;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.alnolia.anime.base.BaseActivity;
import com.alnolia.anime.support.AppUtils;

import org.apache.http.message.BasicNameValuePair;

public class PlayRecordActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		showFragment(PlayRecordFragment.class);
	}
	
	/**
	 * The context is cast to Activity, so callers must pass an Activity; no extra parameters are
	 * sent.
	 */
	public static void start(Context context) {
		AppUtils.startActivityWithParams((Activity) context, PlayRecordActivity.class, new BasicNameValuePair[0]);
	}
}
