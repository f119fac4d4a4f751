package com.alnolia.anime.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

/** QQ: getinfo for the formats and per format the clips, then a getkey POST per clip URL. */
@RunWith(RobolectricTestRunner.class)
public class QqParserTest {

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Test
    public void resolvesPageToSegmentUrls() {
        Parser parser = new Parser();
        assertTrue(parser.init("http://v.qq.com/cover/c/cover104.html?vid=v104"));

        // fhd has no quality and is left out
        assertArrayEquals(new int[] { 1, 2, 3 }, parser.getQualities());
        // The total is in milliseconds, like the segment durations.
        assertEquals(600500, parser.getDuration());
        assertEquals(2, parser.getSegmentSize(2));
        assertEquals(3, parser.getSegmentSize(3));
        assertEquals(200500, parser.getSegmentDuration(3, 0));
        assertNull(parser.getRealUrl(3));
        // Path form /qq.com/<vid>/<quality>/<segment>, the vid taken from the URL's query.
        assertArrayEquals(new String[] { "/qq.com/v104/1/0", "/qq.com/v104/1/1" }, parser.getVirtualPath(1));
        String url = parser.parse(1, 1);
        // The vkey comes from a getkey reply, so only the fixed parts are checked; segment index 1
        // maps to clip file 2.mp4, as index 2 maps to 3.mp4 below.
        assertTrue(url, url.startsWith("http://cdn.video.example/media/qq/104/1/2.mp4?sdtfrom=v1001&type=mp4&vkey="));
        assertTrue(url, url.contains("&level=2&platform=1&sp=0&ocid="));
        url = parser.getRealUrlByVirtualPath("/qq.com/v104/3/2");
        assertTrue(url, url.startsWith("http://cdn.video.example/media/qq/104/3/3.mp4?sdtfrom=v1001&type=mp4&vkey="));
    }

    @Test
    public void readsVidFromPageWhenUrlHasNone() {
        Parser parser = new Parser();
        // No vid in the query: it must be read from the cover page, here giving v105.
        assertTrue(parser.init("http://v.qq.com/cover/c/cover105.html"));

        assertEquals("/qq.com/v105/2/0", parser.getVirtualPath(2)[0]);
    }
}
