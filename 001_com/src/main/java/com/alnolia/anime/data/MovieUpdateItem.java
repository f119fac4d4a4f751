/*
 * Episode-progress entry for one movie id, classified by the same rules as Movie.isSerial and
 * Movie.isPreview.
 */
package com.alnolia.anime.data;

public class MovieUpdateItem {
    public int id;
    public int episodeCount;
    public int totalEpisodeCount;

    /**
     * 电影是否连续剧。在没有拿到集数信息时默认为网络剧。
     */
    public boolean isSerial() {
        return totalEpisodeCount <= 0 || episodeCount != totalEpisodeCount;
    }

    public boolean isPreview() {
        return episodeCount == 0;
    }
}
