/*
 * Shows WebPlayFragment as this activity's screen; the fragment casts its host to this class to
 * register as its listener.
 */
package com.alnolia.anime.player.web;

import android.os.Bundle;

import com.alnolia.anime.base.BaseActivity;

public class WebPlayActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showFragment(WebPlayFragment.class);
    }
}
