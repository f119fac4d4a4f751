package com.alnolia.anime.parser.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Segment count per stream type (quality name), in the order the types were first set, plus the
 * duration as the parser stores it.
 */
public class PlaybackStats {
	private Map<String, Integer> segmentCounts = new LinkedHashMap<String, Integer>();
	private long duration = 0;

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	/** Setting a type again replaces its count and keeps its place. */
	public void setSegmentCount(String streamType, int count) {
		segmentCounts.put(streamType, count);
	}

	/** Returns 0 for an unknown, null or empty type. */
	public int getSegmentCount(String streamType) {
		Integer count = streamType != null ? segmentCounts.get(streamType) : null;
		return count != null ? count : 0;
	}

	public List<String> getStreamTypes() {
		return new ArrayList<String>(segmentCounts.keySet());
	}
}
