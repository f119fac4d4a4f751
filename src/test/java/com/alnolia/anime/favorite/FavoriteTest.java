package com.alnolia.anime.favorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alnolia.anime.R;
import com.alnolia.anime.database.Favorite;
import com.alnolia.anime.database.FavoriteDao;
import com.alnolia.anime.detail.DetailActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;

/**
 * The favourites screen: its list, a tap, and deleting.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoriteTest {

    private final FavoriteDao dao = new FavoriteDao(RuntimeEnvironment.getApplication());
    private FavoriteActivity activity;

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    /**
     * One idle after setup lets the list load its rows before they are read.
     */
    private ListView open() {
        activity = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return findList(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first search that finds the list by type rather than by id; null when the window has
     * none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Rows come newest first; a tap opens that title's detail. */
    @Test
    public void listsNewestFirstAndOpensDetail() {
        // Save order decides row order: "newer" is saved second and must come first.
        dao.save(new Favorite("older", 3, "", 0, "a"));
        dao.save(new Favorite("newer", 5, "", 0, "b"));

        ListView list = open();
        assertNotNull(list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("newer", ((Favorite) list.getAdapter().getItem(0)).name);
        assertEquals("older", ((Favorite) list.getAdapter().getItem(1)).name);

        list.performItemClick(null, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), started.getComponent().getClassName());
        // The tap passes the favourite's movie id and name to the detail screen.
        assertEquals(5, started.getIntExtra("MOVIE_ID", 0));
        assertEquals("newer", started.getStringExtra("MOVIE_TITLE"));
    }

    /** Deleting a title stored the way DetailFragment's toggle stores it. */
    @Test
    public void deleteRemovesFavorite() {
        // as DetailFragment: title, id, poster, publishAt and the tags joined with "/"
        dao.save(new Favorite("星海机兵", 1, "http://media.example/images/movies/1.jpg",
                1791201600000L, "热门/机战"));
        ListView list = open();
        assertEquals(1, list.getAdapter().getCount());
        list.setItemChecked(0, true);
        // The list's choice action mode is read from its private field, because the list does not
        // expose it.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        assertEquals(0, list.getAdapter().getCount());
        assertNull(dao.findByMovieId(1));
        // Once the last row is gone, the list shows its empty view.
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
    }
}
