package com.alnolia.anime.parser;

/**
 * Resolves a video page URL into qualities and segments. Qualities are 1 to 3 (1 smooth, 2 base,
 * 3 high). A null getRealUrl means the segments play through getVirtualPath and
 * getRealUrlByVirtualPath.
 */
public interface IParser
{
    /**
     * The iqiyi parser returns the sum of its segments' durations, in milliseconds.
     */
    long getDuration();

    int[] getQualities();

    String[] getRealUrl(int quality);

    String getRealUrlByVirtualPath(String virtualPath);

    long getSegmentDuration(int quality, int segment);

    /**
     * Number of segments at a quality, 0 when it has none.
     */
    int getSegmentSize(int quality);

    String[] getVirtualPath(int quality);

    boolean init(String url);

    /**
     * Segments are numbered from 0.
     */
    String parse(int quality, int segment);
}
