/*
 * Serializable episode record; getEpisodeIndexTitle builds its display label.
 */
package com.alnolia.anime.data;

import java.io.Serializable;

public class Episode implements Serializable {
    private static final long serialVersionUID = 1L;
    public int index;
    public String title;
    public String url;
    public int genre;

    /**
     * 获取集数标题。genre 为 0 时是正片，否则为预告
     */
    public String getEpisodeIndexTitle() {
        // Example: index 3 gives "3" when genre is 0, and "预告3" for any other genre.
        return genre == 0 ? String.valueOf(index) : "预告" + index;
    }
}
