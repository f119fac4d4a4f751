package com.alnolia.anime.database;

import android.text.TextUtils;

import com.alnolia.mediaserver.download.TaskInfo;

import java.util.Arrays;

/**
 * Persists the download task fields by packing them into TaskInfo.extra joined with '_'. The url
 * travels separately in remark.
 */
public class SimpleTaskInfo extends BaseRecord {
    @Column(type = Column.ColumnType.INTEGER, name = "movie_id", nullable = false)
    public int movieId;

    @Column(type = Column.ColumnType.INTEGER, nullable = false)
    public int episode;

    @Column(type = Column.ColumnType.TEXT)
    public String source;

    @Column(type = Column.ColumnType.INTEGER)
    public int quality;

    @Column(type = Column.ColumnType.TEXT)
    public String url;

    @Column(type = Column.ColumnType.TEXT)
    public String title;

    @Column(type = Column.ColumnType.INTEGER)
    public int episodeCount;

    @Column(type = Column.ColumnType.INTEGER)
    public int totalEpisodeCount;

    public SimpleTaskInfo() {
    }

    /**
     * Expects extra in the order
     * movieId_episode_source_quality_title_episodeCount_totalEpisodeCount. The two counts are
     * read from the end, so a title containing '_' is kept whole; too few parts throw.
     */
    public SimpleTaskInfo(TaskInfo taskinfo) {
        String extra = taskinfo.extra;
        String[] infos = extra.split("_");
        movieId = Integer.parseInt(infos[0]);
        episode = Integer.parseInt(infos[1]);
        source = infos[2];
        quality = Integer.parseInt(infos[3]);
        url = taskinfo.remark;
        title = titleOf(infos);
        episodeCount = Integer.parseInt(infos[infos.length - 2]);
        totalEpisodeCount = Integer.parseInt(infos[infos.length - 1]);
    }

    /**
     * The title in an extra split at '_': the fields from index 4 up to the two counts at the end,
     * joined again, so a title containing '_' is kept whole.
     */
    public static String titleOf(String[] infos) {
        return TextUtils.join("_", Arrays.copyOfRange(infos, 4, infos.length - 2));
    }

    /**
     * Must write fields in the same order the constructor reads them, e.g. 12_3_src_1_Title_3_24.
     * The task name is movieId_episode, such as "12_3".
     */
    public TaskInfo toTaskInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append(movieId).append('_').append(episode).append('_').append(source).append('_')
                .append(quality).append('_').append(title).append("_").append(episodeCount)
                .append("_").append(totalEpisodeCount);
        String extra = sb.toString();
        sb = new StringBuilder();
        sb.append(movieId).append('_').append(episode);
        String name = sb.toString();
        TaskInfo newTaskInfo = new TaskInfo(TaskInfo.UNSET_ID, 2, name, 0L, 0L, 0, -1, extra, "");
        newTaskInfo.remark = url;
        return newTaskInfo;
    }
}
