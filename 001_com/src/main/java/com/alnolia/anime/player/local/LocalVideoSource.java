package com.alnolia.anime.player.local;

import android.net.Uri;

import com.alnolia.anime.player.PlayItem;
import com.alnolia.mediaserver.MediaServerController;
import com.alnolia.mediaserver.download.TaskInfo;

/**
 * One playable local item whose metadata is packed into TaskInfo.extra, separated by underscores.
 */
public class LocalVideoSource implements PlayItem {
    private String quality;
    private Uri uri;
    private int episode;
    private int totalEpisodes;
    private int position;
    private String title;
    private int duration;

    /**
     * The parameters go into fields whose names do not match them, and the uri argument is never
     * used for the play URI.
     */
    public LocalVideoSource(TaskInfo taskInfo, int episode, int totalEpisodes, int quality, String title, String uri) {
        this.uri = MediaServerController.getInstance().getPlayUri(taskInfo);
        this.episode = episode;
        this.totalEpisodes = totalEpisodes;
        this.position = quality;
        this.quality = title;
        this.title = uri;
    }

    public LocalVideoSource(TaskInfo taskInfo) {
        this.uri = MediaServerController.getInstance().getPlayUri(taskInfo);
        // Expected layout is episode_total_quality_position_title_duration; a title that contains
        // "_" would shift the later fields.
        String[] extras = taskInfo.extra.split("_");
        try {
            this.episode = Integer.parseInt(extras[0]);
            this.totalEpisodes = Integer.parseInt(extras[1]);
            this.quality = extras[2];
            this.position = Integer.parseInt(extras[3]);
            this.title = extras[4];
            this.duration = Integer.parseInt(extras[5]);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The source host, e.g. "youku.com": both constructors leave it in the quality field.
     */
    public String getUrl() {
        return quality;
    }

    @Override
    public int getQuality() {
        return getQualityIndex();
    }

    @Override
    public void setQuality(int quality) {
        setQualityIndex(quality);
    }

    /**
     * A downloaded episode has the one quality it was downloaded in.
     */
    @Override
    public int getQualityCount() {
        return 1;
    }

    @Override
    public Uri getUri() {
        return this.uri;
    }

    @Override
    public int getQualityIndex() {
        // The quality index is kept in the position field, which is also filled from the fourth
        // segment of extra.
        return this.position;
    }

    @Override
    public void setQualityIndex(int quality) {
        this.position = quality;
    }

    @Override
    public int getType() {
        return 0;
    }
}
