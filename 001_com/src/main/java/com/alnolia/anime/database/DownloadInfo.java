/*
 * A BaseRecord row that links a movie_id to a required source text; its toString prints both
 * fields for logging.
 */
package com.alnolia.anime.database;

public class DownloadInfo extends BaseRecord {
    @Column(type = Column.ColumnType.INTEGER, name = "movie_id", nullable = false)
    public int movieId;
    
    @Column(type = Column.ColumnType.TEXT, nullable = false)
    public String source;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append("movieId=").append(movieId).append(' ')
            .append("source=").append(source).append("]");
        return sb.toString();
    }

}
