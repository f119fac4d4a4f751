package com.alnolia.anime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnolia.anime.support.AppUtils;
import com.viewpagerindicator.TabPageIndicator;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    /** The five tabs in PageType order; a tab click and a swipe move page and selected tab. */
    @Test
    public void tabsFollowPagesAndReportChanges() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabPageIndicator indicator = activity.getTabIndicator();
        LinearLayout tabs = (LinearLayout) indicator.getChildAt(0);
        String[] titles = {activity.getString(R.string.tab_my_anime),
                activity.getString(R.string.tab_featured), activity.getString(R.string.tab_schedule),
                String.format(activity.getString(R.string.tab_xinfan), AppUtils.getCurrentYear()),
                activity.getString(R.string.tab_category)};
        assertEquals(titles.length, tabs.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) tabs.getChildAt(i)).getText().toString());
        }

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(tabs.getChildAt(1).isSelected());

        tabs.getChildAt(4).performClick();
        assertEquals(4, pager.getCurrentItem());
        assertTrue(tabs.getChildAt(4).isSelected());
        assertFalse(tabs.getChildAt(1).isSelected());

        pager.setCurrentItem(2);
        assertTrue(tabs.getChildAt(2).isSelected());
        assertFalse(tabs.getChildAt(4).isSelected());

        // each page change reaches the stats host as a click on that page
        assertTrue(waitForReport("category"));
        assertTrue(waitForReport("update_table"));
    }

    @SuppressWarnings("unchecked")
    private static boolean waitForReport(String page) throws Exception {
        Method reports = Class.forName("stubs.server.StatsSite").getDeclaredMethod("reports");
        reports.setAccessible(true);
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            for (Map<String, String> report : (List<Map<String, String>>) reports.invoke(null)) {
                if (report.containsValue("click") && report.containsValue(page)) {
                    return true;
                }
            }
            Thread.sleep(50);
        }
        return false;
    }
}
