package com.alnolia.anime.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The vip stream (ft 3) is left out; the key is signed from the server time in the reply. */
@RunWith(RobolectricTestRunner.class)
public class PptvParserTest {
    /**
     * The key and k change with the server time, so only their form is checked: key at least 16
     * hex digits, k exactly 16.
     */
    private static final String QUERY = "\\?fpp\\.ver=1\\.3\\.0\\.4&key=[0-9a-f]{16,}&k=[0-9a-f]{16}&type=web\\.fpp";

    @BeforeClass
    public static void startServer() {
        stubs.server.StubServer.start();
    }

    @Test
    public void resolvesEpisodePage() {
        Parser parser = new Parser();
        assertTrue(parser.init("http://v.pptv.com/show/p104.html"));

        assertArrayEquals(new int[] {1, 2, 3}, parser.getQualities());
        assertEquals(2, parser.getSegmentSize(2));
        assertEquals(300400L, parser.getSegmentDuration(2, 0));
        assertEquals(309600L, parser.getSegmentDuration(2, 1));
        // The total is the sum of the segments: 300400 + 309600 = 610000 ms.
        assertEquals(610000L, parser.getDuration());
        assertNull(parser.getRealUrl(2));
        // Path form /pptv.com/<id>/<n>/<quality>/<segment>; the ids travel in the path so a fresh
        // parser can resolve it.
        assertArrayEquals(new String[] {"/pptv.com/3000104/9041/2/0", "/pptv.com/3000104/9041/2/1"},
                parser.getVirtualPath(2));
        String url = parser.parse(2, 1);
        assertTrue(url, url.matches("http://cdn\\.video\\.example/media/pptv/104/2/1/3000104_1\\.mp4" + QUERY));
        url = new Parser().getRealUrlByVirtualPath("/pptv.com/3000104/9041/3/0");
        // The file suffix does not follow the segment index: segment 1 above gave _1, segment 0
        // here gives _2.
        assertTrue(url, url.matches("http://cdn\\.video\\.example/media/pptv/104/3/0/3000104_2\\.mp4" + QUERY));
    }
}
