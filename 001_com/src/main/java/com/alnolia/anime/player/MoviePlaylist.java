/*
 * Plays a movie's episodes across several sources. sourceIndex is the source the user selected,
 * and fallbackIndex (-1 for none) names another source used when the selected one lacks the
 * current episode; getCurrentSource and getCurrentIndex report whichever is playing. episodeNumber
 * holds an Episode.index value, not an array position. Every change of source or episode goes
 * through createPlayer, which stops the old EpisodePlayer and builds one sharing the playlist's
 * UriCallback without starting it. Navigation is bounded by the lowest first and highest last
 * episode index over all sources.
 */
package com.alnolia.anime.player;

import android.content.Context;

import com.alnolia.logging.Logger;
import com.alnolia.anime.data.Episode;
import com.alnolia.anime.data.Movie;
import com.alnolia.anime.data.Source;

import java.util.Locale;

public class MoviePlaylist implements Playlist {

	private static final Logger log = Logger.getLogger(MoviePlaylist.class);

	private Movie movie;
	private int sourceIndex;
	private int fallbackIndex;
	private int episodeNumber;

	private Context context;
	private EpisodePlayer currentPlayer;
	private EpisodePlayer.UriCallback uriCallback;

	public MoviePlaylist(Context context, Movie movie, int sourceIndex) {
		this(context, movie, sourceIndex, 0, null);
	}

	public MoviePlaylist(Context context, Movie movie, int sourceIndex, int episodeNumber, EpisodePlayer.UriCallback uriCallback) {
		this.context = context;
		this.movie = movie;
		this.sourceIndex = sourceIndex;
		this.fallbackIndex = -1;

		// An episodeNumber of 0 or less starts at the selected source's first episode, or 0 if it
		// has none.
		this.episodeNumber = episodeNumber > 0 ? episodeNumber : getFirstEpisodeIndex(sourceIndex); //源第一集的集号

		this.uriCallback = uriCallback;
		// Only the selected source is tried here; currentPlayer is null if it lacks the starting
		// episode, and no fallback is searched.
		this.currentPlayer = createPlayer(this.sourceIndex);
	}

	public EpisodePlayer getCurrentPlayer() {
		return currentPlayer;
	}

	@Override
	public PlayItem getCurrentItem() {
		return getCurrentPlayer();
	}

	public void release() {
		if (currentPlayer != null) {
			currentPlayer.stop();
		}
	}

	/**
	 * 选择第几源（即播放源）的视频播放
	 * @param index 源的序号
	 * @return 总是 true
	 */
	public boolean selectSource(int index) {
		// A new player is built when the index is neither the selected nor the fallback source, or
		// when it is the selected source while a fallback plays, which switches back to it.
		// Example: selected 0, fallback 2, select 0: rebuilt from source 0. Selecting the selected
		// source with no fallback changes nothing, and currentPlayer ends null if the new source
		// lacks the episode.
		if ((sourceIndex != index && fallbackIndex != index)
				|| (sourceIndex == index && fallbackIndex != -1)) {
			currentPlayer = createPlayer(index);
			sourceIndex = index;
			fallbackIndex = -1;
		} else if (fallbackIndex == index) {
			// the fallback source already plays this episode; it becomes the selected one
			sourceIndex = index;
			fallbackIndex = -1;
		}

		return true;
	}

	/**
	 *
	 * @return 当前在播放器实际播放的源
	 */
	public Source getCurrentSource() {
		return getSource(fallbackIndex != -1 ? fallbackIndex : sourceIndex);
	}

	public Source getSelectedSource() {
		return getSource(sourceIndex);
	}

	public int getFallbackIndex() {
		return fallbackIndex;
	}

	public boolean selectEpisode(int episodeNumber) {

		this.episodeNumber = episodeNumber;

		// The source actually playing is tried first, so an existing fallback is kept when it has
		// the new episode.
		final int playingIndex = fallbackIndex != -1 ? fallbackIndex : sourceIndex;
		currentPlayer = createPlayer(playingIndex);

		if (currentPlayer != null) {
			return true;
		}

		// Every other source is tried in order; the first that has the episode becomes the
		// fallback, unless it is the selected one. Returns false and leaves currentPlayer null if
		// none has it.
		fallbackIndex = -1;

		Source[] sources = movie.sources;
		if (sources != null) {

			final int length = sources.length;
			for (int i = 0; i < length; i++) {
				if (i == playingIndex) {
					continue;
				}

				currentPlayer = createPlayer(i);
				if (currentPlayer != null) {
					fallbackIndex = i != sourceIndex ? i : -1;
					return true;
				}
			}

		}

		return false;
	}

	@Override
	public int getEpisodeNumber() {
		return episodeNumber;
	}

	public int getEpisodeCount() {
		return movie != null ? movie.episodeCount : 0;
	}

	public int getTotalEpisodeCount() {
		return movie != null ? movie.totalEpisodeCount : 0;
	}

	public String getTitle() {
		return movie != null ? movie.title : "";
	}

	public String getDisplayTitle() {
		if (movie == null) {
			return "";
		}

		// Only a non-serial movie with at most one episode in every count shows the bare title;
		// otherwise the episode number is appended using a Chinese-locale format.
		final boolean isCompleted = !movie.isSerial() &&
				(movie.totalEpisodeCount <= 1) &&
				(episodeNumber <= 1) &&
				(movie.episodeCount <= 1);

		if (isCompleted) {
			return movie.title;
		} else {
			return String.format(Locale.CHINA, "%1$s 第%2$d集", movie.title, episodeNumber);
		}


	}

	@Override
	public int getMovieId() {
		return movie != null ? movie.id : 0;
	}

