/*
 * Lists the episode download tasks of one title, one row per TaskInfo, binding each row through a
 * ViewHolder cached in the row's tag. The adapter keeps its own copy of the task list; setTasks
 * replaces it and removeTasks trims it, and both redraw the list. An optional play record set
 * through setPlayRecord highlights the episode last watched and shows how far it was played. The
 * two text colors are resolved once in the constructor and shared by all rows.
 */
package com.alnolia.anime.local;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alnolia.anime.R;
import com.alnolia.anime.database.LocalPlayRecord;
import com.alnolia.anime.support.AppUtils;
import com.alnolia.mediaserver.download.TaskInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocalTaskAdapter extends BaseAdapter {

    /**
     * Caches a row's child views along with its Context, so bind can resolve strings and colors
     * without further lookups.
     */
    class ViewHolder {
        TextView nameView;
        TextView infoView;
        TextView playTimeView;
        TextView speedView;
        TextView stateView;
        ImageView statusIcon;
        ProgressBar progressBar;
        Context context;

        public ViewHolder(View anchor) {
            bindViews(anchor);
            context = anchor.getContext();
        }

        private void bindViews(View anchor) {
            nameView = (TextView) anchor.findViewById(R.id.file_name);
            infoView = (TextView) anchor.findViewById(R.id.tv_download_baseinfo);
            playTimeView = (TextView) anchor.findViewById(R.id.tv_download_play_time);
            speedView = (TextView) anchor.findViewById(R.id.tv_download_speed);
            stateView = (TextView) anchor.findViewById(R.id.tv_state);
            statusIcon = (ImageView) anchor.findViewById(R.id.task_status_icon);
            progressBar = (ProgressBar) anchor.findViewById(R.id.download_progress_bar);
        }

        /**
         * Each branch below sets both color and visibility because recycled rows still carry the
         * previous task's settings. A null task leaves the row unchanged.
         */
        public void bind(TaskInfo taskInfo) {
            if (taskInfo != null) {
                int downloadRate = taskInfo.downloadRate;
                long downloadedSize = taskInfo.downloadedSize;
                long fileSize = taskInfo.fileSize;
                long progress = 0;
                if (fileSize > 0) {
                    // The divisor is fileSize / 100 plus 1, which keeps it positive for files
                    // under 100 bytes. For example, 500 of 1000 bytes gives 500 / 11 = 45, and a
                    // 50-byte file divides by 1.
                    progress = downloadedSize / (fileSize / 100 + 1);
                }
                int episode = LocalTaskManager.getEpisodeNumber(taskInfo);
                nameView.setText(context.getResources().getString(R.string.down_epsode, episode));
                // 显示播放状态
                if (playRecord != null) {
                    // Only the row whose episode matches the record's episode gets the highlight
                    // color and the play-progress text.
                    if (episode == playRecord.episode) {
                        nameView.setTextColor(timeColor);
                        playTimeView.setVisibility(View.VISIBLE);
                        playTimeView.setText(describePlayProgress(playRecord));
                    } else {
                        playTimeView.setVisibility(View.INVISIBLE);
                        nameView.setTextColor(filenameColor);
                    }
                } else {
                    nameView.setTextColor(filenameColor);
                    playTimeView.setVisibility(View.INVISIBLE);
                }
                // 根据下载任务状态显示相应界面
                switch (taskInfo.state) {
                    // State 1 is the only case that shows the speed, formatted as a size per
                    // second.
                    case 1:
                        stateView.setText("下载中");
                        stateView.setVisibility(View.VISIBLE);
                        speedView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                        String speed = AppUtils.formatFileSize(downloadRate, 2) + "/s";
                        speedView.setText(speed);
                        statusIcon.setVisibility(View.VISIBLE);
                        statusIcon.setImageResource(R.drawable.local_download_normal);
                        break;
                    case 3:
                        stateView.setText("完成");
                        stateView.setVisibility(View.GONE);
                        speedView.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.GONE);
                        // Finished tasks force progress to 100 whatever the byte counts say.
                        progress = 100;
                        statusIcon.setImageResource(R.drawable.local_play_normal);
                        break;
                    // States 4, 8 and 9 share the failure display.
                    case 4:
                    case 8:
                    case 9:
                        stateView.setText("失败");
                        stateView.setVisibility(View.VISIBLE);
                        speedView.setVisibility(View.INVISIBLE);
                        statusIcon.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                        statusIcon.setImageResource(R.drawable.local_download_field);
                        break;
                    case 6:
                        stateView.setText("解析中");
                        stateView.setVisibility(View.VISIBLE);
                        speedView.setVisibility(View.INVISIBLE);
                        statusIcon.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                        statusIcon.setImageResource(R.drawable.local_parsing_normal);
                        break;
                    case 2:
                        stateView.setText("已暂停");
                        stateView.setVisibility(View.VISIBLE);
                        speedView.setVisibility(View.INVISIBLE);
                        statusIcon.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                        statusIcon.setImageResource(R.drawable.local_pause_normal);
                        break;
                    case 0:
                        stateView.setText("等待中");
                        stateView.setVisibility(View.VISIBLE);
                        speedView.setVisibility(View.INVISIBLE);
                        statusIcon.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                        statusIcon.setImageResource(R.drawable.local_wait_normal);
                        break;
                }
                String totalSize = AppUtils.formatFileSize(taskInfo.fileSize, 2);
                // Finished rows show only the total size. Other rows show downloaded/total with
                // the downloaded part colored.
                if (taskInfo.state == 3) {
                    infoView.setText(totalSize);
                } else {
                    String downloadSize = AppUtils.formatFileSize(taskInfo.downloadedSize, 2);
                    String sizeString = downloadSize + "/" + totalSize;
                    infoView.setText(buildColoredText(sizeString, R.color.local_small_tips_color));
                }
                progressBar.setProgress((int) progress);
            }
        }

        /**
         * Colors the text before the first slash. A slash at index 0, or no slash, leaves the text
         * plain, and an empty string returns null.
         */
        private SpannableStringBuilder buildColoredText(String string, int colorId) {
            SpannableStringBuilder ssb = null;
            if (!TextUtils.isEmpty(string)) {
                ssb = new SpannableStringBuilder(string);
                int index = string.indexOf("/");
                if (index > 0) {
                    ssb.setSpan(new ForegroundColorSpan(context.getResources().getColor(colorId)),
                            0, index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            return ssb;
        }

        /**
         * Finished records get a fixed text. Otherwise the position in milliseconds is floored to
         * whole minutes, so 150000 ms gives 2, and anything under 60000 ms gets the
         * less-than-a-minute text.
         */
        private String describePlayProgress(LocalPlayRecord playRecord) {
            String time;
            if (playRecord.isFinished()) {
                time = String
                        .format(Locale.CHINA, "观看完成");
            } else {
                long millis = playRecord.position;
                long minutes = millis / 1000 / 60;
                if (minutes < 1) {
                    time = String.format(Locale.CHINA, "观看少于1分钟");
                } else {
                    time = String.format(Locale.CHINA, "观看至第%d分钟", minutes);
                }
            }
            return time;
        }
    }

    /**
     * Owned copy of the tasks; callers' lists are only copied from, never stored.
     */
    private final List<TaskInfo> tasks = new ArrayList<TaskInfo>();
    private int filenameColor;
    private int timeColor;
    private LocalPlayRecord playRecord;
    private Context context;

    /**
     * Copies the given tasks, treating null as empty, and resolves the filename and highlight
     * colors once.
     */
    public LocalTaskAdapter(Context context, List<TaskInfo> tasks) {
        if (tasks != null) {
            this.tasks.addAll(tasks);
        }
        this.context = context;
        filenameColor = this.context.getResources().getColor(
                R.color.local_download_filename_color);
        timeColor = this.context.getResources().getColor(R.color.xinfan_premiere_time_color);
    }

    public void setTasks(List<TaskInfo> tasks) {
        this.tasks.clear();
        if (tasks != null) {
            this.tasks.addAll(tasks);
        }
        notifyDataSetChanged();
    }

    public void removeTasks(List<TaskInfo> tasks) {
        // Rows are matched for removal by TaskInfo equality through removeAll.
        this.tasks.removeAll(tasks);
        notifyDataSetChanged();
    }

    public void setPlayRecord(LocalPlayRecord playRecord) {
        // Does not redraw; the record takes effect the next time rows are bound.
        this.playRecord = playRecord;
    }

    @Override
    public int getCount() {
        return tasks.size();
    }

    @Override
    public Object getItem(int position) {
        return getTask(position);
    }

    public TaskInfo getTask(int position) {
        return tasks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id does not stay with its task when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent; the holder stored in the tag lets recycled rows skip the
            // view lookups.
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.local_task_list_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        TaskInfo taskInfo = getTask(position);
        if (taskInfo != null) {
            holder.bind(taskInfo);
        }

        return convertView;
    }
}
