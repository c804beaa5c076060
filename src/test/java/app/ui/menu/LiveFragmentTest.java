package app.ui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.activity.HomeActivity;
import com.ralvivo.pad.android.player.live.LiveDetailVideoView;
import com.ralvivo.pad.android.utils.AppSettings;
import com.ralvivo.pad.android.utils.UserSession;
import com.tellato.xmedia.acpi.APIXMediaProduct;
import com.tellato.xmedia.acpi.APIXMediaRecord;
import com.tellato.xmedia.acpi.APIXMediaUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.account.ui.IntentExtras;
import testing.AppState;
import testing.FreshApp;
import testing.Screens;

/** The Live tab (L1-L14) driven as a user from the home screen, against the stand-in server. */
public class LiveFragmentTest extends FreshApp {

    /** Steppe News' daily plan in the stand-in's data: start, name, end. */
    private static final String[][] PLAN = {{"00:00", "Night News", "06:00"}, {"06:00", "Morning", "09:00"},
            {"09:00", "Business", "12:00"}, {"12:00", "Afternoon", "18:00"}, {"18:00", "Evening News", "24:00"}};
    private static final String[][] ARENA_PLAN = {{"00:00", "Replays", "12:00"}, {"12:00", "Live Wrestling", "20:00"},
            {"20:00", "Sports Tonight", "24:00"}};

    private ActivityController<HomeActivity> controller;
    private HomeActivity home;
    private int mark;

