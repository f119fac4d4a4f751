/*
 * Builds a play-failure report: tag play_fail, host index (0 for a null host), subject and video
 * ids, and the video URL.
 */
package com.alnolia.anime.stat;

import android.content.Context;

import com.alnolia.anime.source.SourceHosts.SourceHost;

public class PlayFailEvent extends DisorderEvent {

	public PlayFailEvent(Context context, SourceHost host, int subjectId,
			int videoId, String videourl) {
		super(context);
		addValue("play_fail");
		addInt(host == null ? 0 : host.getIndex());
		addInt(subjectId);
		addInt(videoId);
		addValue(videourl);
	}

}
