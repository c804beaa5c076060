/*
 * Tests reach the search screen the way a user does. Each test builds HomeActivity, taps its
 * "Search" view, and builds SearchActivity from the intent that tap started. Typing replaces the
 * field's text and then settles pending work, so each edit's results can be checked right away.
 * Keyword history outlives a screen instance: the tests build a fresh SearchActivity and read its
 * history list again.
 */
package com.ralvivo.pad.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.ralvivo.pad.android.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import java.io.IOException;

import testing.FreshApp;
import testing.Screens;
import testing.StandInServer;

/** Keyword search from the home screen (JOBS S14, S15), against the stand-in server. */
public class SearchActivityTest extends FreshApp {

    /**
     * Robolectric takes the intent off the application's queue, so each call returns the next
     * started activity, or null once none is left.
     */
    private static Intent opened() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * The search activity is built from the intent the tap produced rather than from a hand-made
     * one, so it gets whatever extras home put on it.
     */
    private static SearchActivity openSearch() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup().get();
        Screens.settle();
        Screens.tap(home.getWindow().getDecorView(), "Search");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, opened()).setup().get();
        Screens.settle();
        return search;
    }

    /**
     * setText fires the field's text listeners. Settling then lets the resulting search and list
     * update finish before the caller asserts.
     */
    private static void type(SearchActivity search, String text) {
        ((EditText) search.findViewById(R.id.search)).setText(text);
        Screens.settle();
    }

    /** S14: each edit searches; an opened result's keyword joins the history, which searches again on a tap. */
    @Test
    public void keywordSearchShowsResultsAndKeepsOpenedKeywords_S14() {
        SearchActivity search = openSearch();
        View results = search.findViewById(R.id.search_result_item);
        View history = search.findViewById(R.id.search_normal_item);
        assertTrue(history.isShown());
        assertFalse(search.findViewById(R.id.delete_history).isShown());

        // Typing a keyword hides the history pane. For example, "STEPPE" matches only "Blue
        // Steppe".
        type(search, "STEPPE");
        assertFalse(history.isShown());
        assertEquals(Collections.singletonList("Blue Steppe"), Screens.texts(results));
        type(search, "a. bat");
        assertEquals(Collections.singletonList("The Long Road"), Screens.texts(results));
        type(search, "nothing like it");
        assertEquals(Collections.singletonList("Nothing found"), Screens.texts(results));
        // Emptying the field hides the results and brings the history back.
        type(search, "");
        assertFalse(results.isShown());
        assertTrue(history.isShown());

        type(search, "nigh");
        // Enter is sent as a key-up event on the field itself, followed by a settle so its
        // handling completes.
        search.findViewById(R.id.search).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Screens.settle();
        Screens.tap(results, "Night Shift");
        Intent details = opened();
        assertEquals(VodDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("m2", details.getStringExtra("contentId"));

        // A newly built screen still lists "nigh", so the typed keyword, not the opened title
        // "Night Shift", is what history keeps, and it survives the old activity.
        search = openSearch();
        assertEquals(Collections.singletonList("nigh"), Screens.texts(search.findViewById(R.id.search_rv_history)));
        Screens.tap(search.findViewById(R.id.search_rv_history), "nigh");
        assertEquals("nigh", ((EditText) search.findViewById(R.id.search)).getText().toString());
        assertEquals(Collections.singletonList("Night Shift"), Screens.texts(search.findViewById(R.id.search_result_item)));
    }

    /** S15: clearing the history after confirming; it stays cleared. */
    @Test
    public void clearedHistoryStaysCleared_S15() {
        SearchActivity search = openSearch();
        // "night" is opened first and "city" second. The expected history order ["city", "night"]
        // shows the latest keyword listed first.
        for (String keyword : Arrays.asList("night", "city")) {
            type(search, keyword);
            Screens.tap(search.findViewById(R.id.search_result_item), keyword.equals("night") ? "Night Shift" : "City Lights");
        }
        type(search, "");
        assertEquals(Arrays.asList("city", "night"), Screens.texts(search.findViewById(R.id.search_rv_history)));

        search.findViewById(R.id.delete_history).performClick();
        Screens.settle();
        // The delete button only asks. The history is cleared once OK is tapped in the
        // confirmation dialog.
        Screens.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK");
        assertEquals(Collections.emptyList(), Screens.texts(search.findViewById(R.id.search_rv_history)));
        assertFalse(search.findViewById(R.id.delete_history).isShown());
        // A fresh screen also shows no history, so the clearing reached storage and not just the
        // visible list.
        assertEquals(Collections.emptyList(), Screens.texts(openSearch().findViewById(R.id.search_rv_history)));
    }

    /** S25: a failed request shows the message mapped to its code. */
    @Test
    public void failedSearchShowsTheMappedMessage_S25() throws IOException {
        SearchActivity search = openSearch();
        // The typing runs inside StandInServer.withApi(null, ...), and the expected toast is the
        // app's FAIL string.
        StandInServer.withApi(null, () -> type(search, "night"));
        assertEquals(search.getString(R.string.FAIL), ShadowToast.getTextOfLatestToast());
    }
}
