package com.alnolia.anime;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alnolia.anime.app.CountryDetector;
import com.alnolia.anime.base.BaseActivity;
import com.alnolia.anime.category.CategoryFragment;
import com.alnolia.anime.featured.FeaturedFragment;
import com.alnolia.anime.myanime.AboutActivity;
import com.alnolia.anime.myanime.GameActivity;
import com.alnolia.anime.myanime.MyAnimeFragment;
import com.alnolia.anime.schedule.ScheduleFragment;
import com.alnolia.anime.stat.ActionEvent;
import com.alnolia.anime.stat.Reporter;
import com.alnolia.anime.support.AppUtils;
import com.alnolia.anime.update.AppUpdater;
import com.alnolia.anime.widget.CustomViewPager;
import com.alnolia.anime.xinfan.XinfanFragment;
import com.viewpagerindicator.TabPageIndicator;

/**
 * The launcher: the five tabs in the order of ActionEvent.PageType, each page change reported as a
 * click on that page. Starts the country lookup and the silent update check.
 */
public class MainActivity extends BaseActivity {

    /**
     * Position of the new-season tab, whose title XinfanFragment rewrites with the server's year.
     */
    public static final int xinfanTabPosition = ActionEvent.PageType.NEW_ARRIVAL.ordinal();

    /**
     * Ids 2 and 3 follow BaseActivity's search item, which uses 1. The id is also the menu order,
     * so search comes first.
     */
    private static final int MENU_GAME = 2;
    private static final int MENU_ABOUT = 3;

    private TabPageIndicator tabIndicator;
    private CustomViewPager viewPager;
    private AppUpdater appUpdater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The indicator exists before the pages make their views: XinfanFragment sets its tab
        // listener on it from onCreateView.
        tabIndicator = new TabPageIndicator(this);
        viewPager = new CustomViewPager(this);
        // FragmentPagerAdapter tags its fragments with the pager's view id, so a fixed id lets
        // restored pages be found again.
        viewPager.setId(R.id.pager);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(tabIndicator, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A height of 0 with weight 1 gives the pager all the height the indicator leaves.
        content.addView(viewPager, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(content);

        // Titles are indexed by PageType ordinal, and getCount is their number. A new page needs a
        // title here and a case in TabAdapter.getItem.
        String[] titles = new String[] {
                getString(R.string.tab_my_anime),
                getString(R.string.tab_featured),
                getString(R.string.tab_schedule),
                String.format(getString(R.string.tab_xinfan), AppUtils.getCurrentYear()),
                getString(R.string.tab_category)
        };
        viewPager.setAdapter(new TabAdapter(getSupportFragmentManager(), titles));
        // Every page keeps its view: FeaturedFragment gives its kept adapter to no new list.
        viewPager.setOffscreenPageLimit(titles.length - 1);
        // The app opens on Featured, not on position 0.
        viewPager.setCurrentItem(ActionEvent.PageType.FEATURED.ordinal());
        // setViewPager takes over the pager's page-change listener, so the listener below goes on
        // the indicator, which passes the calls on.
        tabIndicator.setViewPager(viewPager);
        // Set after setCurrentItem, so the opening page is not reported as a click.
        tabIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Reporter.getInstance().report(new ActionEvent(MainActivity.this,
                        ActionEvent.ActionType.CLICK, ActionEvent.PageType.getPage(position)));
            }
        });

        CountryDetector.getInstance().detectCountry();
        appUpdater = new AppUpdater(this);
        appUpdater.startCheck(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the check started in onCreate.
        appUpdater.cancelCheck();
    }

    /**
     * XinfanFragment reaches the indicator through this.
     */
    public TabPageIndicator getTabIndicator() {
        return tabIndicator;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        createSearchMenu(menu);
        menu.add(Menu.NONE, MENU_GAME, MENU_GAME, R.string.menu_game_recommend);
        menu.add(Menu.NONE, MENU_ABOUT, MENU_ABOUT, R.string.about_title);
        // The super call lets the pages' fragments add their own items.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_GAME:
                startActivity(new Intent(this, GameActivity.class));
                return true;
            case MENU_ABOUT:
                startActivity(new Intent(this, AboutActivity.class));
                return true;
            default:
                // BaseActivity handles home; fragments get the rest.
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Positions follow ActionEvent.PageType.
     */
    private static class TabAdapter extends FragmentPagerAdapter {
        private final String[] titles;

        TabAdapter(FragmentManager manager, String[] titles) {
            super(manager);
            this.titles = titles;
        }

        @Override
        public Fragment getItem(int position) {
            // Called only when the FragmentManager has no fragment for the position; a restored
            // one is reused. Every page not matched, CATEGORY included, becomes a
            // CategoryFragment.
            switch (ActionEvent.PageType.getPage(position)) {
                case MY_ANIME:
                    return new MyAnimeFragment();
                case FEATURED:
                    return new FeaturedFragment();
                case UPDATE_TABLE:
                    return new ScheduleFragment();
                case NEW_ARRIVAL:
                    return new XinfanFragment();
                default:
                    return new CategoryFragment();
            }
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }
}
