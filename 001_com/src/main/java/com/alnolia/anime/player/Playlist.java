package com.alnolia.anime.player;

/**
 * The episodes of one movie as the player steps through them: MoviePlaylist online,
 * LocalPlaylist over downloaded tasks.
 */
public interface Playlist {

	PlayItem getCurrentItem();

	PlayItem next();

	PlayItem previous();

	boolean hasNext();

	boolean hasPrevious();

	int getMovieId();

	int getEpisodeNumber();

	/**
	 * The players pass this index to SourceHosts.SourceHost.getSourceHost when they report stats.
	 */
	int getCurrentIndex();

	/**
	 * Host of the source being played, e.g. "youku.com".
	 */
	String getSource();
}
