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
public class LetvParserTest {
    @BeforeClass
    public static void startServer() {
        stubs.server.StubServer.start();
    }

    @Test
    public void resolvesEpisodePage() {
        Parser parser = new Parser();
        assertTrue(parser.init("http://www.letv.com/ptv/vplay/101.html"));

        assertArrayEquals(new int[] {1, 2, 3}, parser.getQualities());
        assertEquals(1, parser.getSegmentSize(3));
        assertEquals(1425000L, parser.getSegmentDuration(3, 0));
        // With a single segment, the total equals that segment's 1425000 ms.
        assertEquals(1425000L, parser.getDuration());
        assertNull(parser.getRealUrl(3));
        // Path form /letv.com/<vid>/<quality>/<segment>.
        assertArrayEquals(new String[] {"/letv.com/20160101/3/0"}, parser.getVirtualPath(3));
        assertEquals("http://cdn.video.example/media/letv/101/3/0.mp4", parser.parse(3, 0));
        // A fresh parser without init resolves a quality-1 path, although only quality 3 was
        // looked at above.
        assertEquals("http://cdn.video.example/media/letv/101/1/0.mp4",
                new Parser().getRealUrlByVirtualPath("/letv.com/20160101/1/0"));
    }
}
