package com.ralvivo.pad.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;
import static testing.Screens.settle;
import static testing.Screens.tap;
import static testing.Screens.texts;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.ActivityLauncher;
import com.tellato.xmedia.acpi.APIXMediaRecord;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import testing.AppState;
import testing.StandInServer;

/** V24 favourites and V25 play history screens, opened as the Me tab and the home page open them. */
public class VodListsActivityTest extends VodScreenTest {

    /**
     * One client both seeds the server before a screen opens and reads back what the screen
     * changed.
     */
    private final APIXMediaRecord record = new APIXMediaRecord();

    private List<String> favourites() {
        // Maps the server's favourite list to content ids in the order returned, so a deletion can
        // be compared with an exact list.
        return record.getFavorites("vod", 0, 150).contents.stream().map(c -> c.contentId).collect(Collectors.toList());
    }

    private List<String> history() {
        return record.getPlayHistorys("vod", 0, 150).contents.stream().map(c -> c.contentId).collect(Collectors.toList());
    }

    /**
     * Starts any screen of the app's base activity type with the intent the launcher makes, then
     * waits until the list given by listId has bound a row.
     */
    private static <T extends BaseActivity> T open(Class<T> type, int listId) {
        T activity = start(type, launched(host -> ActivityLauncher.start(host, type)));
        RecyclerView list = activity.findViewById(listId);
        await(() -> list.getChildCount() > 0);
        return activity;
    }

    private static void check(RecyclerView list, int row, int checkId) {
        // Clicks the check control inside the row at that laid-out position, then settles so the
        // selection count and buttons update.
        list.getChildAt(row).findViewById(checkId).performClick();
        settle();
    }

    /** V24: the grid opens details; edit, a picked row and select-all delete on the server. */
    @Test
    public void favouritesEditAndDelete() {
        AppState.signIn();
        // Adds the three titles as favourites on the server before the screen opens, so the screen
        // loads them.
        record.actionFavorites("vod", "m1,m2,m3", 1);
        FavoritesActivity activity = open(FavoritesActivity.class, R.id.favorites_rv_content);
        RecyclerView grid = activity.findViewById(R.id.favorites_rv_content);
        assertTrue(texts(grid).containsAll(Arrays.asList("The Long Road", "Night Shift", "Blue Steppe")));
        tap(grid, "Night Shift");
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(VodDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("m2", details.getStringExtra("contentId"));

        activity.findViewById(R.id.favorites_clear_normal).performClick();
        // In edit mode a tap on row 0 selects it; the delete button's first text then shows the
        // number of picked rows, 1.
        check(grid, 0, R.id.favorites_check_btn);
        assertEquals("1", texts(activity.findViewById(R.id.favorites_delete_parent)).get(0));
        activity.findViewById(R.id.favorites_delete_parent).performClick();
        await(() -> grid.getAdapter().getItemCount() == 2);
        // Row 0 was m1, so the server keeps m2 and m3.
        assertEquals(Arrays.asList("m2", "m3"), favourites());
        // Select-all picks every remaining row, and one delete clears both the grid and the server
        // list.
        activity.findViewById(R.id.favorites_all).performClick();
        activity.findViewById(R.id.favorites_delete_parent).performClick();
        await(() -> grid.getAdapter().getItemCount() == 0);
        assertTrue(favourites().isEmpty());
    }

    /** V25: progress of each title; a row resumes at its point; one delete, then delete-all. */
    @Test
    public void playHistoryProgressAndDelete() {
        AppState.signIn();
        record.addPlayHistory("vod", "m1", "m1", "The Long Road", "1", "2700");
        // m3 is added after m1 and is listed first, its title and percentage before those of m1.
        record.addPlayHistory("vod", "m3", "m3", "Blue Steppe", "1", "300");
        PlayHistoryActivity activity = open(PlayHistoryActivity.class, R.id.play_history_rv_content);
        RecyclerView grid = activity.findViewById(R.id.play_history_rv_content);
        assertEquals(Arrays.asList("Blue Steppe", "10%", "The Long Road", "50%"), texts(grid));
        tap(grid, "The Long Road");
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals("m1", details.getStringExtra("contentId"));
        // The row passes its stored position, "2700", as play_progress so the details page can
        // resume there.
        assertEquals("2700", details.getStringExtra("play_progress"));

        activity.findViewById(R.id.play_history_clear_normal).performClick();
        // Row 0 is Blue Steppe, so one delete leaves only m1 on the server.
        check(grid, 0, R.id.play_history_check_btn);
        activity.findViewById(R.id.play_history_delete_parent).performClick();
        await(() -> grid.getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList("m1"), history());
        activity.findViewById(R.id.play_history_all).performClick();
        activity.findViewById(R.id.play_history_delete_parent).performClick();
        await(() -> grid.getAdapter().getItemCount() == 0);
        assertTrue(history().isEmpty());
    }

    /** V25: a delete the server does not confirm keeps the rows and tells why. */
    @Test
    public void failedDeleteKeepsHistory() throws Exception {
        AppState.signIn();
        record.addPlayHistory("vod", "m1", "m1", "The Long Road", "1", "2700");
        PlayHistoryActivity activity = open(PlayHistoryActivity.class, R.id.play_history_rv_content);
        RecyclerView grid = activity.findViewById(R.id.play_history_rv_content);
        activity.findViewById(R.id.play_history_clear_normal).performClick();
        check(grid, 0, R.id.play_history_check_btn);
        // Only the delete click runs inside this block; the edit mode and the selection were set
        // up against the unchanged server.
        StandInServer.withApi(null, () -> {
            activity.findViewById(R.id.play_history_delete_parent).performClick();
            // the failure shows a second after the reply
            await(() -> {
                // Each poll advances the main looper by 100 ms, so the delayed failure toast can
                // appear within the wait.
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                return activity.getString(R.string.FAIL).equals(ShadowToast.getTextOfLatestToast());
            });
        });
        // After the block, the row is still in the grid and m1 is still in the server's history.
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals(Arrays.asList("m1"), history());
    }
}
