package com.alnolia.anime.parser;

import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

/** Sites that answer 404 or an error reply make init throw ParseException. */
@RunWith(RobolectricTestRunner.class)
public class SiteErrorTest {

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    private static void assertInitFails(String url) {
        try {
            new Parser().init(url);
            fail("init succeeded for " + url);
        } catch (ParseException expected) {
        }
    }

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
}
