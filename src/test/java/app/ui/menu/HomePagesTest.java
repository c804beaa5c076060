/*
 * Opens HomeActivity before each test and checks the VOD pages of the top menu through their
 * views. It covers the banner's timed turning, the category chips, the content rows and the ad row
 * whose display is reported to the server. It also covers pull-to-refresh, a menu without
 * children, menus whose children become tabs, and the screens started by tapping banners, rows,
 * titles, chips and the ad. page() re-reads the visible fragment after every menu or tab tap.
 * opened() takes started intents in launch order.
 */
package app.ui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.activity.HomeActivity;
import com.ralvivo.pad.android.activity.VodCategoryActivity;
import com.ralvivo.pad.android.activity.VodDetailsActivity;
import com.ralvivo.pad.android.activity.WebActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

import testing.FreshApp;
import testing.Screens;

/** The VOD pages of the top menu (JOBS S6-S11), against the stand-in server. */
public class HomePagesTest extends FreshApp {

    private HomeActivity home;

    @Before
    public void startHome() {
        // setup() takes the activity through create, start and resume, and settle() then lets
        // pending work finish so the first page has its data.
        home = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup().get();
        Screens.settle();
    }

    /** The view of the page the top menu shows now. */
    private View page() {
        // The menu pages share the home_content container and hidden ones stay attached, so the
        // page on screen is the one not hidden.
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment.getId() == R.id.home_content && !fragment.isHidden()) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page shown");
    }

    private static Intent opened() {
        // getNextStartedActivity removes the intent it returns, so successive calls give
        // successive launches and null once none remain.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** S6, S11: banner turning every 5 s, rows, category chips and the ad row (its showing reported); a pull reloads. */
    @Test
    public void recommendPageShowsBannerRowsCategoriesAndAd_S6_S11() {
        View page = page();
        ViewPager banner = page.findViewById(R.id.pad_vod_viewpager_container);
        // The banner starts at item 200; with a 5-second turn, 5.5 seconds covers exactly one
        // turn, giving 201.
        assertEquals(200, banner.getCurrentItem());
        assertNotNull(Screens.find(banner, "The Long Road"));
        Screens.pass(Duration.ofMillis(5500));
        assertEquals(201, banner.getCurrentItem());
        assertNotNull(Screens.find(banner, "City Lights"));

        assertEquals(Arrays.asList("Action", "Drama", "Series"), Screens.texts(page.findViewById(R.id.pad_vod_flowLayout)));
        RecyclerView rows = page.findViewById(R.id.pad_vod_content_rv);
        // Three rows: the first holds "Night Shift", the second uses the vertical layout and the
        // third is the ad row.
        assertEquals(3, rows.getAdapter().getItemCount());
        assertNotNull(Screens.find(rows, "Night Shift"));
        assertTrue(rows.getChildAt(1).findViewById(R.id.pad_vod_recommend_type_vertical).isShown());
        // The ad row fills in after an asynchronous load, so the test polls for it rather than
        // asserting at once.
        Screens.await(() -> rows.getChildAt(2).findViewById(R.id.pad_vod_recommend_type_ad).isShown());
        // The ad's display is recorded on the server under its id.
        assertTrue(SERVER.server().reportedAds().contains("ad-home-1"));

        ((TwinklingRefreshLayout) page.findViewById(R.id.pad_vod_refresh)).startRefresh();
        Screens.settle();
        // After a refresh the banner is back at 200 and the row count is still 3, so reloaded data
        // replaces the old rather than adding to it.
        assertEquals(200, banner.getCurrentItem());
        assertEquals(3, rows.getAdapter().getItemCount());
    }

    /** S7: a VOD menu without child menus: its own banner (turning every 10 s) and rows, no category strip. */
    @Test
    public void vodMenuWithoutChildrenShowsItsPage_S7() {
        Screens.tap(home.getWindow().getDecorView(), "Documentary");
        View page = page();
        ViewPager banner = page.findViewById(R.id.pad_vod_viewpager_container);
        assertNotNull(Screens.find(banner, "Blue Steppe"));
        assertNotNull(Screens.find(page, "Nature"));
        // A menu without children has no category strip.
        assertFalse(page.findViewById(R.id.pad_vod_flowLayout).isShown());
        Screens.pass(Duration.ofSeconds(6));
        // With a 10-second turn, the item is still 100 after 6 seconds and becomes 101 only after
        // 11 seconds in all.
        assertEquals(100, banner.getCurrentItem());
        Screens.pass(Duration.ofSeconds(5));
        assertEquals(101, banner.getCurrentItem());

        // A tap on the page shown keeps it: page 101 is not the pager's child 101.
        long now = SystemClock.uptimeMillis();
        float x = banner.getWidth() / 2f, y = banner.getHeight() / 2f;
        // A down and an up at the same point 50 ms apart make a tap on the banner's centre.
        banner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        banner.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Screens.settle();
        assertEquals(101, banner.getCurrentItem());
    }

    /** S8, S9: menus with child menus show one tab each; home menus page recommends, others the VOD page. */
    @Test
    public void childMenusBecomeTabs_S8_S9() {
        Screens.tap(home.getWindow().getDecorView(), "Kids");
        assertNotNull(Screens.find(page(), "Family"));
        assertNotNull(Screens.find(page(), "For everyone"));
        // Tapping a tab changes the visible page, which is why page() is called again rather than
        // kept.
        Screens.tap(page(), "Series");
        assertNotNull(Screens.find(page(), "City Lights"));

        Screens.tap(home.getWindow().getDecorView(), "Movies");
        assertNotNull(Screens.find(page(), "Night Shift"));
        Screens.tap(page(), "Drama");
        assertNotNull(Screens.find(page(), "Blue Steppe"));
    }

    /** S10, S11: banner, row item, row title, category chip and the ad open their screens. */
    @Test
    public void homePagesOpenContentCategoriesAndAds_S10_S11() {
        View page = page();
        Screens.tap(page.findViewById(R.id.pad_vod_viewpager_container), "The Long Road");
        Intent intent = opened();
        assertEquals(VodDetailsActivity.class.getName(), intent.getComponent().getClassName());
        // Each content item passes its id as the contentId extra.
        assertEquals("m1", intent.getStringExtra("contentId"));

        RecyclerView rows = page.findViewById(R.id.pad_vod_content_rv);
        Screens.tap(rows, "Night Shift");
        assertEquals("m2", opened().getStringExtra("contentId"));

        // A row title opens the category screen, whose name arrives under the extra key spelled as
        // the app reads it.
        Screens.tap(rows, "New movies");
        intent = opened();
        assertEquals(VodCategoryActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("movies", intent.getStringExtra("contentId"));
        assertEquals("New movies", intent.getStringExtra("cagetoryname"));

        Screens.tap(page.findViewById(R.id.pad_vod_flowLayout), "Drama");
        intent = opened();
        assertEquals("drama", intent.getStringExtra("contentId"));
        // The chip passes the "vertical" style along with its category id.
        assertEquals("vertical", intent.getStringExtra("style"));

        View ad = rows.getChildAt(2).findViewById(R.id.pad_vod_recommend_type_ad);
        Screens.await(ad::isShown);
        // The ad view is clicked directly because it is found by id rather than by its text.
        ad.performClick();
        intent = opened();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://shop.media-portal.example/tea", intent.getStringExtra("contentId"));
        // The ad tap started exactly one screen, so no intent is left in the queue.
        assertNull(opened());
    }
}
