package com.alnolia.anime.browse;

import static com.alnolia.anime.browse.Screens.texts;
import static com.alnolia.anime.browse.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.alnolia.anime.MainActivity;
import com.alnolia.anime.R;
import com.alnolia.anime.app.KankanApplication;
import com.alnolia.anime.data.Channel;
import com.alnolia.anime.data.DataProxy;
import com.alnolia.anime.data.Featured;
import com.alnolia.anime.data.Movie;
import com.alnolia.anime.data.Subject;
import com.alnolia.anime.favorite.FavoriteActivity;
import com.alnolia.anime.featured.MixAdapter;
import com.alnolia.anime.image.ImageLoader;
import com.alnolia.anime.local.LocalDownloadActivity;
import com.alnolia.anime.playrecord.PlayRecordActivity;
import com.alnolia.anime.schedule.ScheduleAdapter;
import com.alnolia.anime.settings.SettingsActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/** MainActivity's tabs against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    /** The tab's list (id) comes to show all the titles; returns all it shows. */
    private static List<String> showsAll(ViewPager pager, int tab, int id, String... titles) throws Exception {
        pager.setCurrentItem(tab);
        List<String> wanted = Arrays.asList(titles);
        try {
            // containsAll: other texts may show too, and order is not checked.
            waitFor("tab " + tab, () -> texts(pager.findViewById(id)).containsAll(wanted));
        } catch (AssertionError e) {
            throw new AssertionError(wanted + " not in " + texts(pager.findViewById(id)));
        }
        return texts(pager.findViewById(id));
    }

    /** Featured, Schedule, New and Category show the catalogue; the My anime rows open their screens. */
    @Test
    public void tabsShowTheCatalogue() throws Exception {
        // tall enough for whole lists
        RuntimeEnvironment.setQualifiers("w480dp-h1600dp");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        showsAll(pager, 1, R.id.list, "星海机兵", "篮球少年", "樱花物语", "机动战记");
        // the running serials (1, 3, 5, 7) under their weekdays; finished ones stay out
        List<String> schedule = showsAll(pager, 2, R.id.schedules_lv, "星海机兵", "篮球少年", "樱花物语", "魔法学园");
        assertFalse(schedule.contains("夏日恋歌"));
        // the newest season: the three autumn 2026 premieres
        List<String> season = showsAll(pager, 3, R.id.xinfan_lv, "星海机兵", "篮球少年", "樱花物语");
        assertFalse(season.contains("机动战记"));
        showsAll(pager, 4, R.id.grid, "热门", "机战", "恋爱", "运动");

        pager.setCurrentItem(0);
        ListView rows = (ListView) pager.findViewById(android.R.id.list);
        // Four rows, in the same order as opened below.
        waitFor("my anime rows", () -> rows.getChildCount() == 4);
        Class<?>[] opened = {LocalDownloadActivity.class, PlayRecordActivity.class,
                FavoriteActivity.class, SettingsActivity.class};
        for (int i = 0; i < opened.length; i++) {
            // Each started Activity is read right after its click, so opened must follow the row
            // order.
            rows.performItemClick(rows.getChildAt(i), i, i);
            assertEquals(opened[i].getName(),
                    Screens.nextStarted(activity).getComponent().getClassName());
        }
        // back on Featured after the round of the tabs, its list shows again
        showsAll(pager, 1, R.id.list, "星海机兵", "篮球少年", "樱花物语", "机动战记");
    }

    /** With the backend down a tab shows the ErrorView; its refresh button loads again. */
    @Test
    public void failedLoadShowsErrorViewThatReloads() throws Exception {
        // down is static. The finally clears it even if a wait fails.
        Screens.backend("down", true);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
            pager.setCurrentItem(4);
            // The grid's parent is searched, so the failure text and its refresh button are found
            // outside the grid itself.
            View category = (View) pager.findViewById(R.id.grid).getParent();
            String fail = activity.getString(R.string.load_data_fail);
            waitFor("error view", () -> texts(category).contains(fail));
            // Cleared before the click, so the reload it starts can succeed.
            Screens.backend("down", false);
            Screens.click(category, activity.getString(R.string.refresh));
            showsAll(pager, 4, R.id.grid, "热门", "机战", "恋爱", "运动");
        } finally {
            Screens.backend("down", false);
        }
    }

    /** Few movies: a swapped row of one binds, a cell without subject opens nothing, none is empty. */
    @Test
    public void featuredRowsOfFewMovies() throws Exception {
        RuntimeEnvironment.setQualifiers("w480dp-h1600dp");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        showsAll(pager, 1, R.id.list, "星海机兵");
        ListView list = (ListView) pager.findViewById(R.id.list);
        ImageLoader images = new ImageLoader(KankanApplication.instance.getImageCache());
        // Loaded straight from DataProxy so rows can be rebuilt from a chosen number of movies.
        Featured featured = DataProxy.getInstance().loadFeatured();
        // six movies: the second poster row (swapped) holds one
        featured.items = Arrays.copyOf(featured.items, 6);
        // A single null subject. Clicking row 1 below must start no Activity.
        featured.subjects = new Subject[] {null};
        list.setAdapter(new MixAdapter(featured, images));
        // Six movies and one subject slot make three rows.
        waitFor("three rows", () -> list.getChildCount() == 3);
        list.getChildAt(1).performClick();
        assertEquals(null, Screens.nextStarted(activity));
        // No movies at all: the adapter must be empty and the list's empty view visible.
        featured.items = new Movie[0];
        list.setAdapter(new MixAdapter(featured, images));
        assertTrue(list.getAdapter().isEmpty());
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
    }

    /** The schedule loaded again with fewer days keeps no day picked from the longer list. */
    @Test
    public void scheduleReloadedWithFewerDays() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        pager.setCurrentItem(2);
        ListView list = (ListView) pager.findViewById(R.id.schedules_lv);
        waitFor("schedule", () -> !list.getAdapter().isEmpty());
        ScheduleAdapter adapter = (ScheduleAdapter) list.getAdapter();
        Movie[] serials = DataProxy.getInstance().loadSchedules().items;
        // as a load does: the channels, then today's section
        adapter.setChannels(Arrays.asList(channel(1, serials[0], serials[1], serials[2]), channel(2, serials[3])));
        assertEquals(4, adapter.getPositionForSection(2));
        adapter.setChannels(Arrays.asList(channel(1, serials[0])));
        // With one day left, section 2 no longer exists and gives -1 instead of the old position.
        assertEquals(-1, adapter.getPositionForSection(2));
        // Two children: day 1's header and its one movie.
        waitFor("one day", () -> list.getChildCount() == 2);
    }

    private static Channel channel(int dayOfWeek, Movie... movies) {
        Channel channel = new Channel();
        channel.dayOfWeek = dayOfWeek;
        channel.title = "day " + dayOfWeek;
        channel.items = Arrays.asList(movies);
        return channel;
    }
}
