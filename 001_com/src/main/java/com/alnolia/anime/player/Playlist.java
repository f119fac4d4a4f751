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
	 * The episode number under the name the media controller reports it with.
	 */
	default int getEpisodeId() {
		return getEpisodeNumber();
	}

	int getCurrentIndex();

	/**
	 * Host of the source being played, e.g. "youku.com".
	 */
	String getSource();
}
