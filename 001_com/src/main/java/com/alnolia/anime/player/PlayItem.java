package com.alnolia.anime.player;

import android.net.Uri;

/**
 * One playable entry of a Playlist: an online episode (EpisodePlayer) or a downloaded one
 * (LocalVideoSource). Quality values are 1 smooth, 2 base, 3 high.
 */
public interface PlayItem {

	Uri getUri();

	int getQuality();

	/**
	 * Takes one of the quality values 1 to 3 above, not an index.
	 */
	void setQuality(int quality);

	int getQualityCount();

	int getQualityIndex();

	void setQualityIndex(int quality);

	int getType();
}
