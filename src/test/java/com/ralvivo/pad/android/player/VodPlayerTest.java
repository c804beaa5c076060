/*
 * Drives the VOD details page through the Player helper, one playback rule per test. Each test
 * opens one or more pages and then stands in for the engine by calling prepared, onCompletion or
 * onError itself. It advances the Robolectric main looper so that delayed work such as preview
 * checks, speed sampling and play-time posts can run. Results are read from the video view's
 * fields, from which views are shown, from the activities started, and from the played seconds
 * that SERVER records. The play-time tests read SERVER's count before they open a page, so only
 * the seconds of that test are measured.
 */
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
import testing.StandInServer;


/**
 * FreshApp provides SERVER, whose played-seconds count the recording tests compare against.
 */
public class VodPlayerTest extends FreshApp {

    @Before
    public void signIn() {
        // This resets the app before each test. It allows mobile data without a prompt, stops any
        // heartbeat and clears the play-time record, so nothing carries over from the test before.
        // v19 turns the prompt back on for itself.
        Player.signIn();
    }

    /** V12: an authorised title plays its default quality with the AES cookie and resumes where it was left. */
    @Test
    public void v12AuthorisedTitlePlaysFromTheResumePoint() {
        // The extras are the resume point "42" and episode "1". The assertion at the end shows
        // that "42" is read as seconds: 42 becomes a position of 42_000 ms.
        Player page = new Player("s1", "42", "1");

        assertTrue(page.video.getPlayUrl().endsWith("/s1e1/720.m3u8"));
        assertEquals("aes128", page.video.mCode);
        assertTrue(page.video.mAuthUrl.startsWith("playCode="));
        // The quality list has two rows. v18 shows that row 1 is 480P, so 720, the quality first
        // played, is the other row.
        assertEquals(2, ((RecyclerView) page.view(R.id.quality)).getAdapter().getItemCount());
        // This state is read before the engine reports ready. It is also the state that the error
        // retry in v17 returns to.
        assertEquals(1, page.video.mCurrentState);

        // Runs main-looper work that is due within 200 ms before the engine reports ready, so the
        // resume seek is checked after that work.
        idleMainLooper(200, MILLISECONDS);
        page.prepared();
        assertEquals(3, page.video.mCurrentState);
        assertEquals(42_000, page.video.getCurrentPosition());
    }

    /** V14: an episode picked on the page starts from the progress saved for it. */
    @Test
    public void v14PickedEpisodeStartsFromItsProgress() throws Exception {
        // Sets playProgress "30" on the first episode of the fourth content in the served data.
        // The test then expects 30_000 ms on a URL ending /s1e1/, so that entry is s1's episode 1.
        StandInServer.withApi(data -> data.getAsJsonArray("contents").get(3).getAsJsonObject().getAsJsonArray("episodes")
                .get(0).getAsJsonObject().addProperty("playProgress", "30"), () -> {
            Player.signIn();
            // The page opens on episode 2 with no resume point, so the saved progress can only
            // come from picking episode 1 below.
            Player page = new Player("s1", "", "2");
            page.prepared();
            // Taps the view whose text is "1", which is the episode 1 entry in the page's episode
            // list.
            Screens.tap(page.activity.getWindow().getDecorView(), "1");
            Screens.await(() -> page.video.getPlayUrl().endsWith("/s1e1/720.m3u8"));
            idleMainLooper(200, MILLISECONDS);
            page.prepared();
            // The saved progress of "30" seconds becomes a start position of 30_000 ms.
            assertEquals(30_000, page.video.getCurrentPosition());
        });
    }


    /** V13: a title not bought plays as a preview up to the preview length, then offers the rental. */
    @Test
    public void v13PreviewEndsInTheRentalOffer() {
        // Sets the preview length to 6. The preview label shows it as " 6 ", with the spaces, and
        // the seek to 6_000 ms below reaches its end.
        AppSettings.getInstance().setVodDuration(6);
        Player page = new Player("m1", "", "");

        assertTrue(page.video.getPlayUrl().endsWith("/m1/1080.m3u8"));
        assertTrue(page.video.isPreView());
        assertTrue(page.view(R.id.pre_item).isShown());
        assertEquals(" 6 ", ((TextView) page.view(R.id.pre_time)).getText().toString());

        page.prepared();
        page.video.seekTo(6_000);
        // One second of looper time lets the preview check notice the position and stop playback
        // with the rental offer.
        idleMainLooper(1000, MILLISECONDS);
        assertEquals(page.activity.getString(R.string.vod_watch_after_rental), page.status());
        assertEquals(0, page.video.mCurrentState);

        // OK on the offer starts the rental screen for the same title, with type "vod".
        page.click(R.id.status_ok);
        Intent rent = shadowOf(page.activity).getNextStartedActivity();
        assertEquals("m1", rent.getStringExtra("contentId"));
        assertEquals("vod", rent.getStringExtra("type"));
    }

