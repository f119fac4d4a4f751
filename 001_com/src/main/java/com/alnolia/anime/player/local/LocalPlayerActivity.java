/*
 * Hosts LocalPlayerFragment for downloaded videos. start() builds the launching intent from a
 * download task, needing only its name.
 */
package com.alnolia.anime.player.local;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alnolia.anime.base.BaseActivity;
import com.alnolia.anime.stat.VvEvent;
import com.alnolia.mediaserver.download.TaskInfo;

public class LocalPlayerActivity extends BaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Nothing is restored from savedInstanceState; the fragment is shown on every create.
        showFragment(LocalPlayerFragment.class);

    }


    /**
     * Extras: REFERER marks download-origin playback and TASK_TAG carries the task name for
     * LocalPlayerFragment to look up.
     */
    public static void start(Context context, TaskInfo taskInfo) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("REFERER", VvEvent.Referer.DOWNLOAD.getIndex());
        bundle.putString("TASK_TAG", taskInfo.taskName);
        intent.setClass(context, LocalPlayerActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }
}
