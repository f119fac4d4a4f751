package com.alnolia.anime.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.alnolia.anime.parser.util.Md5;

import stubs.server.StubServer;

/** Youku: play list with ep and shuffled file ids, then one getFlvPath request per segment. */
@RunWith(RobolectricTestRunner.class)
public class YoukuParserTest {

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Test
    public void resolvesPageToSegmentUrls() {
        Parser parser = new Parser();
        assertTrue(parser.init("http://v.youku.com/v_show/id_X101.html"));

        // hd3 is listed without segments and left out
        assertArrayEquals(new int[] { 1, 2, 3 }, parser.getQualities());
        assertEquals(601000, parser.getDuration());
        assertEquals(3, parser.getSegmentSize(3));
        // Quality 3 has three segments; the last lasts 201000 ms.
        assertEquals(201000, parser.getSegmentDuration(3, 2));
        assertNull(parser.getRealUrl(2));
        // Path form /youku.com/<video code>/<quality>/<segment>, the code taken from id_X101 in
        // the page URL.
        assertArrayEquals(new String[] { "/youku.com/X101/2/0", "/youku.com/X101/2/1" }, parser.getVirtualPath(2));
        assertEquals("http://cdn.video.example/media/youku/101/2/1.mp4", parser.parse(2, 1));
        // One parser resolves qualities in any order: quality 1 after quality 2.
        assertEquals("http://cdn.video.example/media/youku/101/1/0.mp4", parser.parse(1, 0));
        // hd2 segments have an empty k, so the key made from key1 and key2 is sent
        assertEquals("http://cdn.video.example/media/youku/101/3/2.mp4",
                new Parser().getRealUrlByVirtualPath("/youku.com/X101/3/2"));
    }

    /** The md5 that signs the ep keeps the leading zero byte of its digest. */
    @Test
    public void md5KeepsLeadingZeros() {
        // A hex conversion that drops the digest's leading zero byte would give 30 digits here
        // instead of 32 starting with "00".
        assertEquals("0085da3d43f498cc807fbfa6be0cc9ca", Md5.md5("segment140"));
    }
}
