/*
 * A playlist over one movie's episodes that were downloaded as tasks. The first item comes from
 * the task passed in, whose extra string is decoded into movie id, episode number, source host,
 * quality, title and counts. Later items come from LocalTaskManager lookups keyed by movie id and
 * episode number. episodeIndex holds the episode number in play, and next or previous sets it from
 * the task found.
 */
package com.alnolia.anime.player.local;

import com.alnolia.anime.database.SimpleTaskInfo;
import com.alnolia.anime.local.LocalTaskManager;
import com.alnolia.anime.player.PlayItem;
import com.alnolia.anime.player.Playlist;
import com.alnolia.anime.source.SourceHosts;
import com.alnolia.anime.stat.VvEvent;
import com.alnolia.mediaserver.download.TaskInfo;

import java.util.Locale;

public class LocalPlaylist implements Playlist {

    private String title;
    private int serialCount;
    /**
     * Like movieId below, stays -1 when its extra field is missing or not a number.
     */
    private int episodeIndex = -1;
    private int episodeCount;
    private int movieId = -1;

    private LocalVideoSource currentItem;

    public LocalPlaylist(TaskInfo taskInfo) {
        parseTaskInfo(taskInfo);
    }

    private LocalPlaylist parseTaskInfo(TaskInfo task) {
        // Expects seven underscore-separated fields; the two counts are read from the end, so a
        // title containing "_" is kept whole.
        String[] extraInfo = task.extra.split("_");
        String sourceHost = "";
        int quality = VvEvent.Quality.UNKNOWN.quality;

        // Parse errors are swallowed: fields read before the failure keep their values, the rest
        // stay at defaults (-1, 0, empty source host, UNKNOWN quality).
        try {
            /**
             * 自定义taskinfo的extra字段格式如下：
             * movieId_episodeIndex_sourceHost_quality_title_serialCount_episodeCount
             * 长度为7
             */
            movieId = Integer.parseInt(extraInfo[0]);
            episodeIndex = Integer.parseInt(extraInfo[1]);
            sourceHost = extraInfo[2];
            quality = Integer.parseInt(extraInfo[3]);
            title = SimpleTaskInfo.titleOf(extraInfo);
            serialCount = Integer.parseInt(extraInfo[extraInfo.length - 2]);
            episodeCount = Integer.parseInt(extraInfo[extraInfo.length - 1]);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Built even when parsing stopped early, from whatever values were read.
        currentItem = new LocalVideoSource(task, movieId, episodeIndex, quality, sourceHost, title);
        return (this);
    }

    public boolean loadEpisode(int episodeIndex) {
        // On a failed lookup the current item and episode number stay unchanged and false is
        // returned.
        TaskInfo taskInfo = LocalTaskManager.getInstance().getEpisodeTask(movieId, episodeIndex);

        boolean loadSuccess = false;
        if (taskInfo != null) {
            currentItem = new LocalVideoSource(taskInfo);
            this.episodeIndex = episodeIndex;
            loadSuccess = true;
        }
        return loadSuccess;
    }

    @Override
    public int getMovieId() {
        return movieId;
    }

    @Override
    public PlayItem getCurrentItem() {
        return currentItem;
    }

    @Override
    public PlayItem next() {
        LocalVideoSource item = null;
        // hasNext already queried the manager, and the lookup is repeated here to get the task.
        // The new episode number is read from that task rather than incremented. Without a next
        // episode, null is returned and state is untouched.
        if (hasNext()) {
            TaskInfo taskInfo = LocalTaskManager.getInstance().getNextEpisode(episodeIndex, movieId);
            episodeIndex = LocalTaskManager.getEpisodeNumber(taskInfo);
            currentItem = new LocalVideoSource(taskInfo);
            item = currentItem;
        }
        return item;
    }

    @Override
    public PlayItem previous() {
        LocalVideoSource item = null;
        if (hasPrevious()) {
            TaskInfo taskInfo = LocalTaskManager.getInstance().getPreviousEpisode(episodeIndex, movieId);
            episodeIndex = LocalTaskManager.getEpisodeNumber(taskInfo);
            currentItem = new LocalVideoSource(taskInfo);
            item = currentItem;
        }
        return item;
    }

    @Override
    public boolean hasPrevious() {
        return (LocalTaskManager.getInstance().getPreviousEpisode(episodeIndex, movieId) != null);
    }

    @Override
    public boolean hasNext() {
        return (LocalTaskManager.getInstance().getNextEpisode(episodeIndex, movieId) != null);
    }

    @Override
    public int getCurrentIndex() {
        // Maps the current item's source host string to its index through SourceHosts.
        return SourceHosts.SourceHost.getSourceHost(currentItem.getSourceHost()).getIndex();
    }

    @Override
    public String getSource() {
        return currentItem.getSourceHost();
    }

    @Override
    public int getEpisodeNumber() {
        return episodeIndex;
    }

    public int getSerialCount() {
        return serialCount;
    }

    private boolean isTotalUnknown() {
            // The counts are trusted only when episodeCount is positive and equals serialCount.
            return (episodeCount <= 0 || serialCount != episodeCount);
    }

    public String getDisplayTitle() {
        String ret = null;
        // Example: serialCount 1, episodeCount 1, episodeIndex 1 gives the bare title. serialCount
        // 12 with episodeCount 10 counts as unknown and gives the title with the episode number.
        if (isTotalUnknown() ||episodeCount > 1 || serialCount > 1 || episodeIndex > 1) {
            ret = String.format(Locale.CHINA, "%1$s 第%2$d集", title, episodeIndex);
        } else {
            ret = title;
        }
        return (ret);
    }

}
