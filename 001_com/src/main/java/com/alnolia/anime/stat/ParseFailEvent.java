/*
 * Builds a parse-failure report: tag parse_fail, source host index, subject and video ids, the
 * video URL, and the installed parser version.
 */
package com.alnolia.anime.stat;

import android.content.Context;

import com.alnolia.anime.module.ParserModule;
import com.alnolia.anime.source.SourceHosts.SourceHost;

public class ParseFailEvent extends DisorderEvent {

	/**
	 * Used when only the URL is known: the host is unknown and both ids are -1.
	 */
	public ParseFailEvent(Context context, String videourl) {
		this(context, SourceHost.UNKNOW, -1, -1, videourl);
	}

	public ParseFailEvent(Context context, SourceHost host, int subjectId,
			int videoId, String videourl) {
		super(context);
		addValue("parse_fail");
		addInt(host == null ? 0 : host.getIndex());
		addInt(subjectId);
		addInt(videoId);
		addValue(videourl);
		addValue(ParserModule.getInstalledVersion());
	}

}
