package com.alnolia.anime.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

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
        // These counts follow the catalogue StubServer serves and change with it.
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
        // Only an order is given, "score". The page link comes from the category's template.
        Filter filter = new Filter("", "", "score");
        // pageLinkTemplate takes the category item's name; item 0 is the 热门 channel.
        filter.setTemplate(String.format(category.pageLinkTemplate, category.items[0].name));
        MoviePaginList page = DataProxy.getInstance().getMovies(filter, 1);
        // the "hot" channel: the titles tagged 热门, highest score first
        assertEquals(page.totalItems, page.items.length);
        assertTrue(page.totalItems >= 2);
        assertEquals(3, page.items[0].id);
        for (int i = 0; i < page.items.length; i++) {
            assertTrue(Arrays.asList(page.items[i].tags).contains("热门"));
            // Ratings never rise from one item to the next.
            assertTrue(i == 0 || page.items[i - 1].ratings >= page.items[i].ratings);
        }
    }
}
