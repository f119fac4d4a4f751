package com.alnolia.anime.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;

import com.alnolia.anime.R;
import com.alnolia.anime.database.Favorite;
import com.alnolia.anime.database.FavoriteDao;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DetailFavoriteTest {

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    private static View favoriteView(int movieId) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class);
        intent.putExtra("MOVIE_ID", movieId);
        intent.putExtra("MOVIE_TITLE", "title");
        intent.putExtra("REFERER", 0);
        DetailActivity activity = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        // the toggle sits in the action bar once the movie has loaded
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            View custom = activity.getActionBar().getCustomView();
            if (custom != null && custom.findViewById(R.id.favorite) != null) {
                return custom.findViewById(R.id.favorite);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("movie " + movieId + " did not load");
    }

    /** The toggle stores the movie as a Favorite and removes it again. */
    @Test
    public void toggleStoresAndRemoves() throws Exception {
        FavoriteDao dao = new FavoriteDao(RuntimeEnvironment.getApplication());
        View favorite = favoriteView(1);
        assertNull(dao.findByMovieId(1));
        favorite.performClick();
        Favorite stored = dao.findByMovieId(1);
        assertNotNull(stored);
        assertEquals(1, stored.movieId);
        favorite.performClick();
        assertNull(dao.findByMovieId(1));
    }

    /** With 200 favourites stored a new one is refused. */
    @Test
    public void fullStoreRefusesAnother() throws Exception {
        FavoriteDao dao = new FavoriteDao(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 200; i++) {
            dao.save(new Favorite("f" + i, 1000 + i, "", 0, ""));
        }
        favoriteView(2).performClick();
        assertNull(dao.findByMovieId(2));
    }
}
