package com.ralvivo.pad.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;
import static testing.Screens.settle;
import static testing.Screens.tap;
import static testing.Screens.texts;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.ActivityLauncher;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import testing.StandInServer;

/** V1 category grid and V2 filters, opened as the home page's category strip opens them. */
public class VodCategoryActivityTest extends VodScreenTest {

    private static VodCategoryActivity open(String categoryId, String name) {
        // The intent is captured from a host activity rather than built here, so the extras and
        // the "vertical" argument reach the screen exactly as the launcher packs them.
        Intent intent = launched(host -> ActivityLauncher.startWithCategory(host, VodCategoryActivity.class, categoryId, "vertical", name));
        VodCategoryActivity activity = start(VodCategoryActivity.class, intent);
        RecyclerView grid = activity.findViewById(R.id.more_content_container);
        // The adapter is set only once data arrives, so the wait needs both a non-null adapter and
        // a bound child; reading rows before that would fail on the null adapter.
        await(() -> grid.getAdapter() != null && grid.getChildCount() > 0);
        return activity;
    }

    private static int rows(VodCategoryActivity activity) {
        // Counts adapter items, not laid-out children, so rows scrolled off screen are included.
        return ((RecyclerView) activity.findViewById(R.id.more_content_container)).getAdapter().getItemCount();
    }

    /** V1: the category's contents in the grid under its name; a tap opens that content's details. */
    @Test
    public void gridShowsCategoryAndOpensDetails() {
        VodCategoryActivity activity = open("drama", "Drama");
        View root = activity.findViewById(R.id.root_view);
        assertEquals("Drama", ((TextView) activity.findViewById(R.id.category_title)).getText().toString());
        assertEquals(3, rows(activity));
        tap(root, "Blue Steppe");
        // The tap does not really start the details screen; Robolectric records the intent, and
        // the next started activity is checked for its target and contentId.
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(VodDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("m3", details.getStringExtra("contentId"));
    }

    /** V2: a label reloads the grid from page 0 with the chosen category and filters. */
    @Test
    public void filtersReloadTheGrid() {
        VodCategoryActivity activity = open("movies", "Movies");
        View root = activity.findViewById(R.id.root_view);
        assertEquals(4, rows(activity));
        tap(root, "Filter");
        assertTrue(activity.findViewById(R.id.category_filter_layout).isShown());
        // Each label tap reloads the grid, so the count is polled; the expected 1, 3 and 1 rows
        // follow Action, then Drama, then 2024 against the movie data.
        tap(root, "Action");
        await(() -> rows(activity) == 1);
        assertTrue(texts(root).contains("Night Shift"));
        tap(root, "Drama");
        await(() -> rows(activity) == 3);
        tap(root, "2024");
        await(() -> rows(activity) == 1 && texts(root).contains("City Lights"));
    }

    /** V1 paging: 30 a page; pulling up at the end appends the next page, pulling down reloads page 0. */
    @Test
    public void pullUpAppendsPagesAndPullDownReloads() throws Exception {
        StandInServer.withApi(data -> {
            JsonArray contents = data.getAsJsonArray("contents");
            // The 40 copies of the third entry keep its other fields but get fresh ids and names,
            // so together with the 3 titles of the first test the category holds 43: page 0 shows
            // 30, and the pull up appends the remaining 13.
            for (int i = 0; i < 40; i++) {
                JsonObject copy = contents.get(2).getAsJsonObject().deepCopy();
                copy.addProperty("contentId", "c" + i);
                copy.addProperty("name", "Copy " + i);
                contents.add(copy);
            }
        }, () -> {
            VodCategoryActivity activity = open("drama", "Drama");
            RecyclerView grid = activity.findViewById(R.id.more_content_container);
            View layout = activity.findViewById(R.id.more_refresh_layout);
            assertEquals(30, rows(activity));
            pull(grid, layout, -300);
            await(() -> rows(activity) == 43);
            // With all 43 loaded there is no further page, so a second pull up leaves the count at
            // 43.
            pull(grid, layout, -300);
            assertEquals(43, rows(activity));
            grid.scrollToPosition(0);
            // A positive dy drags downward at the top of the list, which reloads page 0 and drops
            // the count back to 30.
            pull(grid, layout, 300);
            await(() -> rows(activity) == 30);
        });
    }

    /** A finger drag of dy pixels on the refresh layout, with the grid scrolled to that end. */
    private static void pull(RecyclerView grid, View layout, float dy) {
        // A pull up only triggers at the list's end, so the grid is scrolled to its last item
        // first; a pull down relies on the caller having scrolled to the top.
        if (dy < 0) {
            grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
        }
        settle();
        long t = SystemClock.uptimeMillis();
        for (int action : Arrays.asList(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)) {
            // DOWN lands at y 400, and MOVE and UP at 400 + dy; with dy -300 the finger goes from
            // 400 to 100, a 300-pixel drag upward.
            float y = 400 + (action == MotionEvent.ACTION_DOWN ? 0 : dy);
            // All three events share the same down time and event time t, so the gesture has no
            // duration.
            MotionEvent event = MotionEvent.obtain(t, t, action, 100, y, 0);
            layout.dispatchTouchEvent(event);
            event.recycle();
        }
        // the app loads the next page a second after the pull
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        settle();
    }
}
