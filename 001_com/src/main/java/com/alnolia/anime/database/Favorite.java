/*
 * A BaseRecord row for a saved title, with required name, movie_id, poster_url, release_date and
 * tags columns.
 */
package com.alnolia.anime.database;

public class Favorite extends BaseRecord {

    public Favorite() {}

    /**
     * releaseDate is stored as the decimal text of the long, so 1400000000 becomes "1400000000".
     */
    public Favorite(String name, int movieId, String posterUrl, long releaseDate, String tags) {
        this.name = name;
        this.movieId = movieId;
        this.posterUrl = posterUrl;
        this.releaseDate = String.valueOf(releaseDate);
        this.tags = tags;
    }

    @Column(type = Column.ColumnType.TEXT, nullable = false)
    public String name;

    @Column(type = Column.ColumnType.INTEGER, name = "movie_id", nullable = false)
    public int movieId;

    @Column(type = Column.ColumnType.TEXT, name = "poster_url", nullable = false)
    public String posterUrl;

    @Column(type = Column.ColumnType.TEXT, name = "release_date", nullable = false)
    public String releaseDate;

    @Column(type = Column.ColumnType.TEXT, name = "tags", nullable = false)
    public String tags;

    /**
     * Prints only name, movieId and posterUrl; releaseDate and tags are left out.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append("name=").append(name).append(' ').append("movieId=").append(movieId)
                .append(' ').append("posterUrl=").append(posterUrl)
                .append("]");
        return sb.toString();
    }

}
