/*
 * A BaseRecord row pairing required record text with a movie_id; toString labels the id movie_id.
 */
package com.alnolia.anime.database;

public class SearchRecord extends BaseRecord {
    @Column(type = Column.ColumnType.TEXT, nullable = false)
    public String record;
    
    @Column(type = Column.ColumnType.INTEGER, name = "movie_id", nullable = false)
    public int movieId;
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append("record=").append(record).append(' ').append("movie_id=").append(movieId).append("]");
        return sb.toString();
    }

}
