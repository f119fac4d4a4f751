package com.alnolia.anime.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SohuParserTest {
    /**
     * The key changes per request, so only its form, 32 hex digits, is checked.
     */
    private static final String KEY = "\\?key=[0-9a-f]{32}&ch=tv&catcode=115&plat=flash_Windows7";

    @BeforeClass
    public static void startServer() {
        stubs.server.StubServer.start();
    }

    @Test
    public void resolvesEpisodePage() {
        Parser parser = new Parser();
        assertTrue(parser.init("http://tv.sohu.com/20140101/n102.shtml"));

        assertArrayEquals(new int[] {1, 2, 3}, parser.getQualities());
        assertEquals(2, parser.getSegmentSize(2));
        assertEquals(300500L, parser.getSegmentDuration(2, 0));
        assertEquals(298750L, parser.getSegmentDuration(2, 1));
        // The total 599000 is not the clip sum 300500 + 298750 = 599250; the two are checked
        // separately.
        assertEquals(599000L, parser.getDuration());
        assertNull(parser.getRealUrl(2));
        // Path form /sohu.com/<a>/<id>/<quality>/<segment>; the second field changes with the
        // quality, as 1801022 here and 1801023 below show.
        assertArrayEquals(new String[] {"/sohu.com/1801022/6000102/2/0", "/sohu.com/1801022/6000102/2/1"},
                parser.getVirtualPath(2));
        String url = parser.parse(2, 1);
        assertTrue(url, url.matches("http://cdn\\.video\\.example/media/sohu/102/2/1\\.mp4" + KEY));
        url = new Parser().getRealUrlByVirtualPath("/sohu.com/1801023/6000102/3/0");
        assertTrue(url, url.matches("http://cdn\\.video\\.example/media/sohu/102/3/0\\.mp4" + KEY));
    }
}
