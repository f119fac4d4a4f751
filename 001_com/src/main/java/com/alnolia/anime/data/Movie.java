/*
 * Serializable movie record with helpers that classify episode progress and pick a playback Source
 * by name, falling back to the first source when no name matches.
 */
package com.alnolia.anime.data;

import java.io.Serializable;

public class Movie implements Serializable {
    private static final long serialVersionUID = 1L;
    public int id;
    public long publishAt;
    public long updatedAt;
    public String title;
    public String summary;
    public String[] tags;
    public String[] directors;
    public String[] actors;
    public String[] authors;
    public String poster;
    public Source[] sources;
    public int status;
    public String promote;
    public float ratings;
    public String intro;
    public int totalEpisodeCount;
    // 已更新集数
    public int episodeCount;

    private long updateAt;

    /**
     * 电影是否连续剧。在没有拿到集数信息时默认为网络剧。
     */
    public boolean isSerial() {
        // Example: a total of 12 with 12 aired gives false, while a total of 12 with 5 aired, or a
        // total of 0, gives true.
        return totalEpisodeCount <= 0 || episodeCount != totalEpisodeCount;
    }

    public boolean isPreview() {
        return episodeCount == 0;
    }

    /**
     * Returns 0 when no source name matches, even when sources is null or empty.
     */
    public int getSourceIndexWithAuto(String name) {
        int index = getSourceIndex(name);
        return index == -1 ? 0 : index;
    }

    /**
     * Returns the matching source, otherwise the first source, otherwise null when sources is null
     * or empty.
     */
    public Source getSource(String name) {
        Source ret = null;
        int index = getSourceIndex(name);

        if (index != -1) {
            ret = sources[index];
        } else if (sources != null && sources.length > 0) {
            ret = sources[0];
        }

        return ret;

    }

    /**
     * The match ignores case and stops at the first hit; -1 means there was no match or there are
     * no sources.
     */
    private int getSourceIndex(String name) {
        int index = -1;
        if (sources != null) {
            int len = sources.length;
            for (int i = 0; i < len; i++) {
                if (sources[i].name.equalsIgnoreCase(name)) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }
}
