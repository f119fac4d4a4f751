package com.alnolia.anime.redirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alnolia.anime.module.ParserModule;
import com.alnolia.anime.parser.IParser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

import stubs.server.StubServer;

/**
 * The redirect server that KankanApplication starts: a virtual path of a parsed page answers 301
 * to the media URL the site leads to.
 */
@RunWith(RobolectricTestRunner.class)
public class RedirectServerTest {

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Test
    public void virtualPathRedirectsToMediaUrl() throws Exception {
        IParser parser = ParserModule.createParser();
        // Only the first quality and its first virtual path are used. The expected Location
        // carries that quality.
        parser.init("http://www.letv.com/ptv/vplay/101.html");
        int quality = parser.getQualities()[0];
        String path = parser.getVirtualPath(quality)[0];

        HttpURLConnection conn = get(path);
        assertEquals(301, conn.getResponseCode());
        assertEquals("http://cdn.video.example/media/letv/101/" + quality + "/0.mp4",
                conn.getHeaderField("Location"));
    }

    @Test
    public void videoTheSiteDoesNotServeRedirectsNowhere() throws Exception {
        // A video the site does not serve still gets a 301, but with no Location or an empty one.
        HttpURLConnection conn = get("/letv.com/20160999/1/0");
        assertEquals(301, conn.getResponseCode());
        String location = conn.getHeaderField("Location");
        assertTrue(location == null || location.isEmpty());
    }

    /** A client that resets its connection ends only its own request; the next one is served. */
    @Test
    public void clientResetDoesNotStopServer() throws Exception {
        get("/letv.com/20160999/1/0"); // the server listens
        Socket client = new Socket("127.0.0.1", RedirectServer.getInstance().getPort());
        // A linger time of 0 makes close send a TCP reset rather than an orderly shutdown.
        client.setSoLinger(true, 0);
        client.close();
        // Give the server time to handle the reset before the next request.
        Thread.sleep(200);
        assertEquals(301, get("/letv.com/20160999/1/0").getResponseCode());
    }

    private static HttpURLConnection get(String path) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // buildUrl gives null until the server listens. After 5 s the loop gives up, and new URL
        // then fails on the null.
        while (RedirectServer.getInstance().buildUrl(path) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(RedirectServer.getInstance().buildUrl(path))
                .openConnection();
        // Without this the client would follow the 301, and the test could not read the status or
        // Location.
        conn.setInstanceFollowRedirects(false);
        return conn;
    }
}
