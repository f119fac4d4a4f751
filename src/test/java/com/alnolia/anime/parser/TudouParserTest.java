package com.alnolia.anime.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

/** Tudou: the page names the Youku video code, and the rest goes through Youku. */
@RunWith(RobolectricTestRunner.class)
public class TudouParserTest {

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Test
    public void resolvesPageThroughYouku() {
        Parser parser = new Parser();
        assertTrue(parser.init("http://www.tudou.com/albumplay/t102.html"));

        assertArrayEquals(new int[] { 1, 2, 3 }, parser.getQualities());
        String[] paths = parser.getVirtualPath(1);
        // The paths name youku.com and the Youku code X102, so resolving them no longer involves
        // the Tudou page.
        assertArrayEquals(new String[] { "/youku.com/X102/1/0", "/youku.com/X102/1/1" }, paths);
        // Same parser; the Youku path resolves to Youku media.
        assertEquals("http://cdn.video.example/media/youku/102/1/1.mp4", parser.getRealUrlByVirtualPath(paths[1]));
    }
}
