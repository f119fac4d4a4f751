package com.alnolia.anime.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Episode 1 of movie 103 has two parts: subid 103 (in the page) and 1031 (from the subdata API). */
@RunWith(RobolectricTestRunner.class)
public class KankanParserTest {
    private static final String MEDIA = "http://cdn.video.example/media/kankan/103/";

    @BeforeClass
    public static void startServer() {
        stubs.server.StubServer.start();
    }

    @Test
    public void resolvesEpisodePage() {
        Parser parser = new Parser();
        assertTrue(parser.init("http://movie.alnolia.com/movie/103.shtml?subid=103"));

        assertArrayEquals(new int[] {1, 2, 3}, parser.getQualities());
        assertEquals(2, parser.getSegmentSize(3));
        assertEquals(724000L, parser.getSegmentDuration(3, 0));
        assertEquals(689000L, parser.getSegmentDuration(3, 1));
        // The total is the sum of the segments: 724000 + 689000 = 1415000 ms.
        assertEquals(1415000L, parser.getDuration());
        // This site's addresses need no keying, so real URLs come straight from init.
        assertArrayEquals(new String[] {MEDIA + "2/0.mp4", MEDIA + "2/1.mp4"}, parser.getRealUrl(2));
        assertEquals(MEDIA + "3/1.mp4", parser.parse(3, 1));
        String[] paths = parser.getVirtualPath(2);
        assertEquals(2, paths.length);
        assertTrue(paths[1], paths[1].startsWith("/alnolia.com/"));
        // A fresh parser without init resolves the path, so the path alone must carry all it
        // needs.
        assertEquals(MEDIA + "2/1.mp4", new Parser().getRealUrlByVirtualPath(paths[1]));
    }
}
