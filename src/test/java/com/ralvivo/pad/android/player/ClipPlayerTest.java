/*
 * Tests VodClipPlayerActivity in two uses: a trailer started by content ID, and a downloaded
 * episode started from its stored VideoInfo. Each test launches through ActivityLauncher from a
 * plain Activity, then builds the player from the intent Robolectric recorded, so the player gets
 * exactly the launcher's intent. The video view's onPrepared and onCompletion are called directly
 * rather than by a decoder. Screens.await waits for the work that sets the play URL or reaches the
 * test server.
 */
package com.ralvivo.pad.android.player;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.WindowManager;

import com.ralvivo.pad.android.R;
import com.google.gson.Gson;
import com.ralvivo.pad.android.activity.VodClipPlayerActivity;
import com.ralvivo.pad.android.auth.AuthViewModel;
import com.ralvivo.pad.android.download.VideoInfo;
import com.ralvivo.pad.android.player.vod.VodClipVideoView;
import com.ralvivo.pad.android.utils.ActivityLauncher;
import com.tellato.xmedia.acpi.APIXMediaProduct;
import com.tellato.xmedia.acpi.APIXMediaVod;
import com.tellato.xmedia.elements.ReturnDefaultElement;

import org.junit.Before;
import org.junit.Test;
import org.litepal.LitePal;

import testing.FreshApp;
import testing.Screens;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;


/** The full-screen clip player: trailers online (V10) and downloads offline (D10). */
public class ClipPlayerTest extends FreshApp {

    /**
     * Signs in before each test; the offline test also uses Player.ACCOUNT for its server checks.
     */
    @Before
    public void signIn() {
        Player.signIn();
    }

    /** V10: a trailer from the details page plays full screen with its AES cookie and closes at its end. */
    @Test
    public void v10TrailerPlaysAndClosesAtItsEnd() {
        // A plain Activity launches the player; only the intent it records is used.
        Activity details = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityLauncher.startWithContentId(details, VodClipPlayerActivity.class, "t-m1");
        Intent trailer = shadowOf(details).getNextStartedActivity();
        Activity clip = Robolectric.buildActivity(VodClipPlayerActivity.class, trailer).setup().get();
        VodClipVideoView video = clip.findViewById(R.id.clip_video_player);
        // The play URL is not yet set when setup returns, so the test waits for it.
        Screens.await(() -> video.getPlayUrl() != null);

        // The URL must end with the trailer's 720 path; the next checks expect mCode aes128 and a
        // full-screen window.
        assertTrue(video.getPlayUrl().endsWith("/t-m1/720.mp4"));
        assertEquals("aes128", video.mCode);
        assertTrue((clip.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Calling onPrepared directly must move the view from state 1 to 3; onCompletion must then
        // finish the activity.
        assertEquals(1, video.mCurrentState);
        video.onPrepared();
        assertEquals(3, video.mCurrentState);
        video.onCompletion();
        // The main looper is run before checking that the player is finishing.
        idleMainLooper();
        assertTrue(clip.isFinishing());
    }

    /** D10: a download plays offline from its stored row (found by key) at its saved position; leaving stores the position and sends it to the server. */
    @Test
    public void d10OfflinePlaybackRecordsThePosition() {
        // A fresh install: LitePal keeps its database once a process, and the download tests leave rows of s1e1.
        LitePal.deleteAll(VideoInfo.class);
        // A paid order and a server download record with progress "0" give the end of the test a
        // starting value to see change to 42000.
        ReturnDefaultElement order = new APIXMediaProduct().purchase("premium", "", "", "ralvivo", "");
        SERVER.server().markPaid(order.orderId);
        new AuthViewModel().offlineDownloadDownloadRecord("s1e1", "series", "City Lights", "0");
        Screens.await(() -> "0".equals(SERVER.server().downloadProgress(Player.ACCOUNT, "s1e1")));
        // The same URL serves as the row's key and its play URL, so the player can find the row by
        // key and play from it.
        String url = "https://media.media-portal.example/s1e1/720.m3u8";
        String detail = new Gson().toJson(new APIXMediaVod().queryContentDetailInfo("s1").contentInfo);
        // 42_000L is the saved position that playback must resume at and that leaving must write
        // back.
        VideoInfo download = new VideoInfo("s1e1", url, "", "s1", "s1e1", "", "", "City Lights", "Opening Night", url,
                "playCode=offline", "", "s1", "720P", "", "0", detail, 100f, 42_000L, 0L, 3);
        // The row is saved before launching, since the player looks it up in LitePal rather than
        // using only the intent.
        download.save();

        Activity downloads = Robolectric.buildActivity(Activity.class).setup().get();
        // startOfflineVideo builds the intent from the row; the player's title must come out as
        // the episode name, not the series title.
        ActivityLauncher.startOfflineVideo(downloads, VodClipPlayerActivity.class, download);
        ActivityController<VodClipPlayerActivity> clip =
                Robolectric.buildActivity(VodClipPlayerActivity.class, shadowOf(downloads).getNextStartedActivity()).setup();
        VodClipVideoView video = clip.get().findViewById(R.id.clip_video_player);
        assertEquals("Opening Night", video.getTitle());
        assertEquals(url, video.getPlayUrl());
        video.onPrepared();
        // After onPrepared the view must be at the stored position, 42000 ms.
        assertEquals(42_000, video.getCurrentPosition());

        // Leaving runs pause, stop and destroy; the position must then be in the stored row and,
        // after a wait, on the server.
        clip.pause().stop().destroy();
        assertEquals(42_000L, LitePal.where("assetid=?", "s1e1").findFirst(VideoInfo.class).getPlayProgress());
        Screens.await(() -> "42000".equals(SERVER.server().downloadProgress(Player.ACCOUNT, "s1e1")));
    }
}
