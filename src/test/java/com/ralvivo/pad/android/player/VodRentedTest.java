package com.ralvivo.pad.android.player;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.player.widget.ResizeSurfaceView;
import com.ralvivo.pad.android.utils.AppSettings;

import org.junit.Before;
import org.junit.Test;

import testing.FreshApp;
import testing.Screens;


/** Titles rented for the test: a region-locked episode (V12) and a title with a pre-roll (V15). */
public class VodRentedTest extends FreshApp {

    @Before
    public void signIn() {
        Player.signIn();
    }

    /** V12 branches: a title outside the device's area (1051), and re-authorising too soon after a heartbeat stop. */
    @Test
    public void v12AreaAndThrottleStopBeforePlaying() {
        Player.rent(SERVER.server(), "s1");
        Player area = new Player("s1", "", "3");
        assertEquals(area.activity.getString(R.string.AREA_NO_SUPPORT_PLAY), area.status());
        assertNull(area.video.getPlayUrl());

        AppSettings.getInstance().setPlayerLimitDuration(10);
        AppSettings.savePlayAuthTimestamp(System.currentTimeMillis() - 60_000);
        Player throttled = new Player("m3", "", "");
        assertEquals(throttled.activity.getString(R.string.player_heart_msg), throttled.status());
        assertNull(throttled.video.getPlayUrl());
    }

    /** V15: a bought title with ads plays its pre-roll first; the ad's end is reported and the title plays. */
    @Test
    public void v15PreRollBeforeTheTitle() {
        Player.rent(SERVER.server(), "m1");
        Player page = new Player("m1", "", "");
        Screens.await(() -> page.video.getPlayUrl() != null);

        assertFalse(page.view(R.id.vod_ad_player).isShown());
        assertTrue(page.video.getPlayUrl().endsWith("/m1/1080.m3u8"));
        Screens.await(() -> !SERVER.server().adReports().isEmpty());
        assertEquals("ad-start-1", SERVER.server().adReports().get(0).get("adId").getAsString());
        assertEquals("The Long Road", SERVER.server().adReports().get(0).get("name").getAsString());
    }
}
