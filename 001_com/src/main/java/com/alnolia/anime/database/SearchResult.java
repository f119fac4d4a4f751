/*
 * A BaseRecord row holding content text, a movie_id, and a long value stored in an INTEGER
 * search_keyword_id column.
 */
package com.alnolia.anime.database;

public class SearchResult extends BaseRecord {
    @Column(type = Column.ColumnType.TEXT, nullable = false)
    public String content;

    @Column(type = Column.ColumnType.INTEGER, name = "movie_id", nullable = false)
    public int movieId;

    @Column(type = Column.ColumnType.INTEGER, name = "search_keyword_id", nullable = false)
    public long searchKeywordId;
    
    /**
     * Labels searchKeywordId as keyId in the output.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append("content=").append(content).append(' ')
                .append("movieId=").append(movieId).append(' ')
                .append("keyId=").append(searchKeywordId)
                .append("]");
        return sb.toString();
    }

}
