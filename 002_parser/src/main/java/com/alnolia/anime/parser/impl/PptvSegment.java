package com.alnolia.anime.parser.impl;

/**
 * One segment of a PPTV stream, from an "sgm" tag: its number, header length, duration in
 * seconds, file size and offset.
 */
public class PptvSegment {
	public int index;
	public long headerLength;
	public double duration;
	public long fileSize;
	public long offset;
}
