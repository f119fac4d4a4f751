package com.alnolia.anime.player.local;

import android.net.Uri;

import com.alnolia.anime.player.PlayItem;
import com.alnolia.mediaserver.MediaServerController;
import com.alnolia.mediaserver.download.TaskInfo;

/**
 * One playable local item whose metadata is packed into TaskInfo.extra, separated by underscores.
 */
public class LocalVideoSource implements PlayItem {
    private String sourceHost;
    private Uri uri;
    private int movieId;
    private int episodeIndex;
    private int quality;
    private String title;
    private int serialCount;

    /**
     * This constructor leaves serialCount at 0.
     */
    public LocalVideoSource(TaskInfo taskInfo, int movieId, int episodeIndex, int quality, String sourceHost, String title) {
        this.uri = MediaServerController.getInstance().getPlayUri(taskInfo);
        this.movieId = movieId;
        this.episodeIndex = episodeIndex;
        this.quality = quality;
        this.sourceHost = sourceHost;
        this.title = title;
    }

    public LocalVideoSource(TaskInfo taskInfo) {
        this.uri = MediaServerController.getInstance().getPlayUri(taskInfo);
        // Expected layout is movieId_episodeIndex_sourceHost_quality_title_serialCount; a title that
        // contains "_" would shift the later fields.
        String[] extras = taskInfo.extra.split("_");
        // If extra has fewer than six segments or a number segment does not parse, parsing stops
        // there: earlier fields keep their values, later ones stay 0 or null, and the item is
        // still built.
        try {
            this.movieId = Integer.parseInt(extras[0]);
            this.episodeIndex = Integer.parseInt(extras[1]);
            this.sourceHost = extras[2];
            this.quality = Integer.parseInt(extras[3]);
            this.title = extras[4];
            this.serialCount = Integer.parseInt(extras[5]);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The source host, e.g. "youku.com".
     */
    public String getSourceHost() {
        return sourceHost;
    }

    @Override
    public int getQuality() {
        // getQuality and getQualityIndex read the same field, and setQuality and setQualityIndex
        // write it, so either pair can be used.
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
        // The quality index is kept in the quality field, which is also filled from the fourth
        // segment of extra.
        return this.quality;
    }

    @Override
    public void setQualityIndex(int quality) {
        this.quality = quality;
    }

    @Override
    public int getType() {
        return 0;
    }
}
