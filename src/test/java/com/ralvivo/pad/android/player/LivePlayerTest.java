/*
 * Tests LivePlayer driving a LiveDetailVideoView in the live fragment's layout, set up by hand on
 * a plain AppCompatActivity. It plays the first channel from the live API, then walks the
 * controller: loading speed, battery icon, full screen, clock, settings, lock, error and retry.
 * The view's callbacks are called directly for preparation and errors, and idling the main looper
 * runs what the player posts. Stopping play must post the counted play seconds to the test server.
 */
package com.ralvivo.pad.android.player;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.player.live.LiveDetailVideoView;
import com.ralvivo.pad.android.player.live.LivePlayer;
import com.tellato.xmedia.acpi.APIXMediaLive;

import org.junit.Test;

import testing.FreshApp;
import testing.Screens;
import org.robolectric.Robolectric;


public class LivePlayerTest extends FreshApp {

    /**
     * L11, D22: the live tab's player as LiveFragment joins it: loading speed, the controller's clock,
     * full screen, settings, lock and retry; playing counts the seconds that leaving posts (V22).
     */
    @Test
    public void l11LiveControllerAndPlayTime() throws Exception {
        Player.signIn();
        AppCompatActivity home = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        home.setContentView(R.layout.fragment_live_layout);
        LiveDetailVideoView video = home.findViewById(R.id.pad_channel_player);
        // The handler runs on the main looper, so idleMainLooper with a duration advances what
        // LivePlayer posts to it.
        LivePlayer live = new LivePlayer(home, video, new Handler(Looper.getMainLooper()));
        // The two TextViews are outside the layout and only receive what the player writes to
        // them.
        live.setChannelInfo(new APIXMediaLive().queryAllChannel(0, 30, "").channels.get(0),
                new TextView(home), new TextView(home));
        Screens.await(() -> video.getPlayUrl() != null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.speed_view).getVisibility());
        // D22: the battery level in the controls' top bar
        home.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 47).putExtra("scale", 100));
        idleMainLooper();
        ImageView battery = home.findViewById(R.id.battery);
        assertEquals(R.mipmap.video_ic_action_battery_50, shadowOf(battery.getDrawable()).getCreatedFromResId());

        video.onPrepared();
        idleMainLooper();
        assertEquals(3, video.mCurrentState);
        home.findViewById(R.id.live_fullscreen).performClick();
        assertTrue(video.isFullScreen());
        // One simulated second lets the controller's clock update; total_time must then read as
        // two digits, colon, two digits, colon, two digits.
        idleMainLooper(1000, MILLISECONDS);
        assertTrue(((TextView) home.findViewById(R.id.total_time)).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        home.findViewById(R.id.live_setting).performClick();
        assertTrue(home.findViewById(R.id.live_setting_layout).isShown());
        // The settings list offers exactly one quality for this channel.
        assertEquals(1, ((RecyclerView) home.findViewById(R.id.quality)).getAdapter().getItemCount());
        home.findViewById(R.id.setting_bg).performClick();
        // While locked, back is consumed and full screen is kept; after unlocking, back returns
        // true and leaves full screen.
        home.findViewById(R.id.lock_screen).performClick();
        assertTrue(video.onBackPressed());
        assertTrue(video.isFullScreen());
        home.findViewById(R.id.lock_screen).performClick();
        assertTrue(video.onBackPressed());
        assertFalse(video.isFullScreen());

        // Two errors in a row must bring up the error layout; retry hides it, and a new onPrepared
        // returns the view to state 3.
        video.onError();
        video.onError();
        assertTrue(home.findViewById(R.id.error_layout).isShown());
        home.findViewById(R.id.live_error_retry).performClick();
        assertFalse(home.findViewById(R.id.error_layout).isShown());
        video.onPrepared();
        idleMainLooper();
        assertEquals(3, video.mCurrentState);

        // The server count is read before two more seconds of play, so stopping must raise it
        // above this value.
        long before = SERVER.server().playedSeconds(Player.ACCOUNT);
        idleMainLooper(2000, MILLISECONDS);
        // stopPlay(true) sends the played seconds; the wait lasts until the server has recorded
        // them.
        live.stopPlay(true);
        Screens.await(() -> SERVER.server().playedSeconds(Player.ACCOUNT) > before);
    }
}
