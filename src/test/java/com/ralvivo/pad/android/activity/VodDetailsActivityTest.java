package com.ralvivo.pad.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;
import static testing.Screens.find;
import static testing.Screens.settle;
import static testing.Screens.tap;
import static testing.Screens.texts;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.ActivityLauncher;
import com.ralvivo.pad.android.view.VerifyCodeView;
import com.tellato.xmedia.acpi.APIXMediaRecord;
import com.tellato.xmedia.acpi.APIXMediaVod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testing.AppState;
import testing.StandInServer;

/** V3 details page and its parts (V4-V9, V11, V23, V26), opened as the app's lists open it. */
public class VodDetailsActivityTest extends VodScreenTest {

    /**
     * Returns the intent ActivityLauncher would start for contentId, so the screen gets the same
     * extras as it does from the app's lists.
     */
    private static Intent intent(String contentId) {
        return launched(host -> ActivityLauncher.startWithContentId(host, VodDetailsActivity.class, contentId));
    }

    /** The page of contentId for the signed-in user, once its details are shown. */
    private static ActivityController<VodDetailsActivity> page(String contentId) {
        // Sign-in comes before the activity is built, so the screen sees a signed-in user from its
        // first lifecycle call.
        AppState.signIn();
        // setup runs create, start, resume and visible; the controller is kept so a test can drive
        // later lifecycle steps itself.
        ActivityController<VodDetailsActivity> page = Robolectric.buildActivity(VodDetailsActivity.class, intent(contentId)).setup();
        // The info block shows only once the details arrive, so the page counts as loaded after
        // this wait.
        await(() -> page.get().findViewById(R.id.vod_content_item).isShown());
        return page;
    }

    private static VodDetailsActivity open(String contentId) {
        return page(contentId).get();
    }

    private static List<String> ids(String type, boolean favorites) {
        APIXMediaRecord record = new APIXMediaRecord();
        // One helper serves both lists: favorites true reads the user's favourites, false the play
        // history, each mapped to content ids in the order returned.
        return (favorites ? record.getFavorites(type, 0, 150) : record.getPlayHistorys(type, 0, 150))
                .contents.stream().map(c -> c.contentId).collect(Collectors.toList());
    }

    /** V3 signed out: the page stays covered and the sign-in prompt shows. */
    @Test
    public void signedOutShowsSignInPrompt() {
        // No sign-in happens first, and start is used instead of page because the info block never
        // shows here.
        VodDetailsActivity activity = start(VodDetailsActivity.class, intent("m1"));
        assertTrue(activity.findViewById(R.id.not_login_bg).isShown());
        assertFalse(activity.findViewById(R.id.vod_content_item).isShown());
        // The latest dialog is the one the screen opened on start; its decor view is searched for
        // the "Sign in" label.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertNotNull(find(prompt.getWindow().getDecorView(), "Sign in"));
    }

