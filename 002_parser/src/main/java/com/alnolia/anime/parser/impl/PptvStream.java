package com.alnolia.anime.parser.impl;

import java.util.List;

public class PptvStream {
	public String host;
	public String vid;
	public String sourceTag;
	public String key;
	public String kParam;
	public String extra;
	public List<PptvSegment> segments;
	
	public String buildUrl(int index) {
		String url = "http://" + host + "/" + index + "/" + vid + "?fpp.ver=1.3.0.4";
		
		if (key != null) {
			url += "&key=" + key;
		}
		if (kParam != null) {
			url += "&k=" + kParam;
		}
		url += "&type=web.fpp";
		
		return url;
	}

	/** The URL of the segment at this position, which carries the segment's own number. */
	public String getUrl(int segment) {
		return buildUrl(segments.get(segment).index);
	}
}
