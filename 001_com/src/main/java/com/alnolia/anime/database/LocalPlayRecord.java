/*
 * A BaseRecord row for playback of a local file: name, movie_id, episode, path, and position
 * against duration. total_episode is the only column without nullable = false.
 */
package com.alnolia.anime.database;

public class LocalPlayRecord extends BaseRecord {

    @Column(type = Column.ColumnType.TEXT, nullable = false)
    public String name;

    @Column(type = Column.ColumnType.INTEGER, name = "movie_id", nullable = false)
    public int movieId;
    
    @Column(type = Column.ColumnType.INTEGER, nullable = false)
    public int episode;

    @Column(type = Column.ColumnType.INTEGER, name = "total_episode")
    public int totalEpisode;

    @Column(type = Column.ColumnType.TEXT, nullable = false)
    public String path;

    @Column(type = Column.ColumnType.INTEGER, nullable = false)
    public int position;

    @Column(type = Column.ColumnType.INTEGER, nullable = false)
    public int duration;
    
    /**
     * Needs duration above zero and position exactly equal to it. A record with both at 0 is not
     * finished, and position 1200 of duration 1205 is not finished either.
     */
    public boolean isFinished() {
        return duration > 0 && position == duration;
    }

    /**
     * Prints every field except totalEpisode.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append("name=").append(name).append(' ').append("movieId=").append(movieId)
                .append(' ').append("episode=").append(episode).append(' ')
                .append("path=").append(path).append(' ')
                .append("position=").append(position).append(' ')
                .append("duration=").append(duration)
                .append("]");
        return sb.toString();
    }

}
