/*
 * Screen titled with the settings string that hosts SettingsFragment through
 * BaseActivity.showFragment.
 */
package com.alnolia.anime.settings;

import android.os.Bundle;

import com.alnolia.anime.R;
import com.alnolia.anime.base.BaseActivity;

/**
 * 设置Activity
 */
public class SettingsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.settings);
		showFragment(SettingsFragment.class);
	}
}
