/*
 * Puts a custom batch-action label into the activity's action bar, and tapping it pauses or starts
 * every listed task as a group. Subclasses fill runningTasks and pausedTasks, then call
 * setActionLabel with the matching state. The click listener reads those lists and switches state
 * between 2 and 1 itself, changing the label at once rather than waiting for the next task
 * refresh. onActivityCreated must run before setActionLabel or any click, because it creates
 * actionText.
 */
package com.alnolia.anime.local;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.alnolia.anime.R;
import com.alnolia.anime.base.BaseFragment2;
import com.alnolia.anime.support.NetworkStateManager;
import com.alnolia.mediaserver.download.TaskInfo;

import java.util.List;

public class BaseLocalFragment extends BaseFragment2 {
    protected int state; // 当前状态，0：无任务、1:暂停、2:下载
    protected TextView actionText;
    protected View actionView;
    protected List<TaskInfo> runningTasks;
    protected List<TaskInfo> pausedTasks;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view is inflated without a parent because the action bar hosts it; the label
        // TextView is then looked up inside it.
        actionView = getActivity().getLayoutInflater().inflate(R.layout.local_download_action_batch, null);
        actionText = (TextView) actionView.findViewById(R.id.tv_category);
        ActionBar actionBar = getActivity().getActionBar();
        // Gravity.END places the custom view at the trailing edge of the action bar.
        actionBar.setCustomView(actionView, new ActionBar.LayoutParams(Gravity.END));
        actionBar.setDisplayShowCustomEnabled(true);
        actionView.findViewById(R.id.source_container).setOnClickListener(clickListener);
    }

    /**
     * The text is set even when the label is hidden. States 1 and 2 both show it, while any other
     * value, including 0, makes it invisible but keeps its space.
     */
    protected void setActionLabel(CharSequence str, int state) {
        actionText.setText(str);
        if (state == 2) {
            // 全部暂停
            actionText.setVisibility(View.VISIBLE);
        } else if (state == 1) {
            // 全部下载
            actionText.setVisibility(View.VISIBLE);
        } else {
            actionText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Used to debounce taps: a tap within 1000 ms of the last accepted one is ignored.
     */
    long lastClickTime;
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (System.currentTimeMillis() - lastClickTime > 1000) {
                lastClickTime = System.currentTimeMillis();
                // In state 0 neither branch runs, so an empty task set needs no guard here.
                if (state == 2) {
                    LocalTaskManager.getInstance().pauseTasks(runningTasks);
                    actionText.setText(R.string.start_all);
                    state = 1;
                } else if (state == 1) {
                    // Only the start path goes through the mobile-network confirmation. The label
                    // and state change as soon as this call returns, without waiting for the
                    // Runnable.
                    NetworkStateManager.getInstance().runWithMobileConfirm(getActivity(), new Runnable() {
                        @Override
                        public void run() {
                            LocalTaskManager.getInstance().startTasks(pausedTasks);
                        }
                    });
                    actionText.setText(R.string.pause_all);
                    state = 2;
                }
            }
        }
    };

}
