/*
 * A BaseRecord row of the last play position for one episode of a movie, with name, type, an
 * optional source, total and current episode, and position against duration.
 */
package com.alnolia.anime.database;

/**
 * 视频位置表。 每一次视频的播放位置都需要存储起来， 目前存储此播放视频最后位。
 * <p>
 * position 和 duration 用来显示观看进度条，如果 position 等于 duration，认为视频已经看完。
 */
public class PlayRecord extends BaseRecord {

    @Column(type = Column.ColumnType.TEXT, nullable = false)
    public String name;

    @Column(type = Column.ColumnType.INTEGER, name = "movie_id", nullable = false)
    public int movieId;

    @Column(type = Column.ColumnType.INTEGER, nullable = false)
    public int type;

    @Column(type = Column.ColumnType.TEXT)
    public String source;
    
    @Column(type = Column.ColumnType.INTEGER, name = "total_episode", nullable = false)
    public int totalEpisode;
    
    @Column(type = Column.ColumnType.INTEGER, nullable = false)
    public int episode;

    @Column(type = Column.ColumnType.INTEGER, nullable = false)
    public int position;

    @Column(type = Column.ColumnType.INTEGER, nullable = false)
    public int duration;
    
    /**
     * The duration > 0 guard keeps a record with unknown length, where both values are 0, from
     * counting as finished; position 900 of duration 900 counts as finished.
     */
    public boolean isFinished() {
        return duration > 0 && position == duration;
    }

    /**
     * Prints all eight fields in column order.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append("name=").append(name).append(' ').append("movieId=").append(movieId)
                .append(' ').append("type=").append(type).append(' ')
                .append("source=").append(source).append(' ').append("totalEpisode=")
                .append(totalEpisode).append(' ').append("episode=").append(episode).append(' ')
                .append("position=").append(position).append(' ').append("duration=")
                .append(duration).append("]");
        return sb.toString();
    }
}
