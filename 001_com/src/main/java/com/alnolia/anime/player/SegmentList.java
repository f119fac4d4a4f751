/*
 * Builds the list of segment addresses and durations for one quality from a parser. The parser's
 * real URLs are used when present. Otherwise its virtual paths are rewritten through
 * RedirectServer, and the whole list is dropped if any rewrite fails. A null result means there
 * are no usable segments.
 */
package com.alnolia.anime.player;

import com.alnolia.logging.Logger;
import com.alnolia.anime.parser.IParser;
import com.alnolia.anime.redirect.RedirectServer;

public class SegmentList {
    private static final Logger log = Logger.getLogger(SegmentList.class);
    /**
     * Parallel arrays: durations[i] is the length reported for urls[i].
     */
    public String[] urls;
    public int[] durations;

    public static SegmentList parseSegments(IParser parser, int quality) {
        SegmentList segmentList = null;
        // A segment count of zero or less gives null straight away.
        int segmentSize = parser.getSegmentSize(quality);
        log.debug("segmentSize={}", segmentSize);
        if (segmentSize > 0) {
        	segmentList = new SegmentList();
            int[] durations = new int[segmentSize];
        	// Real URLs, when the parser has them, are used as they are, without redirection.
        	String[] urls = parser.getRealUrl(quality);
        	if(urls == null) {
        		// Expects at least segmentSize virtual paths; each one is replaced in place by its
        		// redirect address.
        		urls = parser.getVirtualPath(quality);
	            int i = 0;
	            for (; i < segmentSize; i++) {
	                // The first address RedirectServer cannot build stops the loop.
	                String redirect = RedirectServer.getInstance().buildUrl(urls[i]);
	                if (redirect != null) {
	                    urls[i] = redirect;
	                    durations[i] = (int) parser.getSegmentDuration(quality, i);
	                } else {
	                    break;
	                }
	            }
	
	            segmentList.urls = urls;
	            segmentList.durations = durations;
	
	            // A stopped loop leaves i short of segmentSize. For example, with 3 segments and
	            // the rewrite of segment 1 failing, i is 1 and the result is null.
	            if (i != segmentSize)
	                segmentList = null;
        	} else if(urls.length>0){
        		// Parser durations are cast to int, one for each of the segmentSize segments.
        		for (int i = 0; i < segmentSize; i++) {
        			durations[i] = (int)parser.getSegmentDuration(quality, i);
				}
        		segmentList.urls = urls;
                segmentList.durations = durations;
        	} else {
        		// An empty real URL array also means no usable segments.
        		segmentList = null;
        	}
        }
        return segmentList;
    }

	@Override
	public String toString() {
		// Lists the addresses separated by spaces, with a trailing space; it is empty when urls is
		// null.
		StringBuilder sb = new StringBuilder();
		if (urls != null)
			for (int i = 0; i < urls.length; i++)
				sb.append(urls[i]).append(' ');

		return sb.toString();
	}
    
}
