package com.alnolia.anime.parser.impl;

/**
 * One segment of one quality: its index, quality name, URL, duration in milliseconds, size in
 * bytes and file type.
 */
public class SegmentInfo {
	private int index;
	private String quality;
	private String url;
	private long duration;
	private long size;
	private String fileType;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getQuality() {
		return quality;
	}

	public void setQuality(String quality) {
		this.quality = quality;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
}
