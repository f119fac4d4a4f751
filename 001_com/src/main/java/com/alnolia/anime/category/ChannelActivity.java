/*
 * Shows CategoryFragment2 as its content as soon as the activity is created.
 */
package com.alnolia.anime.category;

import android.os.Bundle;

import com.alnolia.anime.base.BaseActivity;

public class ChannelActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showFragment(CategoryFragment2.class);
    }
}
