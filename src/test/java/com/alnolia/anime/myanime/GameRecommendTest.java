package com.alnolia.anime.myanime;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.alnolia.anime.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

import stubs.server.StubServer;

/**
 * The game recommendation screen loads the games page in its WebView.
 */
@RunWith(RobolectricTestRunner.class)
public class GameRecommendTest {

    @BeforeClass
    public static void startServer() {
        // The page URL is fetched over HTTP below, so the stub server has to run before the
        // activity is built.
        StubServer.start();
    }

    @Test
    public void loadsGamesPage() throws Exception {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        WebView web = (WebView) activity.findViewById(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        // the host's WebView does not fetch: the page it was given is the one the games host serves
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        // Close the connection so it is not left open for the tests that follow.
        connection.disconnect();
        // the action bar's refresh reloads it
        shadowOf(activity).clickMenuItem(17);
        // Setup loads the page without a reload, so a count of one comes from the click alone.
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }
}
