/*
 * Picks a site-specific IParser by a substring of the page URL and forwards each call to it,
 * keeping that one delegate and its URL between calls. init must succeed before the getters, parse
 * and getRealUrl return anything; until then the delegate may be null and they give 0 or null.
 * Failures in init, parse, getRealUrl and getRealUrlByVirtualPath surface as ParseException, while
 * the other getters print the stack trace and fall back to 0 or null. getRealUrlByVirtualPath
 * ignores the kept delegate and builds a fresh one from the path itself.
 */
package com.alnolia.anime.parser;

import com.alnolia.anime.parser.impl.IqiyiParser;
import com.alnolia.anime.parser.impl.KankanParser;
import com.alnolia.anime.parser.impl.LetvParser;
import com.alnolia.anime.parser.impl.PptvParser;
import com.alnolia.anime.parser.impl.QqParser;
import com.alnolia.anime.parser.impl.SohuParser;
import com.alnolia.anime.parser.impl.TudouParser;
import com.alnolia.anime.parser.impl.YoukuParser;

public class Parser implements IParser
{
    /**
     * Delegate chosen by the last init; it is replaced only when init sees a different URL.
     */
    private IParser parser = null;

    /**
     * URL the current delegate was created for; init compares against it to decide whether to
     * reuse the delegate.
     */
    private String currUrl = null;

    /**
     * Domains are tested in a fixed order and the first contained substring wins, so a URL holding
     * two of them goes to the earlier one; no match or a null URL gives null. A virtual path such
     * as "/sohu.com/123/456/2/0" contains "sohu.com" and so gets a SohuParser.
     */
    private IParser createParser(String url)
    {
        IParser p = null;

        if (url != null) {
            if (url.indexOf("letv.com") != -1) {
                p = new LetvParser();
            } else if (url.indexOf("tudou.com") != -1) {
                p = new TudouParser();
            } else if (url.indexOf("iqiyi.com") != -1) {
                p = new IqiyiParser();
            } else if (url.indexOf("sohu.com") != -1) {
                p = new SohuParser();
            } else if (url.indexOf("youku.com") != -1) {
                p = new YoukuParser();
            } else if (url.indexOf("qq.com") != -1) {
                p = new QqParser();
            } else if (url.indexOf("alnolia.com") != -1) {
                p = new KankanParser();
            } else if (url.indexOf("pptv.com") != -1) {
                p = new PptvParser();
            }
        }

        return p;
    }

    @Override
    public long getDuration()
    {
        try {
            return parser != null ? parser.getDuration() : 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    @Override
    public int[] getQualities()
    {
        try {
            return parser != null ? parser.getQualities() : null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public String[] getRealUrl(int quality)
    {
        try {
            return parser != null ? parser.getRealUrl(quality) : null;
        } catch (Exception e) {
            // Unlike the getters above, a delegate failure here is rethrown rather than reduced to
            // null.
            throw new ParseException(e);
        }
    }

    @Override
    public String getRealUrlByVirtualPath(String virtualPath)
    {
        String url = null;

        try {
            // A new delegate is made on every call, so this works without init and leaves the kept
            // delegate and currUrl untouched.
            IParser p = createParser(virtualPath);
            if (p != null) {
                url = p.getRealUrlByVirtualPath(virtualPath);
            }
        } catch (Exception e) {
            throw new ParseException(e);
        }

        // An unmatched path and a delegate returning null both end here, so callers never receive
        // null.
        if (url == null) {
            throw new ParseException("Parse virtual path failed");
        }

        return url;
    }

    @Override
    public long getSegmentDuration(int quality, int segment)
    {
        try {
            return parser != null ? parser.getSegmentDuration(quality, segment) : 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    @Override
    public int getSegmentSize(int quality)
    {
        try {
            return parser != null ? parser.getSegmentSize(quality) : 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    @Override
    public String[] getVirtualPath(int quality)
    {
        try {
            return parser != null ? parser.getVirtualPath(quality) : null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public boolean init(String url)
    {
        boolean success = false;

        try {
            // The parser is rebuilt when the URL changes or none is kept; calling init again with
            // the same URL reinitialises the existing instance.
            if (parser == null || currUrl == null || !currUrl.equals(url)) {
                parser = createParser(url);
            }
            if (parser != null) {
                // currUrl is recorded before the delegate's init runs, so even a failed init
                // leaves this URL as the one compared against next time.
                currUrl = url;

                success = parser.init(url);
                // every quality must have valid paths, segments and durations
                if (success) {
                    int[] qualities = parser.getQualities();
                    // A null qualities or virtual-path array, or any delegate exception, lands in
                    // the catch below and becomes a ParseException.
                    for (int i = 0; i < qualities.length; i++) {
                        String[] virtualPaths = parser.getVirtualPath(qualities[i]);
                        for (int j = 0; j < virtualPaths.length; j++) {
                            if (virtualPaths[j] == null || virtualPaths[j].length() == 0) {
                                success = false;
                                break;
                            }
                        }
                        if (!success) {
                            break;
                        }
                        // A count of 0 means the quality has no segments, for example a level that
                        // stats never recorded, and fails the whole init.
                        int segSize = parser.getSegmentSize(qualities[i]);
                        if (segSize == 0) {
                            success = false;
                            break;
                        }
                        for (int j = 0; j < segSize; j++) {
                            // Segments are checked by index 0 to segSize-1; with segSize 3 the
                            // delegate must give non-zero durations for 0, 1 and 2.
                            long duration = parser.getSegmentDuration(qualities[i], j);
                            if (duration == 0) {
                                success = false;
                                break;
                            }
                        }
                        if (!success) {
                            break;
                        }
                    }
                }
            } else {
                success = false;
            }
        } catch (Exception e) {
            throw new ParseException(e);
        }

        // A false result is never returned: a rejected URL or a failed check throws, so the value
        // is always true on return.
        if (!success) {
            throw new ParseException("Parse init failed");
        }

        return success;
    }

    @Override
    public String parse(int quality, int segment)
    {
        try {
            // When no delegate was ever created, null is returned instead of throwing.
            return parser != null ? parser.parse(quality, segment) : null;
        } catch (Exception e) {
            throw new ParseException(e);
        }
    }
}
