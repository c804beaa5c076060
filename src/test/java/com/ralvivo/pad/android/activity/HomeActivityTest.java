package com.ralvivo.pad.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.player.live.LiveViewManager;
import com.ralvivo.pad.android.utils.AppSettings;
import com.tellato.xmedia.acpi.APIXMediaSMS;
import com.tellato.xmedia.requester.XMediaApiUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.account.ui.IntentExtras;
import app.account.ui.StartupDialog;
import app.ui.menu.LiveFragment;
import app.ui.menu.MeFragment;
import app.ui.menu.RecommendFragment;
import app.ui.menu.VodFragment;
import reset.ResetHelper;
import testing.AppState;
import testing.FreshApp;
import testing.Screens;
import testing.StandInServer;

/** The start and the home screen (JOBS S2-S5, S16-S18, S21-S25), against the stand-in server. */
public class HomeActivityTest extends FreshApp {

    static ActivityController<HomeActivity> start(Intent intent) {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        Screens.settle();
        return home;
    }

    static View screen(ActivityController<HomeActivity> home) {
        return home.get().getWindow().getDecorView();
    }

    static Fragment shownPage(HomeActivity home) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment.getId() == R.id.home_content && !fragment.isHidden()) {
                return fragment;
            }
        }
        return null;
    }

    /** S3: the top menu from the server, the home menu's page shown, config and menus stored. */
    @Test
    public void homeLoadsTheMenuAndTheHomePage_S3() {
        ActivityController<HomeActivity> home = start(new Intent());
        View screen = screen(home);
        for (String menu : Arrays.asList("Home", "Movies", "Kids", "Documentary", "Live", "Me")) {
            assertNotNull(menu, Screens.find(screen, menu));
        }
        assertFalse(screen.findViewById(R.id.net_error_layout).isShown());
        assertTrue(shownPage(home.get()) instanceof RecommendFragment);
        assertEquals(6, AppSettings.getInstance().getVodDuration());
        assertEquals(10, AppSettings.getInstance().getPlayerLimitDuration());
        assertEquals(6, AppSettings.getHomeMenuData().size());
    }

    /** S3: a menu that fails three times signs the user out; home keeps asking until it comes. */
    @Test
    public void menuThatKeepsFailingSignsOut_S3() throws IOException {
        AppState.signIn();
        List<ActivityController<HomeActivity>> home = new ArrayList<>();
        StandInServer.withApi(null, () -> {
            home.add(Robolectric.buildActivity(HomeActivity.class).setup());
            Screens.await(() -> !AppSettings.getInstance().isActive());
        });
        Screens.await(() -> Screens.find(screen(home.get(0)), "Movies") != null);
    }

    /** S3: a launch that only brings the running task to the front closes the copy of home it made. */
    @Test
    public void broughtToFrontLaunchCloses_S3() {
        ActivityController<HomeActivity> home = start(new Intent().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
        assertTrue(home.get().isFinishing());
        home.destroy();
    }

    /** S2: first start, five posters over the home screen; the server's poster is kept for the next start. */
    @Test
    public void firstStartShowsThePostersWhileHomeLoads_S2() {
        StartupDialog.dismissed = false;
        ActivityController<HomeActivity> home = start(new Intent());
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        ViewPager posters = splash.findViewById(R.id.main_poster_viewpager);
        assertEquals(5, posters.getAdapter().getCount());
        assertNotNull(Screens.find(screen(home), "Movies"));
        assertFalse(AppSettings.getInstance().isFirstOpen());
        assertEquals("https://img.media-portal.example/start.jpg", AppSettings.getInstance().getAdPoster());
        assertEquals(5, AppSettings.getInstance().getDuration());

        posters.setCurrentItem(4, false);
        posters.beginFakeDrag();
        posters.fakeDragBy(-200);
        posters.endFakeDrag();
        Screens.settle();
        assertFalse(splash.isShowing());
        assertTrue(StartupDialog.dismissed);
    }

    /** S2, S23: a later start shows the stored poster with a countdown; skipping it opens the launch intent's content. */
    @Test
    public void laterStartCountsDownTheStoredPosterThenOpensTheLaunchIntent_S2() throws IOException {
        AppSettings settings = AppSettings.getInstance();
        settings.setFirstOpen(false);
        // The poster the previous start stored, on an image host of this test: the data's hosts cannot be reached.
        HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/mipmap-mdpi/mob_poster_1.png"));
        images.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        images.start();
        settings.setAdPoster("http://127.0.0.1:" + images.getAddress().getPort() + "/start.png");
        settings.setDuration(5);
        StartupDialog.dismissed = false;
        start(new Intent().putExtra("type", "vod").putExtra("contentId", "m1").putExtra("sort", "2"));
        Dialog splash = ShadowDialog.getLatestDialog();
        View countDown = splash.findViewById(R.id.main_count_down_layout);
        Screens.await(countDown::isShown);
        // The countdown starts at the stored 5 s and ticks each second of real time (a Timer).
        int left = Integer.parseInt(((TextView) splash.findViewById(R.id.main_time)).getText().toString());
        assertTrue(left > 0 && left <= 5);

        countDown.performClick();
        Screens.settle();
        assertFalse(splash.isShowing());
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VodDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("m1", opened.getStringExtra("contentId"));
        assertEquals("2", opened.getStringExtra("playsort"));
        images.stop(0);
    }

    /** S2: a stored poster that never arrives closes the splash after about 5 s; back on it leaves the app. */
    @Test
    public void splashGivesUpWaitingForThePosterAndBackLeaves_S2() {
        AppSettings.getInstance().setFirstOpen(false);
        StartupDialog.dismissed = false;
        ActivityController<HomeActivity> home = start(new Intent());
        Dialog splash = ShadowDialog.getLatestDialog();
        Screens.pass(Duration.ofSeconds(4));
        assertTrue(splash.isShowing());
        Screens.pass(Duration.ofSeconds(3));
        assertFalse(splash.isShowing());

        StartupDialog.dismissed = false;
        home = start(new Intent());
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(home.get().isFinishing());
    }

    /** S4: offline, the error panel; back leaves, refresh once online loads home and the splash; later offline starts show the stored menus. */
    @Test
    public void offlineStartShowsTheErrorPanel_S4() {
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo online = ((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        StartupDialog.dismissed = false;
        ActivityController<HomeActivity> home = start(new Intent());
        assertNotNull(Screens.find(screen(home), "No network connection"));
        Screens.tap(screen(home), "Back");
        assertTrue(home.get().isFinishing());

        home = start(new Intent());
        assertNull(Screens.find(screen(home), "Movies"));
        network.setActiveNetworkInfo(online);
        Screens.tap(screen(home), "Refresh");
        assertEquals(1, Collections.frequency(Screens.texts(screen(home)), "Movies"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        network.setActiveNetworkInfo(null);
        home = start(new Intent());
        assertNotNull(Screens.find(screen(home), "Movies"));
    }

    /** S5: the top menu switches pages: child menus as tabs, the Me page; Live asks a signed-out user to sign in. */
    @Test
    public void topMenuSwitchesPages_S5() {
        ActivityController<HomeActivity> home = start(new Intent());
        Screens.tap(screen(home), "Movies");
        assertTrue(shownPage(home.get()) instanceof VodFragment);
        assertNotNull(Screens.find(screen(home), "Action"));
        assertNotNull(Screens.find(screen(home), "Drama"));
        Screens.tap(screen(home), "Me");
        assertTrue(shownPage(home.get()) instanceof MeFragment);
        Screens.tap(screen(home), "Home");
        assertTrue(shownPage(home.get()) instanceof RecommendFragment);

        Screens.tap(screen(home), "Live");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shownPage(home.get()) instanceof RecommendFragment);
        AppState.signIn();
        Screens.tap(screen(home), "Live");
        assertTrue(shownPage(home.get()) instanceof LiveFragment);
    }

    /** S16: the unread count on the bell at each resume and from the poller; none signed out. */
    @Test
    public void unreadBadgeFollowsTheServer_S16() {
        ActivityController<HomeActivity> home = start(new Intent());
        TextView badge = home.get().findViewById(R.id.iv_home_notification_number);
        assertFalse(badge.isShown());

        AppState.signInNew(SERVER);
        home = start(new Intent());
        badge = home.get().findViewById(R.id.iv_home_notification_number);
        assertTrue(badge.isShown());
        assertEquals("2", badge.getText().toString());
        assertEquals(0, new APIXMediaSMS().markMessageRead("m2").resultCode);
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        Screens.settle();
        assertEquals("1", badge.getText().toString());
    }

    /** S17, S18: the bell lists the messages, newest first; one opens its details. Signed out it asks to sign in. */
    @Test
    public void notificationsListOpensAMessage_S17_S18() {
        ActivityController<HomeActivity> home = start(new Intent());
        home.get().findViewById(R.id.iv_home_notification).performClick();
        Screens.settle();
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.notification_rv_content));

        AppState.signInNew(SERVER);
        home = start(new Intent());
        home.get().findViewById(R.id.iv_home_notification).performClick();
        Screens.settle();
        View list = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals(Arrays.asList("Notifications", "Maintenance", day.format(new Date(1706745600000L)), "Welcome", day.format(new Date(1704067200000L))),
                Screens.texts(list));
        Screens.tap(list, "Maintenance");
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NotificationDetailsActivity.class.getName(), opened.getComponent().getClassName());

        NotificationDetailsActivity details = Robolectric.buildActivity(NotificationDetailsActivity.class, opened).setup().get();
        List<String> texts = Screens.texts(details.getWindow().getDecorView());
        assertTrue(texts.containsAll(Arrays.asList("Maintenance", day.format(new Date(1706745600000L)),
                "The service is serviced on Sunday from 02:00 to 03:00.")));
    }

    /** S21: the chosen background on home (also when changed elsewhere) and on other screens. */
    @Test
    public void backgroundFollowsTheChosenTheme_S21() {
        AppSettings.getInstance().setBackgroundColor(1);
        ActivityController<HomeActivity> home = start(new Intent());
        assertEquals(R.mipmap.mobi_bg, background(home.get()));
        AppSettings.getInstance().setBackgroundColor(2);
        home.pause().resume();
        assertEquals(R.mipmap.mobi_bg2, background(home.get()));
        AppSettings.getInstance().setBackgroundColor(3);
        assertEquals(R.mipmap.mobi_bg3, background(Robolectric.buildActivity(NotificationDetailsActivity.class).setup().get()));
    }

    private static int background(Activity activity) {
        return shadowOf(activity.findViewById(R.id.root_view).getBackground()).getCreatedFromResId();
    }

    /** S22: back first leaves a full-screen live player; then it warns; a second back within 2 s ends the app. */
    @Test
    public void backTwiceLeaves_S22() {
        AppState.signIn();
        ActivityController<HomeActivity> home = start(new Intent());
        Screens.tap(screen(home), "Live");
        Screens.tap(screen(home), "Continue");
        Screens.await(() -> LiveViewManager.instance().getCurrentVideoPlayer() != null);
        home.get().findViewById(R.id.live_fullscreen).performClick();
        Screens.settle();
        assertTrue(LiveViewManager.instance().getCurrentVideoPlayer().isFullScreen());
        home.get().onBackPressed();
        Screens.settle();
        assertFalse(LiveViewManager.instance().getCurrentVideoPlayer().isFullScreen());
        assertNull(ShadowToast.getLatestToast());

        ShadowProcess.clearKilledProcesses();
        home.get().onBackPressed();
        assertEquals(home.get().getString(R.string.back), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        home.get().onBackPressed();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** S23: push and intent links: the live tab on a channel, a VOD page, subscriptions; a message link marks it read. */
    @Test
    public void linksOpenTheirScreens_S23() {
        AppSettings.getInstance().setLanguage("mn_MN");
        AppState.signInNew(SERVER);
        ActivityController<HomeActivity> home = start(new Intent());
        home.newIntent(new Intent().putExtra(IntentExtras.IS_LIVE, true).putExtra(IntentExtras.CHANNEL_ID, "c2"));
        Screens.settle();
        assertTrue(shownPage(home.get()) instanceof LiveFragment);
        // The live page plays the linked channel: its programme guide shows.
        assertTrue(Screens.texts(shownPage(home.get()).getView()).contains("Naadam qualifiers."));

        home.newIntent(new Intent().putExtra("extra_str", "{type=vod, contentId=m2, sort=1, messageId=m1}"));
        Screens.settle();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VodDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("m2", opened.getStringExtra("contentId"));
        assertEquals("1", new APIXMediaSMS().getUnReadMessagesNumber().count);

        home.newIntent(new Intent().putExtra("type", "subscription"));
        assertEquals(SubscriptionPortfolioActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /** S24: the sign-in broadcast restarts home without animation. */
    @Test
    public void signInBroadcastRestartsHome_S24() {
        ActivityController<HomeActivity> home = start(new Intent());
        ResetHelper.reset(home.get());
        Screens.settle();
        assertTrue(home.get().isFinishing());
        Intent restarted = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), restarted.getComponent().getClassName());
        assertTrue((restarted.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);
    }

    /** S25: a session the server no longer knows: the message for its code, then the sign-in prompt. */
    @Test
    public void endedSessionAsksToSignInAgain_S25() {
        AppState.signIn();
        XMediaApiUtil.setUserToken("ended");
        XMediaApiUtil.setAccessToken("ended");
        ActivityController<HomeActivity> home = start(new Intent());
        assertEquals(home.get().getString(R.string.TOKEN_USELESS), ShadowToast.getTextOfLatestToast());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.sign_in_btn));
    }
}