    @Before
    public void onWifi() {
        network(true);
    }

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
        Screens.settle();
    }

    /**
     * A new account with the basic package bought, which gives time-shift and catch-up (signed in
     * again to read it); the seeded account, which the other tests share, stays without it.
     */
    private static void signInWithTimeShift() {
        AppState.signInNew(SERVER);
        SERVER.server().markPaid(new APIXMediaProduct().purchase("basic", "", "", "ralvivo", "").orderId);
        UserSession.saveUserInfo(new APIXMediaUser().login(AppSettings.getInstance().getUsername(), "pw12345", false, "", "", "").userInfo);
    }

    private static void network(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** Starts home and taps its Live tab. */
    private void openLive() {
        controller = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
        home = controller.get();
        Screens.settle();
        tap(R.id.rv_nav_layout, "Live");
    }

    private View screen() {
        return home.getWindow().getDecorView();
    }

    /** Taps what shows text below the view id, then lets two seconds pass. */
    private void tap(int id, String text) {
        Screens.tap(home.findViewById(id), text);
        Screens.pass(Duration.ofSeconds(2));
    }

    private List<String> texts(int id) {
        return Screens.texts(home.findViewById(id));
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** Marks where the media asked for from now on starts. */
    private void mark() {
        mark = SERVER.server().mediaRequests().size();
    }

    /** The first media address asked for since mark() that starts with prefix, or null. */
    private String asked(String prefix) {
        List<String> all = SERVER.server().mediaRequests();
        for (String m : all.subList(mark, all.size())) if (m.startsWith(prefix)) return m;
        return null;
    }

    /** The programme list of day tab index (0 = four days back, 4 = today). */
    private RecyclerView dayList(int index) {
        ViewPager pager = home.findViewById(R.id.pad_program_schedule_container);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView().findViewById(R.id.program_schedule_content);
    }

    private static String now(String pattern, int dayOffset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, dayOffset);
        return new SimpleDateFormat(pattern).format(c.getTime());
    }

    /** Steppe News' programme on air. */
    private static String[] onAir() {
        return onAir(PLAN);
    }

    /** The programme of plan on air now. */
    private static String[] onAir(String[][] plan) {
        String[] found = plan[0];
        for (String[] p : plan) if (p[0].compareTo(now("HH:mm", 0)) <= 0) found = p;
        return found;
    }

    /** The titles of the highlighted rows in list. */
    private List<String> highlighted(RecyclerView list) {
        int colour = ContextCompat.getColor(home, R.color.color_44c2d2);
        List<String> lit = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.getBackground() instanceof ColorDrawable && ((ColorDrawable) row.getBackground()).getColor() == colour) {
                lit.add(((TextView) row.findViewById(R.id.tv_program_title)).getText().toString());
            }
        }
        return lit;
    }

    /** Buy on the player's overlay; returns the screen it opens. */
    private Intent buy() {
        Screens.tap(screen(), "Buy");
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals("com.ralvivo.pad.android.activity.SelectPackageActivity", next.getComponent().getClassName());
        return next;
    }

    /** L1, L5, L6, L7: categories, channels, the first channel plays with its programme, seven day tabs, today's on-air row. */
    @Test
    public void liveTabPlaysTheFirstChannelWithItsGuide() {
        AppState.signIn();
        mark();
        openLive();

        assertEquals(List.of("All channels", "Favorites", "News", "Sports"), texts(R.id.live_category_list));
        assertTrue(texts(R.id.live_channel_list).containsAll(List.of("Steppe News", "Arena Sports", "Late Cinema")));
        assertTrue(asked("/media/c1/index.m3u8") != null);
        assertEquals(onAir()[1], text(R.id.pad_channel_name));
        assertEquals(onAir()[0] + " ", text(R.id.pad_channel_des).substring(0, 6));

        TabLayout tabs = home.findViewById(R.id.pad_program_schedule_tab);
        assertEquals(7, tabs.getTabCount());
        assertEquals(4, tabs.getSelectedTabPosition());
        for (int i = 0; i < 7; i++) {
            assertEquals(now("dd/MM", i - 4), ((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.tab_date)).getText().toString());
        }
        assertEquals(List.of(onAir()[1]), highlighted(dayList(4)));
        assertEquals(List.of(), highlighted(dayList(3)));
    }

    /** L2, L10: a category chip replaces the strip (its first channel plays); the favourite icon adds and removes the channel, which the favourites chip lists. */
    @Test
    public void categoriesAndFavouritesReplaceTheStrip() {
        AppState.signInNew(SERVER);
        openLive();
        tap(R.id.live_category_list, "Favorites");
        assertEquals(List.of(), texts(R.id.live_channel_list));
        tap(R.id.live_category_list, "Sports");
        assertEquals(List.of("Arena Sports", onAir(ARENA_PLAN)[1]), texts(R.id.live_channel_list));

        View star = home.findViewById(R.id.channel_favorites);
        star.performClick();
        Screens.settle();
        assertEquals(R.mipmap.me_favorites_selected, shadowOf(star.getBackground()).getCreatedFromResId());
        tap(R.id.live_category_list, "Favorites");
        assertEquals(List.of("Arena Sports", onAir(ARENA_PLAN)[1]), texts(R.id.live_channel_list));
        star.performClick();
        Screens.settle();
        assertEquals(R.mipmap.me_favorites, shadowOf(star.getBackground()).getCreatedFromResId());
        assertTrue(new APIXMediaRecord().getFavorites("live", 0, -1).contents.isEmpty());
    }

    /** A quick horizontal fling across the full-screen live player (dx < 0 swipes left). */
    private void fling(float dx) {
        home.findViewById(R.id.live_fullscreen).performClick();
        View controls = (View) home.findViewById(R.id.live_fullscreen).getRootView().findViewById(R.id.seekBar).getParent();
        while (!(controls instanceof com.ralvivo.pad.android.player.BaseVideoController)) controls = (View) controls.getParent();
        long t = SystemClock.uptimeMillis();
        controls.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        controls.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300 + dx / 2, 200, 0));
        controls.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300 + dx, 200, 0));
        Screens.pass(Duration.ofSeconds(2));
    }

    /** L3, L4, P1: a channel not bought switches the guide and offers its packages; a swipe steps back along the strip. */
    @Test
    public void channelNotBoughtOffersItsPackagesAndSwipesStep() {
        AppState.signIn();
        openLive();
        mark();
        tap(R.id.live_channel_list, "Arena Sports");
        assertTrue(Screens.texts(dayList(4)).contains("Live Wrestling"));
        assertNull(asked("/media/c2/"));
        Intent buy = buy();
        assertEquals("live-c2", buy.getStringExtra("contentId"));
        assertEquals("live", buy.getStringExtra("type"));

        mark();
        fling(-400);
        assertTrue(asked("/media/c1/index.m3u8") != null);
        assertEquals(onAir()[1], text(R.id.pad_channel_name));
    }

    /** L12: a locked channel asks the PIN first, on every visit; a wrong one keeps it closed, the account's PIN goes on to authorise; the channels after it play. */
    @Test
    public void lockedChannelAsksThePin() {
        AppState.signIn();
        openLive();
        tap(R.id.live_channel_list, "Late Cinema");
        android.app.Dialog pin = ShadowDialog.getLatestDialog();
        assertTrue(pin.isShowing());
        EditText code = pin.findViewById(R.id.pin_code).findViewById(R.id.edit_text_view);
        code.setText("9999");
        pin.findViewById(R.id.pin_submit).performClick();
        assertTrue(pin.isShowing());
        code.setText("1234");
        pin.findViewById(R.id.pin_submit).performClick();
        Screens.pass(Duration.ofSeconds(2));
        assertFalse(pin.isShowing());
        assertEquals("live-c3", buy().getStringExtra("contentId"));

        for (int visit = 0; visit < 2; visit++) {
            mark();
            tap(R.id.live_channel_list, "Steppe News");
            assertTrue(asked("/media/c1/index.m3u8") != null);
            tap(R.id.live_channel_list, "Late Cinema");
            assertTrue(pin.isShowing());
        }
    }

    /** L8, L9: with time-shift, a past programme catches up, the seek bar shifts live, the on-air row goes back to live; a finished catch-up goes on with the next programme. */
    @Test
    public void pastProgrammesAndTimeShiftPlayWithTheRight() {
        signInWithTimeShift();
        openLive();
        TabLayout tabs = home.findViewById(R.id.pad_program_schedule_tab);
        tabs.getTabAt(3).select();
        Screens.pass(Duration.ofSeconds(1));
        mark();
        dayList(3).scrollToPosition(4);
        Screens.settle();
        Screens.tap(dayList(3), "Evening News");
        Screens.pass(Duration.ofSeconds(2));
        assertTrue(SERVER.server().mediaRequests().toString(), asked("/media/c1/catchup.m3u8?start=") != null);
        assertEquals(List.of("Evening News"), highlighted(dayList(3)));

        mark();
        ((LiveDetailVideoView) home.findViewById(R.id.pad_channel_player)).onCompletion();
        Screens.pass(Duration.ofSeconds(2));
        boolean nightEnded = now("HH:mm", 0).compareTo(PLAN[0][2]) >= 0;
        assertEquals(nightEnded, asked("/media/c1/catchup.m3u8?start=") != null);
        assertEquals(!nightEnded, asked("/media/c1/index.m3u8") != null);
        assertEquals(nightEnded ? 4 : 3, tabs.getSelectedTabPosition());

        tabs.getTabAt(4).select();
        dayList(4).scrollToPosition(java.util.Arrays.asList(PLAN).indexOf(onAir()));
        Screens.pass(Duration.ofSeconds(1));
        mark();
        Screens.tap(dayList(4), onAir()[1]);
        Screens.pass(Duration.ofSeconds(2));
        assertTrue(asked("/media/c1/index.m3u8") != null);

        mark();
        SeekBar bar = home.findViewById(R.id.seekBar);
        bar.setProgress(500);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        Screens.pass(Duration.ofSeconds(2));
        assertTrue(asked("/media/c1/index.m3u8?offset=43200") != null);
    }

    /** L9, L8 without the right: the seek bar snaps back and offers time-shift packages; a past programme too. */
    @Test
    public void timeShiftWithoutTheRightOffersPackages() {
        AppState.signInNew(SERVER);
        openLive();
        mark();
        SeekBar bar = home.findViewById(R.id.seekBar);
        bar.setProgress(500);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        Screens.pass(Duration.ofSeconds(1));
        assertEquals(1000, bar.getProgress());
        assertTrue(Screens.texts(screen()).contains("Buy a package to watch past programmes"));
        assertEquals("timeshift", buy().getStringExtra("type"));
        assertNull(asked("/media/c1/index.m3u8?offset"));
    }

    /** L13: the hidden tab stops playing and lifts the secure flag; shown again it plays under the flag. */
    @Test
    public void hiddenTabStopsAndShownTabPlays() {
        AppState.signIn();
        openLive();
        int secure = WindowManager.LayoutParams.FLAG_SECURE;
        assertEquals(secure, home.getWindow().getAttributes().flags & secure);
        tap(R.id.rv_nav_layout, "Home");
        assertEquals(0, home.getWindow().getAttributes().flags & secure);
        assertTrue(LiveFragment.paused);
        mark();
        tap(R.id.rv_nav_layout, "Live");
        assertEquals(secure, home.getWindow().getAttributes().flags & secure);
        assertFalse(LiveFragment.paused);
        assertTrue(asked("/media/c1/index.m3u8") != null);
    }

    /** L14 (S23): a live link opens the Live tab on its channel. */
    @Test
    public void liveLinkOpensItsChannel() {
        AppState.signIn();
        controller = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
        home = controller.get();
        Screens.settle();
        controller.newIntent(new Intent().putExtra(IntentExtras.EXTRA_LIVE_FLAG, true).putExtra(IntentExtras.EXTRA_LIVE_CHANNEL_ID, "c2"));
        Screens.pass(Duration.ofSeconds(3));
        assertTrue(Screens.texts(dayList(4)).contains("Live Wrestling"));
        assertEquals("live-c2", buy().getStringExtra("contentId"));
        mark();
        fling(-400);
        assertEquals(onAir()[1], text(R.id.pad_channel_name));
        assertTrue(asked("/media/c1/index.m3u8") != null);
    }

    /** L4: offline, a channel waits and is authorised once the network is back; within the play limit after a heartbeat refusal it shows the heart notice. */
    @Test
    public void playWaitsForTheNetworkAndTheHeartLimit() {
        AppState.signIn();
        openLive();
        network(false);
        tap(R.id.live_channel_list, "Arena Sports");
        assertFalse(Screens.texts(screen()).contains("Buy"));
        network(true);
        Screens.pass(Duration.ofSeconds(2));
        assertTrue(Screens.texts(screen()).contains("Buy"));

        AppSettings.savePlayAuthTimestamp(System.currentTimeMillis());
        mark();
        tap(R.id.live_channel_list, "Steppe News");
        assertTrue(Screens.texts(screen()).toString(), Screens.texts(screen()).contains(home.getString(R.string.player_heart_msg)));
        assertNull(asked("/media/"));
    }
}
