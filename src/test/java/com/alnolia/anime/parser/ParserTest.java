package com.alnolia.anime.parser;

import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {
    @BeforeClass
    public static void startServer() {
        stubs.server.StubServer.start();
    }

    private static void assertInitFails(String url) {
        try {
            new Parser().init(url);
            fail("init should fail: " + url);
        } catch (ParseException expected) {
            // failure is always thrown, never returned
        }
    }

    @Test
    public void initFailsForUnknownHostAndMissingPage() {
        assertInitFails("http://video.unknown.example/play/101.html");
        assertInitFails(null);
        assertInitFails("http://www.letv.com/ptv/vplay/107.html");
    }

    /** Sites that answer 404 or an error reply make init throw ParseException. */
    @Test
    public void unknownPageFailsInit() {
        assertInitFails("http://www.tudou.com/albumplay/t999.html");
        assertInitFails("http://www.iqiyi.com/v_999.html");
        assertInitFails("http://v.qq.com/cover/c/cover999.html");
    }

    @Test
    public void unknownVideoFailsInit() {
        // the play list answers 404
        assertInitFails("http://v.youku.com/v_show/id_X999.html");
        // getinfo answers an error object without formats
        assertInitFails("http://v.qq.com/cover/c/cover999.html?vid=v999");
    }

    /** Part 第2集 of movie 101 (subid 1012) has no length for its high quality copy. */
    @Test
    public void initFailsForZeroSegmentDuration() {
        assertInitFails("http://movie.alnolia.com/movie/101.shtml?subid=1012");
    }

    @Test
    public void unknownVirtualPathThrows() {
        for (String path : new String[] {"/unknown.example/1/1/0", "/letv.com/20160101", "/sohu.com/1801011/6000101/1/7"}) {
            try {
                new Parser().getRealUrlByVirtualPath(path);
                fail("should throw: " + path);
            } catch (ParseException expected) {
                // no parser, too short a path, or no such segment
            }
        }
    }
}
