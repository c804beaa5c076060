package com.ralvivo.pad.android.player;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.receiver.PowerKeyReceiver;
import com.ralvivo.pad.android.utils.AppSettings;

import org.junit.Before;
import org.junit.Test;

import testing.FreshApp;
import testing.Screens;


/** One account, two tablets: the play slot and the heartbeat. */
public class PlaySlotTest extends FreshApp {

    @Before
    public void signIn() {
        Player.signIn();
    }

    /**
     * V21 and V12 (1054): the screen goes off and the play ends (D20); another tablet then plays, so
     * this one meets it on a new play, and its running heartbeat stops the old play with the heart
     * overlay, blocking new plays for a while.
     */
    @Test
    public void v21HeartbeatStopsWhenAnotherTabletPlays() throws Exception {
        Player page = new Player("m3", "", "");
        page.prepared();
        page.controller.pause();
        page.activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Screens.await(() -> {
            try {
                return Player.playOnOtherDevice(SERVER, "m3") == 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        Player second = new Player("m3", "", "");
        assertEquals(second.activity.getString(R.string.ACCOUNT_PLAY_IN_OTHER_DEVICE), second.status());

        idleMainLooper(181_000, MILLISECONDS);
        Screens.await(() -> page.status() != null);
        assertEquals(page.activity.getString(R.string.player_heart_msg), page.status());
        assertTrue(System.currentTimeMillis() - AppSettings.getPlayAuthTimestamp() < 60_000);
    }
}