	@Override
	public PlayItem previous() {
		if (hasPrevious()) {

			// The selected source is tried first and the fallback cleared. Another source is tried
			// only when its first index is at or below the new number, and the first with the
			// episode becomes the fallback; otherwise null is returned.
			episodeNumber--;
			currentPlayer = createPlayer(sourceIndex);

			fallbackIndex = -1;

			if (currentPlayer == null) {
				Source[] sources = movie.sources;
				if (sources != null) {

					final int length = sources.length;
					for (int i=0; i<length; i++) {
						if (i == sourceIndex) {
							continue;
						}

						if (episodeNumber >= getFirstEpisodeIndex(i)) {
							currentPlayer = createPlayer(i);
							if (currentPlayer != null) {
								fallbackIndex = i;
								break;
							}
						}
					}

				}
			}
		}

		return currentPlayer;
	}


	@Override
	public PlayItem next() {
		if (hasNext()) {

			// Example: source 0 holds 1..12 and source 1 holds 5..24. At 12, next moves to 13;
			// source 0 has no 13, but source 1's last index 24 is at least 13 and it has 13, so
			// fallbackIndex becomes 1.
			episodeNumber++;
			currentPlayer = createPlayer(sourceIndex);

			fallbackIndex = -1;

			if (currentPlayer == null) {
				Source[] sources = movie.sources;
				if (sources != null) {

					final int length = sources.length;
					for (int i=0; i<length; i++) {
						if (i == sourceIndex) {
							continue;
						}

						if (episodeNumber <= getLastEpisodeIndex(i)) {
							currentPlayer = createPlayer(i);
							if (currentPlayer != null) {
								fallbackIndex = i;
								break;
							}
						}
					}

				}
			}
		}

		return currentPlayer;
	}

	@Override
	public boolean hasPrevious() {
		// With no source holding episodes the minimum stays Integer.MAX_VALUE, so this is false;
		// hasNext likewise meets Integer.MIN_VALUE.
		return episodeNumber > getMinEpisodeIndex();
	}

	@Override
	public boolean hasNext() {
		return episodeNumber < getMaxEpisodeIndex();
	}


	public Source getSource(int index) {
		// Null for a null movie or sources array and for any out-of-range index, including the -1
		// fallback marker.
		return (movie != null && movie.sources != null &&
				index>=0 && index < movie.sources.length)
				? movie.sources[index]
				: null;
	}

	private Episode[] getEpisodes(int index) {
		Source source = getSource(index);
		return source!=null ? source.episodes : null;
	}

	private int getMinEpisodeIndex() {

		int min = Integer.MAX_VALUE;
		if (movie != null && movie.sources != null) {
			Source[] sources = movie.sources;
			final int length = sources.length;
			for (int i=0; i<length; i++) {
				// Expects each source's episodes array to be non-null and sorted ascending by
				// index, since only its first entry is read; the maximum below reads only the
				// last.
				if (sources[i].episodes.length > 0 &&
						sources[i].episodes[0].index < min) {
					min = sources[i].episodes[0].index;
				}
			}
		}

		return min;
	}

	private int getFirstEpisodeIndex(int index) {
		Episode[] episodes = getEpisodes(index);
		// 0 when the source is missing or empty, which is also what the constructor then uses as
		// the starting episode.
		return (episodes !=null && episodes.length>0) ? episodes[0].index : 0;
	}

	private int getMaxEpisodeIndex() {
		int max = Integer.MIN_VALUE;

		if (movie != null && movie.sources != null) {
			for (Source source : movie.sources) {
				final int length = source.episodes.length;
				if (length > 0 && source.episodes[length-1].index > max) {
					max = source.episodes[length-1].index;
				}
			}
		}
		return max;
	}

	private int getLastEpisodeIndex(int index) {
		Episode[] episodes = getEpisodes(index);
		return (episodes !=null && episodes.length>0) ? episodes[episodes.length-1].index : 0;
	}

	/**
	 * The parameter picks the source; the number searched for is the episodeNumber field.
	 */
	public Episode findEpisode(int sourceIndex) {

		Episode episode = null;

		Episode[] episodes = getEpisodes(sourceIndex);
		if (episodes != null) {
			final int length = episodes.length;
			// Example: a source listing 5..24 asked for 5: position 4 holds index 9, so the linear
			// scan finds it at position 0.
			if (episodeNumber > 0 && episodeNumber <= length &&
					episodeNumber == episodes[episodeNumber-1].index) {
				// fast path: the episode sits at position episodeNumber - 1
				episode = episodes[episodeNumber - 1];
			} else {
				for (int i=0; i<length; i++) {
					if (episodeNumber == episodes[i].index) {
						episode = episodes[i];
						break;
					}
				}
			}
		}

		return episode;
	}


	/**
	 * Returns null rather than throwing when the source lacks the current episode; new players
	 * inherit the current UriCallback. The current player, which the result replaces, is stopped.
	 */
	private EpisodePlayer createPlayer(int sourceIndex) {

		if (currentPlayer != null) {
			currentPlayer.stop();
		}
		EpisodePlayer player = null;

		Episode episode = findEpisode(sourceIndex);
		if (episode != null) {
			player = new EpisodePlayer(context, episode);
			player.setUriCallback(uriCallback);
		}

		return player;
	}

	public void setUriCallback(EpisodePlayer.UriCallback uriCallback) {
		this.uriCallback = uriCallback;
		if (currentPlayer != null) {
			currentPlayer.setUriCallback(uriCallback);
		}
	}

	@Override
	public int getCurrentIndex() {
		return (fallbackIndex == -1) ? sourceIndex : fallbackIndex;
	}

	@Override
	public String getSource() {
		Source source = getCurrentSource();
		return source != null ? source.name : null;
	}

	public Movie getMovie() {
		return movie;
	}
}
