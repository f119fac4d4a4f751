package com.alnolia.anime.browse;

import static com.alnolia.anime.browse.Screens.texts;
import static com.alnolia.anime.browse.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import com.alnolia.anime.database.SearchRecordDao;
import com.alnolia.anime.featured.widget.SubjectItemView;
import com.alnolia.anime.search.SearchActivity;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        Intent intent = Screens.nextStarted(from);
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void shows(View root, String... titles) throws Exception {
        List<String> wanted = Arrays.asList(titles);
        try {
            waitFor("shows", () -> texts(root).containsAll(wanted));
        } catch (AssertionError e) {
            throw new AssertionError(wanted + " not in " + texts(root));
        }
    }

    private static MainActivity tab(int tab) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(tab);
        return main;
    }

    /** A Featured subject opens its page with the subject's titles. */
    @Test
    public void subjectShowsItsTitles() throws Exception {
        RuntimeEnvironment.setQualifiers("w480dp-h1600dp"); // the subject is the second row
        MainActivity main = tab(1);
        ListView featured = (ListView) main.findViewById(R.id.list);
        waitFor("featured", () -> featured.getChildCount() > 1);
        SubjectItemView subject = (SubjectItemView) featured.getChildAt(1);
        assertEquals("机战特辑", subject.getSubject().title);
        subject.performClick();
        Activity page = follow(main);
        shows(page.findViewById(android.R.id.content), "星海机兵", "机动战记");
        assertFalse(texts(page.findViewById(android.R.id.content)).contains("篮球少年"));
    }

    /** A category tile opens its channel: page 1, page 2 once scrolled to the end, a type filter reloads. */
    @Test
    public void channelPagesAndFilters() throws Exception {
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
            Field listener = AbsListView.class.getDeclaredField("mOnScrollListener");
            listener.setAccessible(true);
            ((AbsListView.OnScrollListener) listener.get(grid)).onScrollStateChanged(grid,
                    AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            shows(grid, "魔法学园", "机动战记");
            assertEquals(5, grid.getAdapter().getCount());

            channel.findViewById(R.id.fiter_type_contaner).performClick();
            Screens.pick(2); // finished
            waitFor("finished only", () -> grid.getAdapter().getCount() == 1);
            shows(grid, "机动战记");
        } finally {
            Screens.backend("pageSize", 10);
        }
    }

    /** A keyword submitted in the menu's search view is recorded and its matches listed. */
    @Test
    public void searchListsMatchesAndRecordsKeyword() throws Exception {
        MainActivity main = tab(1);
        MenuItem item = shadowOf(main).getOptionsMenu().findItem(1);
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();
        search.setQuery("机", true);
        assertNotNull(new SearchRecordDao(main).findByRecord("机"));
        Activity results = follow(main);
        assertEquals(SearchActivity.class, results.getClass());
        View list = results.findViewById(R.id.list);
        shows(list, "星海机兵", "机动战记");
        assertEquals(2, ((ListView) list).getAdapter().getCount());

        // back on the search view, new text brings its own suggestions, ending in a search for it
        search.requestFocus();
        search.setQuery("纸船", false);
        waitFor("suggestions", () -> {
            CursorAdapter rows = search.getSuggestionsAdapter();
            return rows.getCount() > 0
                    && "纸船".equals(((Cursor) rows.getItem(rows.getCount() - 1)).getString(1));
        });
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
