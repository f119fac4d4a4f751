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

/** iQiyi: page ids, vms info with hex-encoded paths, then t, uid and the keyed address per segment. */
@RunWith(RobolectricTestRunner.class)
public class IqiyiParserTest {

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Test
    public void resolvesPageToSegmentUrls() {
        Parser parser = new Parser();
        assertTrue(parser.init("http://www.iqiyi.com/v_103.html"));

        // bid 96 has no quality and is left out
        assertArrayEquals(new int[] { 1, 2, 3 }, parser.getQualities());
        // Durations here and below are in milliseconds.
        assertEquals(601000, parser.getDuration());
        assertEquals(2, parser.getSegmentSize(1));
        assertEquals(3, parser.getSegmentSize(3));
        assertEquals(301000, parser.getSegmentDuration(2, 1));
        // No direct URLs: each segment's keyed address takes its own request, so segments resolve
        // one at a time through parse or a virtual path.
        assertNull(parser.getRealUrl(1));
        String[] paths = parser.getVirtualPath(3);
        assertEquals(3, paths.length);
        // Path form /iqiyi.com/<id>/<32 hex digits>/<quality>/<segment>; the last two fields pick
        // the segment, as the .../3/2.mp4 below shows.
        assertTrue(paths[2], paths[2].matches("/iqiyi\\.com/2000103/[0-9a-f]{32}/3/2"));
        // parse takes a quality and a 0-based segment index.
        assertEquals("http://cdn.video.example/media/iqiyi/103/1/0.mp4", parser.parse(1, 0));
        assertEquals("http://cdn.video.example/media/iqiyi/103/3/2.mp4", parser.getRealUrlByVirtualPath(paths[2]));
    }
}
