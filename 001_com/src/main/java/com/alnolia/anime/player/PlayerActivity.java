package com.alnolia.anime.player;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.alnolia.anime.base.BaseActivity;
import com.alnolia.anime.stat.VvEvent;

/**
 * Hosts PlayFragment. The Intent's REFERER and SUBJECT_ID become the fragment's arguments; the
 * playlist comes from PlayerManager.
 */
public class PlayerActivity extends BaseActivity {
    /**
     * The request code the calling fragment receives in onActivityResult when playback ends.
     */
    private static final int REQUEST_PLAY = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreate (decoder change) the restored fragment is kept.
        showFragment(PlayFragment.class);
    }

    public static void start(Fragment fragment, VvEvent.Referer referer) {
        // The referer travels as its int index, since the Intent extra is an int.
        start(fragment, referer.getIndex());
    }

    /**
     * Started for a result, so the calling fragment hears in onActivityResult when playback ends.
     */
    public static void start(Fragment fragment, int referer) {
        Intent intent = new Intent(fragment.getActivity(), PlayerActivity.class);
        intent.putExtra("REFERER", referer);
        // Started through the fragment, so the result reaches that fragment rather than its
        // activity.
        fragment.startActivityForResult(intent, REQUEST_PLAY);
    }
}
