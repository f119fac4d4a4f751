/*
 * Shows DownDetailFragment through the base activity's showFragment after the standard onCreate
 * setup.
 */
package com.alnolia.anime.local;

import android.os.Bundle;

import com.alnolia.anime.base.BaseActivity;

public class DownDetailActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showFragment(DownDetailFragment.class);
    }
}
