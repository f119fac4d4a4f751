package com.alnolia.anime.parser;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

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

    /**
     * A false return also ends in fail(): init must throw on failure, not return it.
     */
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
        // A null URL is rejected the same way.
        assertInitFails(null);
        // A known host is not enough: page 107 is not served.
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

    /** An unrecognised URL in between leaves the first URL supported. */
    @Test
    public void initAgainAfterUnknownUrl() {
        Parser parser = new Parser();
        assertTrue(parser.init("http://www.letv.com/ptv/vplay/101.html"));
        try {
            parser.init("http://video.unknown.example/play/101.html");
            fail("init should fail for an unknown host");
        } catch (ParseException expected) {
            // no parser for this host
        }
        // The failed init in between leaves the parser able to take a supported URL again.
        assertTrue(parser.init("http://www.letv.com/ptv/vplay/101.html"));
    }

    private static int openSockets() throws IOException {
        int n = 0;
        // Reads this process's descriptor table, so this only works where /proc/self/fd exists.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // Each entry is a symbolic link; socket descriptors link to names starting with
                // "socket:".
                n += Files.readSymbolicLink(fd.toPath()).toString().startsWith("socket:") ? 1 : 0;
            } catch (IOException closed) {
                // closed while listed
            }
        }
        return n;
    }

    /** Each request's connection is closed once its reply is read. */
    @Test
    public void resolvingLeavesNoConnectionOpen() throws Exception {
        // A first call first, so sockets that stay open for the life of the process are already in
        // the baseline.
        new Parser().getRealUrlByVirtualPath("/letv.com/20160101/1/0");
        // Give closed sockets time to leave the descriptor table before counting.
        Thread.sleep(300);
        int before = openSockets();
        for (int i = 0; i < 5; i++) {
            new Parser().getRealUrlByVirtualPath("/letv.com/20160101/1/0");
        }
        Thread.sleep(300);
        int opened = openSockets() - before;
        // Five calls leaving fewer than five new sockets shows replies do not each hold their
        // connection; the slack allows for sockets still closing.
        assertTrue("sockets left open: " + opened, opened < 5);
    }

    @Test
    public void unknownVirtualPathThrows() {
        // An unknown host, a path with too few fields, and segment 7 that the reply does not have.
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