    /** V3, V4, V9, V11: info, trailers, similar titles and screenshots of the content. */
    @Test
    public void detailsShowInfoSectionsAndScreenshots() {
        VodDetailsActivity activity = open("m1");
        View info = activity.findViewById(R.id.vod_content_item);
        List<String> shown = texts(info);
        // The message argument prints every shown text when the check fails, which shows which
        // field differs.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("The Long Road(2023)", "PG", "A. Bat", "B. Dorj, C. Naran", "D. Oyun",
                "Two brothers cross the steppe to bring their father home.")));
        assertEquals(6, ((ViewGroup) activity.findViewById(84)).getChildCount());

        ViewPager screenshots = activity.findViewById(R.id.vod_screenshots_viewpager);
        assertTrue(screenshots.isShown());
        assertEquals(2, screenshots.getAdapter().getCount());
        // Clicking the second page opens a full-size preview, found through a content description
        // that holds that screenshot's address.
        screenshots.getChildAt(1).performClick();
        ArrayList<View> preview = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(preview, "https://img.media-portal.example/m1-s2.jpg", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertTrue(preview.get(0).isShown());
        // Back is taken by the open preview first: it hides the preview and leaves the activity
        // running.
        activity.onBackPressed();
        assertFalse(preview.get(0).isShown());
        assertFalse(activity.isFinishing());

        RecyclerView trailers = activity.findViewById(R.id.vod_trailer_content);
        // A trailer opens the clip player with the trailer's own content id, here "t-m1", not the
        // id of the page.
        trailers.getChildAt(0).performClick();
        Intent clip = shadowOf(activity).getNextStartedActivity();
        assertEquals(VodClipPlayerActivity.class.getName(), clip.getComponent().getClassName());
        assertEquals("t-m1", clip.getStringExtra("contentId"));
        RecyclerView similar = activity.findViewById(R.id.vod_recommend_content);
        // The similar-titles list fills after its own request, so its adapter is awaited before
        // its count of 3 is read.
        await(() -> similar.getAdapter() != null);
        assertEquals(3, similar.getAdapter().getItemCount());
        // Scrolls the page so the similar list is on screen, which the text tap needs in order to
        // reach its row.
        similar.requestRectangleOnScreen(new Rect(0, 0, similar.getWidth(), similar.getHeight()), true);
        tap(similar, "Blue Steppe");
        assertEquals("m3", shadowOf(activity).getNextStartedActivity().getStringExtra("contentId"));
        // Opening a similar title starts a new details page and finishes this one.
        assertTrue(activity.isFinishing());
    }

    /** V5 favourite on and off, V6 rating sent, as the server stores them. */
    @Test
    public void favouriteAndRating() {
        VodDetailsActivity activity = open("m1");
        View favourite = activity.findViewById(R.id.vod_detail_favorites);
        // Each click sends a request; the first click waits for the selected icon, and the second
        // waits for the server to drop m1 from the favourites.
        favourite.performClick();
        await(() -> shadowOf(favourite.getBackground()).getCreatedFromResId() == R.mipmap.me_favorites_selected);
        assertTrue(ids("vod", true).contains("m1"));
        favourite.performClick();
        await(() -> !ids("vod", true).contains("m1"));

        // Clicking this view brings up the rating dialog read on the next line.
        activity.findViewById(84).performClick();
        RatingBar stars = ShadowDialog.getLatestDialog().findViewById(R.id.rating_bar);
        // A single D-pad right step changes the rating; the following wait expects the dialog to
        // close after that change.
        stars.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The expected server rate is the mean of 4.0 and the sent stars, printed with one decimal
        // in Locale.ROOT; a rating of 1.0 would give (4.0 + 1.0) / 2 = "2.5".
        String average = String.format(Locale.ROOT, "%.1f", (4.0f + stars.getRating()) / 2);
        await(() -> new APIXMediaVod().queryContentDetailInfo("m1").contentInfo.rate.equals(average));
        // After the rating round trip, the favourite icon must still show the unselected state
        // left by the second click.
        settle();
        assertEquals(R.mipmap.me_favorites, shadowOf(favourite.getBackground()).getCreatedFromResId());
    }

    /** V7 strip and V8 dialog: a picked episode plays and the strip marks it. */
    @Test
    public void episodesStripAndDialog() {
        VodDetailsActivity activity = open("s1");
        View strip = activity.findViewById(R.id.episodes_rv_content);
        // The strip leaves out the episode now playing: before any pick it lists 2 and 3, and
        // after picking 2 it lists 1 and 3.
        await(() -> texts(strip).equals(Arrays.asList("2", "3")));
        tap(strip, "2");
        await(() -> texts(strip).equals(Arrays.asList("1", "3")));
        tap(activity.findViewById(R.id.vod_episodes_item), "All episodes");
        Dialog episodes = ShadowDialog.getLatestDialog();
        View grid = episodes.findViewById(R.id.episode_dialog_rv_content);
        // The dialog grid shows the same list as the strip, so picking 3 there leaves 1 and 2 in
        // the strip.
        assertEquals(Arrays.asList("1", "3"), texts(grid));
        tap(grid, "3");
        await(() -> texts(strip).equals(Arrays.asList("1", "2")));
    }

    /** V7/V8 variety: the strip lists episodes by name; a pick in the dialog moves its playing mark. */
    @Test
    public void varietyStripFollowsDialogPick() throws Exception {
        StandInServer.withApi(data -> data.getAsJsonArray("contents").get(3).getAsJsonObject().addProperty("templateModel", "VARIETY"), () -> {
            VodDetailsActivity activity = open("s1");
            RecyclerView strip = activity.findViewById(R.id.variety_rv_content);
            assertEquals(Arrays.asList("Opening Night", "Rain", "Last Stall"), texts(strip));
            tap(activity.findViewById(R.id.vod_episodes_item), "All episodes");
            tap(ShadowDialog.getLatestDialog().findViewById(R.id.variety_dialog_rv_content), "Last Stall");
            // Only the picked row shows its playing mark; the first row's mark must be hidden
            // after the pick.
            await(() -> strip.getChildAt(2).findViewById(R.id.variety_status).isShown());
            assertFalse(strip.getChildAt(0).findViewById(R.id.variety_status).isShown());
        });
    }

    /** V23: leaving the page stores the watch position in the play history. */
    @Test
    public void leavingSavesWatchPosition() {
        // Leaving the page through the full teardown is what stores the position; the wait polls
        // the server's play history until m3 appears.
        page("m3").pause().stop().destroy();
        await(() -> ids("vod", false).contains("m3"));
    }

    /** V26: a locked title waits for the parental PIN; a wrong one is refused, the right one lets it play. */
    @Test
    public void parentalPinBeforePlay() {
        ActivityController<VodDetailsActivity> page = page("m2");
        VodDetailsActivity activity = page.get();
        Dialog pin = ShadowDialog.getLatestDialog();
        assertTrue(pin.isShowing());
        EditText input = ((VerifyCodeView) pin.findViewById(R.id.pin_code)).getEditText();
        // A wrong PIN keeps the dialog up and shows the PIN error toast; the right one closes it.
        input.setText("9999");
        pin.findViewById(R.id.pin_submit).performClick();
        assertEquals(activity.getString(R.string.me_input_pin_error), ShadowToast.getTextOfLatestToast());
        assertTrue(pin.isShowing());
        input.setText("1234");
        pin.findViewById(R.id.pin_submit).performClick();
        assertFalse(pin.isShowing());
        // Pausing and resuming the page must not bring the PIN dialog back once it has been
        // passed.
        page.pause().resume();
        settle();
        assertFalse(pin.isShowing());
    }
}
