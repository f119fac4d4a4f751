package com.alnolia.anime.detail;

import static com.alnolia.anime.browse.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.alnolia.anime.R;
import com.alnolia.anime.browse.Screens;
import com.alnolia.anime.data.DataProxy;
import com.alnolia.anime.data.Movie;
import com.alnolia.anime.database.Favorite;
import com.alnolia.anime.database.FavoriteDao;
import com.alnolia.anime.player.MoviePlaylist;
import com.alnolia.anime.player.PlayerManager;

import java.util.Arrays;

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

    /**
     * Polls up to 200 times at 50 ms, about 10 s, for the favourite toggle. The toggle exists only
     * after the movie has loaded from StubServer; fails otherwise.
     */
    private static DetailActivity open(int movieId) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class);
        intent.putExtra("MOVIE_ID", movieId);
        intent.putExtra("MOVIE_TITLE", "title");
        intent.putExtra("REFERER", 0);
        DetailActivity activity = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        // the toggle sits in the action bar once the movie has loaded
        for (int i = 0; i < 200; i++) {
            // Posted results run only when the main looper is idled, so each pass idles before it
            // looks.
            ShadowLooper.idleMainLooper();
            View custom = activity.getActionBar().getCustomView();
            if (custom != null && custom.findViewById(R.id.favorite) != null) {
                return activity;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("movie " + movieId + " did not load");
    }

    private static View favoriteView(int movieId) throws InterruptedException {
        return open(movieId).getActionBar().getCustomView().findViewById(R.id.favorite);
    }

    /** The title's episodes show in the grid; picking its second source shows that source's episodes. */
    @Test
    public void sourceSwitchChangesEpisodes() throws Exception {
        // 魔法学园: pptv.com and alnolia.com have 3 episodes, qq.com (the second source) has 4
        DetailActivity activity = open(7);
        View content = activity.findViewById(android.R.id.content);
        Screens.waitFor("episodes", () -> texts(content).containsAll(Arrays.asList("魔法学园", "1", "2", "3")));
        // Before the switch the first source shows no fourth episode.
        assertFalse(texts(content).contains("4"));
        activity.getActionBar().getCustomView().findViewById(R.id.source_container).performClick();
        // Index 1 is the second source in the popup.
        Screens.pick(1);
        Screens.waitFor("episodes of qq.com", () -> texts(content).contains("4"));
        // The player's playlist must follow the chosen source as well as the grid.
        assertEquals("qq.com", ((MoviePlaylist) PlayerManager.getInstance().getPlaylist()).getCurrentSource().name);
    }

    /** A movie that reaches pages already shown fills them; a source without episodes shows none. */
    @Test
    public void movieReachesShownPages() throws Exception {
        DetailActivity activity = open(7);
        GridView grid = (GridView) activity.findViewById(R.id.grid);
        Screens.waitFor("episodes", () -> texts(grid).equals(Arrays.asList("1", "2", "3")));
        EpisodeContainerFragment pages = (EpisodeContainerFragment) activity
                .getSupportFragmentManager().findFragmentById(R.id.ep_container);
        // 篮球少年: 5 episodes in each source
        Movie movie = DataProxy.getInstance().loadMovie(3);
        // Called directly with another movie, so the pages already shown are filled rather than
        // created anew.
        pages.onMovieLoaded(movie);
        Screens.waitFor("episodes of 篮球少年", () -> texts(grid).contains("5"));
        // Null episodes for the current source must leave the grid shown and empty.
        movie.sources[DetailFragment.currentSourceIndex].episodes = null;
        pages.onMovieLoaded(movie);
        Screens.waitFor("no episodes", () -> grid.isShown() && texts(grid).isEmpty());
    }

    /** The toggle stores the movie as a Favorite and removes it again. */
    @Test
    public void toggleStoresAndRemoves() throws Exception {
        FavoriteDao dao = new FavoriteDao(RuntimeEnvironment.getApplication());
        View favorite = favoriteView(1);
        // Movie 1 must not be stored before the first tap.
        assertNull(dao.findByMovieId(1));
        favorite.performClick();
        Favorite stored = dao.findByMovieId(1);
        assertNotNull(stored);
        assertEquals(1, stored.movieId);
        TextView label = ((View) favorite.getParent()).findViewById(R.id.favorite_label);
        // The label follows the stored state: remove while stored, add once removed.
        assertEquals(label.getContext().getString(R.string.favorite_remove), label.getText().toString());
        favorite.performClick();
        assertNull(dao.findByMovieId(1));
        assertEquals(label.getContext().getString(R.string.favorite_add), label.getText().toString());
    }

    /** With 200 favourites stored a new one is refused. */
    @Test
    public void fullStoreRefusesAnother() throws Exception {
        FavoriteDao dao = new FavoriteDao(RuntimeEnvironment.getApplication());
        // Ids from 1000 up, so none of the 200 clashes with movie 2.
        for (int i = 0; i < 200; i++) {
            dao.save(new Favorite("f" + i, 1000 + i, "", 0, ""));
        }
        favoriteView(2).performClick();
        // At 200 stored, the toggle must store nothing.
        assertNull(dao.findByMovieId(2));
    }
}
