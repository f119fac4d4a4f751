package com.alnolia.anime.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

/**
 * DataProxy against the stand-in backend (media.service.example).
 */
@RunWith(RobolectricTestRunner.class)
public class DataProxyTest {

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Test
    public void loadsFeatured() {
        Featured featured = DataProxy.getInstance().loadFeatured();
        assertNotNull(featured);
        assertEquals(Featured.TEMPLATE_A, featured.template);
        assertEquals(7, featured.items.length);
        assertEquals(2, featured.subjects.length);
    }

    @Test
    public void loadsDetail() {
        Movie movie = DataProxy.getInstance().loadMovie(3);
        assertEquals("篮球少年", movie.title);
        assertEquals("qq.com", movie.sources[0].name);
        assertEquals("http://v.qq.com/cover/c/cover101.html?vid=v101", movie.sources[0].episodes[0].url);
    }

    @Test
    public void searchesByKeyword() {
        MovieList list = DataProxy.getInstance().loadSearchResult("机");
        assertEquals(2, list.items.length);
        assertEquals("星海机兵", list.items[0].title);
        assertEquals("机动战记", list.items[1].title);
    }

    @Test
    public void loadsCategoryPageThroughFilter() {
        Category category = DataProxy.getInstance().loadCategory();
        Filter filter = new Filter("", "", "score");
        filter.setTemplate(String.format(category.pageLinkTemplate, category.items[0].name));
        MoviePaginList page = DataProxy.getInstance().getMovies(filter, 1);
        // "hot" holds ids 1, 3, 4, 5 and 7; by score: 9.1, 8.6, 8.2, 8.0, 6.8
        assertEquals(5, page.totalItems);
        assertEquals(3, page.items[0].id);
        assertEquals(1, page.items[1].id);
        assertEquals(7, page.items[4].id);
        assertTrue(page.items[0].ratings > page.items[1].ratings);
    }
}
