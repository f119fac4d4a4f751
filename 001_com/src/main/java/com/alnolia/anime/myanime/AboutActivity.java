/*
 * Hosts the about screen: when created, it hands its whole content to AboutFragment through
 * BaseActivity.showFragment.
 */
package com.alnolia.anime.myanime;

import android.os.Bundle;

import com.alnolia.anime.base.BaseActivity;

public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showFragment(AboutFragment.class);
	}
}
