package com.alnolia.anime.download;

/**
 * An episode the user chose to download, before the media server knows it: DownloadManager2
 * turns it into a task named movieId_episode.
 */
public class DownloadTask {

	/**
	 * The only public field; the rest are read through getters.
	 */
	public final String pageUrl;

	/**
	 * DownloadManager2 names the task from the movie and episode, e.g. movieId 12 and episodeId 3
	 * give "12_3".
	 */
	private final int movieId;
	private final String movieTitle;
	private final String sourceHost;
	private final int episodeId;
	private final int quality;
	private final int episodeCount;
	private final int totalEpisodeCount;

	/**
	 * @param pageUrl the episode page the parser reads
	 * @param sourceHost the source's name, e.g. "youku.com"
	 * @param episodeId the episode's index
	 */
	public DownloadTask(int movieId, String movieTitle, String pageUrl, String sourceHost,
			int episodeId, int quality, int episodeCount, int totalEpisodeCount) {
		this.movieId = movieId;
		this.movieTitle = movieTitle;
		this.pageUrl = pageUrl;
		this.sourceHost = sourceHost;
		this.episodeId = episodeId;
		this.quality = quality;
		this.episodeCount = episodeCount;
		this.totalEpisodeCount = totalEpisodeCount;
	}

	public int getMovieId() {
		return movieId;
	}

	public String getMovieTitle() {
		return movieTitle;
	}

	public String getSourceHost() {
		return sourceHost;
	}

	public int getEpisodeId() {
		return episodeId;
	}

	public int getQuality() {
		return quality;
	}

	public int getEpisodeCount() {
		return episodeCount;
	}

	public int getTotalEpisodeCount() {
		return totalEpisodeCount;
	}
}
