/*
 * A BaseRecord row that keeps an update int and an update_episode int for a movie_id, with int
 * state codes 0 and 1 declared beside them.
 */
package com.alnolia.anime.database;

public class MovieUpdateInfo extends BaseRecord {
    public static final int STATE_NORMAL = 0;
    public static final int STATE_UPDATE = 1;

    @Column(type = Column.ColumnType.INTEGER, name = "movie_id", nullable = false)
    public int movieId;
    
    @Column(type = Column.ColumnType.INTEGER, nullable = false)
    public int update;

    @Column(type = Column.ColumnType.INTEGER, name = "update_episode", nullable = false)
    public int updateEpisode;
    
    /**
     * Prints only update and updateEpisode; movieId is left out.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append("update=").append(update).append(' ')
                .append("updateEpisode=").append(updateEpisode).append("]");
        return sb.toString();
    }
}
