/*
 * Resolves a video page on sohu.com into per-quality segment lists and, on request, a playable URL
 * for one segment. init scrapes vid and playlistId from the page HTML, then loadVideoInfo queries
 * vrs_flash.action for each quality's vid and the total duration; for each quality whose vid is
 * not "0" a second query yields segment durations and sizes, kept in segments, and per-quality
 * counts, kept in stats. parse repeats the query for one quality, and fetchSegment makes a further
 * request to the returned allot host for the key that completes the URL. getVirtualPath encodes
 * vid, playlistId, quality and segment into a path so getRealUrlByVirtualPath can rebuild the
 * state on an instance that never ran init.
 */
package com.alnolia.anime.parser.impl;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.alnolia.anime.parser.IParser;
import com.alnolia.anime.parser.impl.data.SohuJson;
import com.alnolia.anime.parser.util.HttpHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SohuParser implements IParser
{
    /**
     * Vids from the last loadVideoInfo; quality levels 1, 2 and 3 use norVid, highVid and
     * superVid.
     */
    private String norVid           = null;
    private String highVid          = null;
    private String superVid         = null;
    private String originalVid      = null;
    /**
     * Set by init from the page or by getRealUrlByVirtualPath from the path, and sent as plid in
     * every query.
     */
    private String playlistId       = null;
    private String pageUrl          = null;
    /**
     * Holds the total duration and a segment count under each quality name; filled by
     * loadVideoInfo.
     */
    private PlaybackStats stats = new PlaybackStats();
    /**
     * Segments of all qualities in one list, told apart by quality name and index; this class only
     * appends to it.
     */
    private List<SegmentInfo> segments = new ArrayList<SegmentInfo>();

    /**
     * Inverse of levelName for the three named levels; any other name, including "ORIGINAL", gives
     * -1.
     */
    private int qualityLevel(String quality)
    {
        int q = -1;
        if ("SUPER".equals(quality)) {
            q = 3;
        } else if ("HIGH".equals(quality)) {
            q = 2;
        } else if ("NORMAL".equals(quality)) {
            q = 1;
        }

        return q;
    }

    /**
     * Takes the query URL built by parse and reads the allot host, prot and the index-th clipsURL,
     * su and ck entries from its JSON to form a second request. An index at or past totalBlocks,
     * an unreadable response, or a reply with fewer than four '|' separated fields gives null.
     */
    private SegmentInfo fetchSegment(String url, int index)
    {
        SegmentInfo segInfo = null;

        String text = HttpHelper.get(url);
        if (text != null) {
            SohuJson jsonInfo = null;
            try {
                jsonInfo = new Gson().fromJson(text, SohuJson.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }

            if (jsonInfo != null && jsonInfo.data != null && index < jsonInfo.data.totalBlocks) {
                SohuJson.Data data = jsonInfo.data;
                // The first 22 characters of the clipsURL entry are dropped before it is sent as
                // file, and a random t is appended.
                String url2 = "http://" + jsonInfo.allot + "/?prot=" + jsonInfo.prot + "&file="
                        + data.clipsURL[index].substring(22, data.clipsURL[index].length())
                        + "&new=" + data.su[index] + "&key=" + data.ck[index] + "&t="
                        + new Random().nextDouble();
                text = HttpHelper.get(url2);
                if (text != null) {
                    String[] array = text.split("\\|");
                    if (array.length > 3) {
                        // The real URL is the first field minus its last character, then the su
                        // entry, with the fourth field as key.
                        String realUrl = array[0].substring(0, array[0].length() - 1)
                                + data.su[index] + "?key=" + array[3] + "&ch=tv&catcode="
                                + jsonInfo.catcode + "&plat=flash_Windows7";

                        String fileType = null;
                        // Captures the text after the last dot before the last '?', so
                        // ".../a.mp4?key=k" gives "mp4"; no match leaves fileType null.
                        Pattern p = Pattern.compile("/.*\\.(.+)\\?");
                        Matcher m = p.matcher(realUrl);
                        if (m.find()) {
                            fileType = m.group(1);
                        }

                        segInfo = new SegmentInfo();
                        segInfo.setUrl(realUrl);
                        // Durations are scaled by 1000 and truncated, so 5.5 becomes 5500.
                        segInfo.setDuration((long) (data.clipsDuration[index] * 1000.0));
                        segInfo.setIndex(index);
                        segInfo.setSize(data.clipsBytes[index]);
                        segInfo.setFileType(fileType);
                    }
                }
            }
        }

        return segInfo;
    }

    /**
     * Maps levels 1 to 3 to the names stored on segments and in stats; any other level gives "",
     * which matches no segment.
     */
    private String levelName(int quality)
    {
        String name = "";
        switch (quality) {
        case 1:
            name = "NORMAL";
            break;
        case 2:
            name = "HIGH";
            break;
        case 3:
            name = "SUPER";
            break;
        }

        return name;
    }

    // uid is the timestamp followed by a random number
    private String makeUid(long timestamp)
    {
        // ec lies in [0, 1) and in about one call of ten is raised by 0.1, so the suffix runs from
        // 1000 up to 11002099; with timestamp 100 and ec 0.5 the uid is "1005001500".
        double ec = new Random().nextDouble();
        if (new Random().nextInt(10) == 0) {
            ec += 0.1;
        }

        return timestamp + "" + ((long) Math.floor(ec * (10000000L + 1000L)) + 1000);
    }

    private String buildParams(String vid, String playlistId, String referer, String bw)
    {
        String params = "";
        params += "vid=" + vid;
        params += "&bw=" + bw;
        params += "&plid=" + playlistId;
        params += "&uid=" + makeUid(System.currentTimeMillis() / 1000);
        params += "&out=0";
        params += "&g=8";
        // String.valueOf turns a null referer into "null" before encoding, which is what an
        // instance used only for getRealUrlByVirtualPath sends.
        params += "&referer=" + URLEncoder.encode(String.valueOf(referer));
        params += "&t=" + new Random().nextDouble();

        return params;
    }

    private boolean loadVideoInfo(String vid, String playlistId)
    {
        // This first query always sends bw "697", whichever vid it is.
        String params = this.buildParams(vid, playlistId, pageUrl, "697");
        String url = "http://hot.vrs.sohu.com/vrs_flash.action?" + params;
        String text = HttpHelper.get(url);
        if (text == null) {
            return false;
        }

        SohuJson jsonInfo = null;
        try {
            jsonInfo = new Gson().fromJson(text, SohuJson.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        if (jsonInfo == null || jsonInfo.data == null) {
            return false;
        }

        // These overwrite vids from any earlier load, whereas the segment list below is appended
        // to.
        norVid = jsonInfo.data.norVid;
        highVid = jsonInfo.data.highVid;
        superVid = jsonInfo.data.superVid;
        originalVid = jsonInfo.data.oriVid;

        // totalDuration is truncated to a whole number here; getDuration later scales it by 1000.
        long duration = (long) jsonInfo.data.totalDuration;
        stats.setDuration(duration);

        List<SegmentInfo> segInfoList = null;
        // Each of the three qualities is fetched only when its vid is not "0", and one whose fetch
        // yields no segments gets no count in stats; originalVid is stored but not fetched here.
        if (!norVid.equals("0")) {
            String qualityName = qualityNameOf(norVid);
            if (qualityName != null) {
                segInfoList = fetchSegments(norVid);
                if (segInfoList != null && segInfoList.size() > 0) {
                    stats.setSegmentCount(qualityName, segInfoList.size());
                    segments.addAll(segInfoList);
                }
            }
        }
        if (!highVid.equals("0")) {
            String qualityName = qualityNameOf(highVid);
            if (qualityName != null) {
                segInfoList = fetchSegments(highVid);
                if (segInfoList != null && segInfoList.size() > 0) {
                    stats.setSegmentCount(qualityName, segInfoList.size());
                    segments.addAll(segInfoList);
                }
            }
        }
        if (!superVid.equals("0")) {
            String qualityName = qualityNameOf(superVid);
            if (qualityName != null) {
                segInfoList = fetchSegments(superVid);
                if (segInfoList != null && segInfoList.size() > 0) {
                    stats.setSegmentCount(qualityName, segInfoList.size());
                    segments.addAll(segInfoList);
                }
            }
        }

        // True as soon as the first query parses, even if no quality yielded segments;
        // Parser.init's segment checks reject that case.
        return true;
    }

    /**
     * An unknown vid gives null; the local list shadows the field and is returned for the caller
     * to add. bw "1760" goes with the super and original vids, "697" otherwise.
     */
    private List<SegmentInfo> fetchSegments(String vid)
    {
        List<SegmentInfo> segments = null;

        String bw = "697";
        if (vid == null) {
            return null;
        }
        if (vid.equals(norVid)) {
            bw = "697";
        } else if (vid.equals(highVid)) {
            bw = "697";
        } else if (vid.equals(superVid)) {
            bw = "1760";
        } else if (vid.equals(originalVid)) {
            bw = "1760";
        } else {
            return null;
        }

        if (vid != null) {
            String params = this.buildParams(vid, playlistId, pageUrl, bw);
            String url = "http://hot.vrs.sohu.com/vrs_flash.action?" + params;
            String text = HttpHelper.get(url);
            if (text == null) {
                return null;
            }

            SohuJson jsonInfo = null;
            try {
                jsonInfo = new Gson().fromJson(text, SohuJson.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }

            // An unparsable response yields an empty list rather than null, which loadVideoInfo
            // treats the same way.
            segments = new ArrayList<SegmentInfo>();
            if (jsonInfo != null && jsonInfo.data != null) {
                SohuJson.Data data = jsonInfo.data;

                for (int i = 0; i < jsonInfo.data.totalBlocks; i++) {
                    // These entries carry duration, size, index and quality name but no URL; URLs
                    // come only from parse.
                    SegmentInfo segInfo = new SegmentInfo();
                    segInfo.setDuration((long) (data.clipsDuration[i] * 1000.0));
                    segInfo.setIndex(i);
                    segInfo.setSize(data.clipsBytes[i]);
                    segInfo.setQuality(qualityNameOf(vid));

                    segments.add(segInfo);
                }
            }
        }

        return segments;
    }

    /**
     * The first equal field wins, so if highVid equals norVid both resolve to "NORMAL"; a vid
     * matching none gives null.
     */
    private String qualityNameOf(String vid)
    {
        String name = null;

        if (vid.equals(norVid)) {
            name = "NORMAL";
        } else if (vid.equals(highVid)) {
            name = "HIGH";
        } else if (vid.equals(superVid)) {
            name = "SUPER";
        } else if (vid.equals(originalVid)) {
            name = "ORIGINAL";
        }

        return name;
    }

    @Override
    public long getDuration()
    {
        // stats holds the truncated total from loadVideoInfo, so a stored 125 is returned as
        // 125000.
        return stats.getDuration() * 1000L;
    }

    @Override
    public int[] getQualities()
    {
        // One level per stream type name in stats, in its order; names outside the three levels
        // come out as -1.
        List<String> qualities = stats.getStreamTypes();
        int[] intQualities = new int[qualities.size()];
        for (int i = 0; i < qualities.size(); i++) {
            intQualities[i] = this.qualityLevel(qualities.get(i));
        }

        return intQualities;
    }

    @Override
    public String[] getRealUrl(int quality)
    {
        return null;
    }

    @Override
    public String getRealUrlByVirtualPath(String virtualPath)
    {
        String realUrl = null;

        // Paths from getVirtualPath start with "/", so the split yields an empty first part:
        // "/sohu.com/123/456/2/0" gives vid 123, playlistId 456, quality 2, segment 0. A
        // non-numeric quality or segment throws NumberFormatException.
        String[] parts = virtualPath.split("/");
        if (parts.length < 6) {
            return null;
        }
        String vid = parts[2];
        playlistId = parts[3];
        int quality = Integer.parseInt(parts[4]);
        int segment = Integer.parseInt(parts[5]);

        // The video info is loaded first so parse has the vids for the requested quality.
        boolean success = this.loadVideoInfo(vid, playlistId);
        if (success) {
            realUrl = parse(quality, segment);
        }

        return realUrl;
    }

    @Override
    public long getSegmentDuration(int quality, int segment)
    {
        long duration = 0;

        // Searches the whole segment list for a matching quality name and index; a miss or a level
        // outside 1 to 3 gives 0, which Parser.init treats as failure.
        if (quality > 0 && quality < 4 && segment >= 0) {
            for (SegmentInfo segInfo : segments) {
                String levelName = segInfo.getQuality();
                if (levelName != null && segInfo.getIndex() == segment
                        && levelName.equals(this.levelName(quality))) {
                    duration = segInfo.getDuration();
                    break;
                }
            }
        }

        return duration;
    }

    @Override
    public int getSegmentSize(int quality)
    {
        // The count comes from stats; a level outside 1 to 3 asks stats for the name "".
        return stats.getSegmentCount(this.levelName(quality));
    }

    @Override
    public String[] getVirtualPath(int quality)
    {
        String[] virtualPaths = null;

        // Only levels 1 to 3 produce paths; otherwise, or when that quality's vid is null, the
        // result is null.
        if (quality > 0 && quality < 4) {
            String vid = null;
            if (quality == 1) {
                vid = norVid;
            } else if (quality == 2) {
                vid = highVid;
            } else if (quality == 3) {
                vid = superVid;
            } else if (quality == 4) {
                vid = originalVid;
            }

            if (vid != null) {
                // With 3 segments at level 2 this yields paths ending /2/0, /2/1 and /2/2, each
                // resolvable later by getRealUrlByVirtualPath.
                int segCount = stats.getSegmentCount(this.levelName(quality));
                virtualPaths = new String[segCount];
                // path format: /sohu.com/<vid>/<playlistId>/<quality>/<segment>
                for (int i = 0; i < segCount; i++) {
                    virtualPaths[i] = "/sohu.com" + "/" + vid + "/" + playlistId + "/"
                            + String.valueOf(quality) + "/" + String.valueOf(i);
                }
            }
        }

        return virtualPaths;
    }

    @Override
    public boolean init(String url)
    {
        // pageUrl is later sent, URL-encoded, as the referer parameter.
        pageUrl = url;
        // A failed page fetch ends init before any field other than pageUrl changes.
        String text = HttpHelper.get(url);
        if (text == null) {
            return false;
        }

        String vid = null;
        // Only the first quoted run of digits after "var vid=" is taken.
        Pattern p = Pattern.compile("var vid=\"(\\d+)\"");
        Matcher m = p.matcher(text);
        if (m.find()) {
            vid = m.group(1);
        }
        
        String listId = null;
        Pattern p2 = Pattern.compile("var playlistId=\"(\\d+)\"");
        Matcher m2 = p2.matcher(text);
        if (m2.find()) {
            listId = m2.group(1);
            playlistId = listId;
        }
        // Both ids are required, since the info query sends them as vid and plid.
        if (vid == null || listId == null) {
            return false;
        }

        return this.loadVideoInfo(vid, listId);
    }

    @Override
    public String parse(int quality, int segment)
    {
        String realUrl = null;

        // Every call makes fresh requests with a new uid and random t; init's segment list is not
        // used to build the URL.
        if (quality > 0 && quality < 4 && segment >= 0) {
            String vid = null;
            String bw = "697";
            if (quality == 1) {
                vid = norVid;
                bw = "697";
            } else if (quality == 2) {
                vid = highVid;
                bw = "697";
            } else if (quality == 3) {
                vid = superVid;
                bw = "1760";
            } else if (quality == 4) {
                vid = originalVid;
                bw = "1760";
            }

            // vid is null if loadVideoInfo never ran or the JSON lacked it, and then null is
            // returned.
            if (vid != null) {
                String params = this.buildParams(vid, playlistId, pageUrl, bw);
                String url = "http://hot.vrs.sohu.com/vrs_flash.action?" + params;
                SegmentInfo segInfo = fetchSegment(url, segment);
                if (segInfo != null) {
                    realUrl = segInfo.getUrl();
                }
            }
        }

        return realUrl;
    }

}
