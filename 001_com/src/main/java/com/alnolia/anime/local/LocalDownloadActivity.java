/*
 * Shows LocalDownloadFragment on creation and, when reused for a new intent, replaces the stored
 * intent so later getIntent calls return the newest one.
 */
package com.alnolia.anime.local;

import android.content.Intent;
import android.os.Bundle;

import com.alnolia.anime.base.BaseActivity;

public class LocalDownloadActivity extends BaseActivity {
   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showFragment(LocalDownloadFragment.class);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	setIntent(intent);
    }
}