    /** V14: the end of an episode plays the next one; the end of a single title offers replay. */
    @Test
    public void v14NextEpisodeAndReplay() {
        Player series = new Player("s1", "", "1");
        series.prepared();
        // The test triggers the end of the episode by hand. The wait passes once the next episode,
        // titled "Rain" in the data, has become the title.
        series.video.onCompletion();
        Screens.await(() -> "Rain".equals(series.video.getTitle()));

        Player single = new Player("m3", "", "");
        single.prepared();
        // For m3, which has no episodes, the end of playback shows the replay button.
        single.video.onCompletion();
        idleMainLooper();
        assertTrue(single.view(R.id.player_replay).isShown());
    }


    /** V17: play/pause, full screen, lock, back, error retry and the speed label. */
    @Test
    public void v17Controls() {
        Player page = new Player("s1", "", "1");
        // The speed label is visible before the engine is ready. One second of looper time gives
        // it its first reading, which ends in "KB/s".
        assertEquals(View.VISIBLE, page.view(R.id.speed_view).getVisibility());
        idleMainLooper(1000, MILLISECONDS);
        assertTrue(((TextView) page.view(R.id.speed_view)).getText().toString().endsWith("KB/s"));

        page.prepared();
        // While playing, the play button is selected. Each click toggles between state 3 and state
        // 4 and flips the selection.
        assertTrue(page.view(R.id.player_play).isSelected());
        page.click(R.id.player_play);
        assertEquals(4, page.video.mCurrentState);
        assertFalse(page.view(R.id.player_play).isSelected());
        page.click(R.id.player_play);
        assertEquals(3, page.video.mCurrentState);

        page.click(R.id.fullscreen);
        assertTrue(page.video.isFullScreen());
        // With the screen locked, back neither closes the page nor leaves full screen. After
        // unlocking, the first back leaves full screen and clears SYSTEM_UI_FLAG_FULLSCREEN, and
        // only a second back finishes the page.
        page.click(R.id.lock_screen);
        assertFalse(page.back());
        assertTrue(page.video.isFullScreen());
        page.click(R.id.lock_screen);
        assertFalse(page.back());
        assertFalse(page.video.isFullScreen());
        assertEquals(0, page.activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertTrue(page.back());

        // The first error shows no error layout; only the second one does. Retry hides the layout
        // and returns the player to the state of a newly opened page.
        page.video.onError();
        assertFalse(page.view(R.id.error_layout).isShown());
        page.video.onError();
        assertTrue(page.view(R.id.error_layout).isShown());
        page.click(R.id.vod_error_retry);
        assertFalse(page.view(R.id.error_layout).isShown());
        assertEquals(1, page.video.mCurrentState);
    }

    /** V18: the settings panel switches quality at the same position, subtitles, audio and the picture ratio. */
    @Test
    public void v18SettingsPanel() {
        Player page = new Player("s1", "30", "1");
        idleMainLooper(200, MILLISECONDS);
        page.prepared();
        // Opening settings also switches to full screen, and the settings panel is shown there.
        page.click(R.id.player_setting);
        assertTrue(page.video.isFullScreen());
        assertTrue(page.view(R.id.setting_layout).isShown());

        // Row 1 of the quality list saves "480P" and reloads the 480 stream, keeping the 30_000 ms
        // position. Subtitles are turned on and back off, and the audio track is changed; none of
        // these moves the position.
        page.clickItem(R.id.quality, 1);
        assertEquals("480P", AppSettings.getInstance().getQualityCode());
        assertTrue(page.video.getPlayUrl().endsWith("/s1e1/480.m3u8"));
        assertEquals(30_000, page.video.getCurrentPosition());
        page.clickItem(R.id.subtitle, 1);
        page.clickItem(R.id.subtitle, 0);
        page.clickItem(R.id.audios, 1);
        assertEquals(30_000, page.video.getCurrentPosition());

        // Row 3 of the picture-ratio list gives 4:3. For a height of 300, the width must be 4 *
        // 300 / 3 = 400. The tolerance of 1 allows for integer rounding of the measured size.
        page.clickItem(R.id.screen, 3);
        ResizeSurfaceView surface = page.find(ResizeSurfaceView.class);
        assertEquals(4 * surface.getMeasuredHeight() / 3, surface.getMeasuredWidth(), 1);
    }

    /** V19: on mobile data the player asks first; no ends the page, yes plays and is remembered. */
    @Test
    public void v19MobileDataAsksFirst() {
        // This undoes the setting made by signIn, so playback on mobile data prompts again and no
        // URL is set until the user answers.
        AppSettings.getInstance().setNetMobileRemind(false);
        Player declined = new Player("s1", "", "1");
        assertEquals(declined.activity.getString(R.string.player_net_mobile_allow_msg), declined.status());
        assertNull(declined.video.getPlayUrl());
        declined.click(R.id.status_cancel);
        assertTrue(declined.activity.isFinishing());

        // The second page prompts as well. OK saves mobile data as allowed and starts the 720
        // stream.
        Player page = new Player("s1", "", "1");
        page.click(R.id.status_ok);
        assertTrue(AppSettings.getInstance().isNetMobile());
        assertTrue(page.video.getPlayUrl().endsWith("/s1e1/720.m3u8"));
    }

    /** V20: with skip intro on, an episode starts after its titles; off, it starts at 0. */
    @Test
    public void v20SkipIntro() {
        // Skip intro is on without being set in this test, and episode 1 starts 60 s in. With it
        // turned off, the same episode starts at 0.
        Player page = new Player("s1", "", "1");
        page.prepared();
        assertEquals(60_000, page.video.getCurrentPosition());

        AppSettings.getInstance().setSkipIntro(false);
        Player again = new Player("s1", "", "1");
        again.prepared();
        assertEquals(0, again.video.getCurrentPosition());
    }

    /** V22: the seconds played go to the server when the episode changes, which ends that play. */
    @Test
    public void v22PlayTimeIsRecorded() {
        // The baseline comes before the page opens, so only this play's seconds are counted.
        long before = SERVER.server().playedSeconds(Player.ACCOUNT);
        Player page = new Player("s1", "", "1");
        page.prepared();
        idleMainLooper(5_000, MILLISECONDS);
        // Picking episode 2 ends the current play, and that is what posts its seconds.
        Screens.tap(page.activity.getWindow().getDecorView(), "2");
        Screens.await(() -> SERVER.server().playedSeconds(Player.ACCOUNT) > before);
        long played = SERVER.server().playedSeconds(Player.ACCOUNT) - before;
        // About 5 s of looper time passed before the switch. The range of 1 to 6 gives slack for
        // rounding and start-up on both sides, and the message shows the actual count.
        assertTrue(played + " s", played >= 1 && played <= 6);
    }

    /** D19: after the home key, the page going to the background posts the seconds played so far. */
    @Test
    public void d19HomeKeyRecordsOnLeaving() {
        long before = SERVER.server().playedSeconds(Player.ACCOUNT);
        Player page = new Player("s1", "", "1");
        page.prepared();
        idleMainLooper(3_000, MILLISECONDS);
        // This broadcast, with reason "homekey", is the one the system sends when the home key is
        // pressed. The pause that follows moves the page to the background, and that step posts
        // the seconds.
        page.activity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idleMainLooper();
        page.controller.pause();
        Screens.await(() -> SERVER.server().playedSeconds(Player.ACCOUNT) > before);
    }

    /** V16: paused in full screen, the player shows the pause ad; a tap opens its link, close hides it. */
    @Test
    public void v16PauseAd() {
        Player page = new Player("s1", "", "1");
        page.prepared();
        page.click(R.id.fullscreen);
        // Waits until the pause ad image has loaded in full screen. The ad stays hidden while
        // playing, and pausing with the play button shows it.
        Screens.await(() -> ((ImageView) page.view(R.id.ad_image)).getDrawable() != null);
        assertFalse(page.view(R.id.ad_parent).isShown());

        page.click(R.id.player_play);
        assertTrue(page.view(R.id.ad_parent).isShown());
        // Tapping the ad starts an ACTION_VIEW intent for the ad's link. Close hides the ad again.
        page.click(R.id.ad_image);
        Intent link = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://shop.media-portal.example/tea", link.getDataString());
        page.click(R.id.ad_close);
        assertFalse(page.view(R.id.ad_parent).isShown());
    }
}
