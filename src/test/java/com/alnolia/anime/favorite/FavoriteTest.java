package com.alnolia.anime.favorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alnolia.anime.R;
import com.alnolia.anime.database.Favorite;
import com.alnolia.anime.database.FavoriteDao;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;

/**
 * Deleting on the favourites screen (FavoriteActivityTest covers the list and the tap), over a
 * title stored the way DetailFragment's toggle stores it.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoriteTest {

    private FavoriteDao dao;
    private FavoriteActivity activity;
    private ListView list;

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Before
    public void setUp() {
        dao = new FavoriteDao(RuntimeEnvironment.getApplication());
        // as DetailFragment: title, id, poster, publishAt and the tags joined with "/"
        dao.save(new Favorite("星海机兵", 1, "http://media.example/images/movies/1.jpg",
                1791201600000L, "热门/机战"));
        activity = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        list = findList(content);
    }

    private static ListView findList(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof ListView) {
                return (ListView) group.getChildAt(i);
            } else if (group.getChildAt(i) instanceof ViewGroup) {
                ListView list = findList((ViewGroup) group.getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    @Test
    public void deleteRemovesFavorite() {
        assertEquals(1, list.getAdapter().getCount());
        list.setItemChecked(0, true);
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        assertEquals(0, list.getAdapter().getCount());
        assertNull(dao.findByMovieId(1));
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
    }
}
