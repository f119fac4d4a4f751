package com.alnolia.anime.favorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alnolia.anime.database.Favorite;
import com.alnolia.anime.database.FavoriteDao;
import com.alnolia.anime.detail.DetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FavoriteActivityTest {

    /** Rows come newest first; a tap opens that title's detail. */
    @Test
    public void listsNewestFirstAndOpensDetail() {
        FavoriteDao dao = new FavoriteDao(RuntimeEnvironment.getApplication());
        dao.save(new Favorite("older", 3, "", 0, "a"));
        dao.save(new Favorite("newer", 5, "", 0, "b"));

        FavoriteActivity activity = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = findList(activity.getWindow().getDecorView());
        assertNotNull(list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("newer", ((Favorite) list.getAdapter().getItem(0)).name);
        assertEquals("older", ((Favorite) list.getAdapter().getItem(1)).name);

        list.performItemClick(null, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(5, started.getIntExtra("MOVIE_ID", 0));
        assertEquals("newer", started.getStringExtra("MOVIE_TITLE"));
    }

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
}
