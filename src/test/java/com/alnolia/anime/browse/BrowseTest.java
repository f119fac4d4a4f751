package com.alnolia.anime.browse;

import static com.alnolia.anime.browse.Screens.texts;
import static com.alnolia.anime.browse.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;

import com.alnolia.anime.MainActivity;
import com.alnolia.anime.R;
import com.alnolia.anime.category.MovieGridAdapter;
import com.alnolia.anime.data.Movie;
import com.alnolia.anime.database.SearchRecordDao;
import com.alnolia.anime.featured.widget.SubjectItemView;
import com.alnolia.anime.search.RecordAdapter;
import com.alnolia.anime.search.SearchActivity;
import com.alnolia.anime.search.SearchRepository;
import com.alnolia.anime.support.AppUtils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/** Screens opened from the tabs: a subject, a category channel, search. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    /** Starts the Activity that from last asked for, with that Intent. */
    private static Activity follow(Activity from) {
        // nextStarted skips the tips screen, so this is the Intent the click asked for.
        Intent intent = Screens.nextStarted(from);
        Class<? extends Activity> cls;
        try {
            // The target class comes from the Intent, so one helper serves any screen. A missing
            // class fails the test.
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // Built with the same Intent so its extras reach the new Activity.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void shows(View root, String... titles) throws Exception {
        List<String> wanted = Arrays.asList(titles);
        try {
            // Rethrown with the wanted titles and what is shown, instead of waitFor's bare
            // timeout.
            waitFor("shows", () -> texts(root).containsAll(wanted));
        } catch (AssertionError e) {
            throw new AssertionError(wanted + " not in " + texts(root));
        }
    }

    private static MainActivity tab(int tab) {
        // A new MainActivity on each call. Tab 1 is Featured and tab 4 is Category.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(tab);
        return main;
    }

    /** The 热门 channel opened from its category tile. */
    private static Activity channel() throws Exception {
        MainActivity main = tab(4);
        GridView tiles = (GridView) main.findViewById(R.id.grid);
        // All four tiles must be laid out before the click. Tile 0 is 热门.
        waitFor("tiles", () -> tiles.getChildCount() == 4);
        tiles.performItemClick(tiles.getChildAt(0), 0, 0);
        return follow(main);
    }

    /** Picks the item at position of the channel's filter menu under container. */
    private static void filter(Activity channel, int container, int position) {
        channel.findViewById(container).performClick();
        Screens.pick(position);
    }

    /** A Featured subject opens its page with the subject's titles. */
    @Test
    public void subjectShowsItsTitles() throws Exception {
        RuntimeEnvironment.setQualifiers("w480dp-h1600dp"); // the subject is the second row
        MainActivity main = tab(1);
        ListView featured = (ListView) main.findViewById(R.id.list);
        // Needs at least two children before child 1 is cast to the subject row.
        waitFor("featured", () -> featured.getChildCount() > 1);
        SubjectItemView subject = (SubjectItemView) featured.getChildAt(1);
        assertEquals("机战特辑", subject.getSubject().title);
        subject.performClick();
        Activity page = follow(main);
        shows(page.findViewById(android.R.id.content), "星海机兵", "机动战记");
        // 篮球少年 is not one of the subject's titles, so the page lists only its own.
        assertFalse(texts(page.findViewById(android.R.id.content)).contains("篮球少年"));
    }

    /** A category tile opens its channel: page 1, page 2 once scrolled to the end, a type filter reloads. */
    @Test
    public void channelPagesAndFilters() throws Exception {
        // pageSize 3 splits the five titles into pages of 3 and 2. It is a static switch, so the
        // finally puts back 10 for the rest of the run.
        Screens.backend("pageSize", 3);
        try {
            MainActivity main = tab(4);
            GridView tiles = (GridView) main.findViewById(R.id.grid);
            waitFor("tiles", () -> tiles.getChildCount() == 4);
            tiles.performItemClick(tiles.getChildAt(0), 0, 0);
            Activity channel = follow(main);
            assertEquals("热门", channel.getActionBar().getTitle());
            GridView grid = (GridView) channel.findViewById(R.id.gv_channel_list);
            // newest first, 3 a page: 樱花物语 篮球少年 星海机兵 | 魔法学园 机动战记
            shows(grid, "樱花物语", "篮球少年", "星海机兵");
            assertEquals(3, grid.getAdapter().getCount());
            // The channel's scroll listener sits in a private field of AbsListView. Calling it
            // with SCROLL_STATE_IDLE stands for a finished fling.
            Field listener = AbsListView.class.getDeclaredField("mOnScrollListener");
            listener.setAccessible(true);
            ((AbsListView.OnScrollListener) listener.get(grid)).onScrollStateChanged(grid,
                    AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            shows(grid, "魔法学园", "机动战记");
            // 3 + 2: page 2 is appended to page 1, not put in its place.
            assertEquals(5, grid.getAdapter().getCount());

            channel.findViewById(R.id.fiter_type_contaner).performClick();
            Screens.pick(2); // finished
            // The filter reloads from page 1, so the count drops to the single finished title.
            waitFor("finished only", () -> grid.getAdapter().getCount() == 1);
            shows(grid, "机动战记");
        } finally {
            Screens.backend("pageSize", 10);
        }
    }

    /** A type or a year filter restarts every order at page 1, not only the order shown. */
    @Test
    public void channelFilterRestartsEveryOrder() throws Exception {
        Screens.backend("pageSize", 3);
        try {
            // serial ones and those of 2026, by score: 篮球少年 星海机兵 樱花物语;
            // newest first: 樱花物语 篮球少年 星海机兵 | (serial only) 魔法学园
            for (int container : new int[] {R.id.fiter_type_contaner, R.id.fiter_year_contaner}) {
                Activity channel = channel();
                GridView grid = (GridView) channel.findViewById(R.id.gv_channel_list);
                shows(grid, "樱花物语", "篮球少年", "星海机兵");
                Screens.scrollStopped(grid);
                waitFor("page 2", () -> grid.getAdapter().getCount() == 5);
                // Page 2 of newest is already loaded. If a filter reset only the order on screen,
                // newest would come back with 5.
                filter(channel, R.id.fiter_order_contaner, 1); // by score
                waitFor("by score", () -> grid.getAdapter().getCount() == 3);
                // The year menu is built from AppUtils.currentYear. The finally puts back 0.
                AppUtils.currentYear = 2026; // the year menu starts at 2026
                filter(channel, container, 1); // serial, or 2026
                shows(grid, "樱花物语");
                filter(channel, R.id.fiter_order_contaner, 0); // newest again
                // 3, not 5: newest was fetched again from page 1 under the filter, and its earlier
                // page 2 is gone.
                waitFor("newest again", () -> grid.getAdapter().getCount() == 3);
                shows(grid, "樱花物语", "篮球少年", "星海机兵");
            }
        } finally {
            Screens.backend("pageSize", 10);
            AppUtils.currentYear = 0;
        }
    }

    /** Back to a loaded order while another still loads: its list and its end stay its own. */
    @Test
    public void channelOrderBackWhileAnotherLoads() throws Exception {
        RuntimeEnvironment.setQualifiers("w480dp-h1600dp"); // the whole list on screen
        Screens.backend("pageSize", 3);
        try {
            Activity channel = channel();
            GridView grid = (GridView) channel.findViewById(R.id.gv_channel_list);
            shows(grid, "樱花物语", "篮球少年", "星海机兵");
            Screens.scrollStopped(grid);
            waitFor("page 2", () -> grid.getAdapter().getCount() == 5);
            filter(channel, R.id.fiter_order_contaner, 1); // by score: loading
            // Picked before the score load returns, so that result arrives while newest is shown.
            filter(channel, R.id.fiter_order_contaner, 0); // newest again, at once
            // Waits out the score load, so a result that leaked into newest would show here.
            Screens.settle();
            assertEquals(5, grid.getAdapter().getCount());
            shows(grid, "樱花物语", "篮球少年", "星海机兵", "魔法学园", "机动战记");
            Screens.scrollStopped(grid); // at the end of all 5
            // At the end of all 5 a scroll gives the end toast and no further request: newest
            // keeps its own end.
            assertEquals(channel.getString(R.string.channel_has_reached_end), ShadowToast.getTextOfLatestToast());
        } finally {
            Screens.backend("pageSize", 10);
        }
    }

    /** A page without titles and without an item array shows the load failure, no crash. */
    @Test
    public void channelPageWithoutItemsShowsFailure() throws Exception {
        // With bareEmptyPage a page comes back with neither titles nor an item array. Switched off
        // in finally.
        Screens.backend("bareEmptyPage", true);
        try {
            Activity channel = channel();
            GridView grid = (GridView) channel.findViewById(R.id.gv_channel_list);
            shows(grid, "樱花物语");
            AppUtils.currentYear = 2023; // the year menu: 全部年份 2023 2022 ...
            // With currentYear 2023 the menu reads 全部年份, 2023, 2022, so position 2 is 2022.
            filter(channel, R.id.fiter_year_contaner, 2); // 2022: no 热门 title
            Screens.settle();
            // Nothing from the earlier page stays in the grid after the failed load.
            assertEquals(0, grid.getAdapter().getCount());
            shows(channel.findViewById(android.R.id.content), channel.getString(R.string.load_data_fail));
        } finally {
            Screens.backend("bareEmptyPage", false);
            AppUtils.currentYear = 0;
        }
    }

    /** A grid adapter made before any list is empty, and takes movies later. */
    @Test
    public void movieGridAdapterWithoutList() {
        // Given a null list, the count is 0, and appendMovies must then start a list rather than
        // fail.
        MovieGridAdapter adapter = new MovieGridAdapter(RuntimeEnvironment.getApplication(), null);
        assertEquals(0, adapter.getCount());
        adapter.appendMovies(Arrays.asList(new Movie()), "tag");
        assertEquals(1, adapter.getCount());
    }

    /** Expands the menu's search item and returns its search view. */
    private static SearchView openSearch(MainActivity main) {
        // Item id 1 of the options menu is the search item; its action view is cast to SearchView.
        MenuItem item = shadowOf(main).getOptionsMenu().findItem(1);
        item.expandActionView();
        return (SearchView) item.getActionView();
    }

    /** A keyword submitted in the menu's search view is recorded and its matches listed. */
    @Test
    public void searchListsMatchesAndRecordsKeyword() throws Exception {
        MainActivity main = tab(1);
        SearchView search = openSearch(main);
        // Submitting records the keyword at once, before the results Activity is even built.
        search.setQuery("机", true);
        assertNotNull(new SearchRecordDao(main).findByRecord("机"));
        Activity results = follow(main);
        assertEquals(SearchActivity.class, results.getClass());
        View list = results.findViewById(R.id.list);
        shows(list, "星海机兵", "机动战记");
        assertEquals(2, ((ListView) list).getAdapter().getCount());

        // back on the search view, new text brings its own suggestions, ending in a search for it
        search.requestFocus();
        // Not submitted, so only suggestions are asked for.
        search.setQuery("纸船", false);
        waitFor("suggestions", () -> {
            CursorAdapter rows = search.getSuggestionsAdapter();
            // The last suggestion row must hold the typed text itself in column 1: the search for
            // it.
            return rows.getCount() > 0
                    && "纸船".equals(((Cursor) rows.getItem(rows.getCount() - 1)).getString(1));
        });
    }

    /** Text cut to one character before its suggestions come shows the history, and keeps it. */
    @Test
    public void searchShortenedTextKeepsHistory() throws Exception {
        MainActivity main = tab(1);
        SearchView search = openSearch(main);
        search.requestFocus();
        search.setQuery("纸船", false);
        // Cut short before the suggestions for 纸船 can arrive.
        search.setQuery("纸", false);
        Screens.settle();
        // After everything settles, the history adapter is still in place; late rows for 纸船 did
        // not replace it.
        assertTrue(search.getSuggestionsAdapter() instanceof RecordAdapter);
        // Nothing was queried for the single character.
        assertNull(new SearchRepository(main).queryResults("纸"));
    }

    /** A keyword that matches nothing shows the empty view. */
    @Test
    public void searchWithoutMatchShowsEmptyView() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
                .putExtra("SEARCH_KEYWORD", "无此番");
        Activity results = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        shows(results.findViewById(android.R.id.content), results.getString(R.string.no_search_result));
    }
}
