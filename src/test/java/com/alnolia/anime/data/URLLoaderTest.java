package com.alnolia.anime.data;

import static org.junit.Assert.assertNull;

import com.alnolia.anime.error.AppRuntimeException;
import com.google.gson.reflect.TypeToken;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

/**
 * URLLoader's error paths against the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class URLLoaderTest {

    /**
     * Runs once for the class; both tests read from StubServer through DataProxy.SERVER_URL.
     */
    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Test
    public void non200GivesNull() {
        // the backend answers 404 for a movie it does not have
        assertNull(new URLLoader().load(DataProxy.SERVER_URL + "data/details/99.json"));
        // A failed load reaches DataProxy as null, and loadMovie must pass that null on rather
        // than throw.
        assertNull(DataProxy.getInstance().loadMovie(99));
    }

    /**
     * A reply whose apiVersion is absent must throw AppRuntimeException, unlike a non-200 reply,
     * which gives null.
     */
    @Test(expected = AppRuntimeException.class)
    public void replyWithoutMatchingApiVersionThrows() {
        // details are a bare Movie: read as a Response it has no apiVersion
        new URLLoader().loadObject(DataProxy.SERVER_URL + "data/details/1.json",
                new TypeToken<Response<Movie>>() {
                }.getType());
    }
}
