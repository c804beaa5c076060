package com.ralvivo.pad.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.AppSettings;
import com.ralvivo.pad.android.utils.UserSession;
import com.tellato.xmedia.acpi.APIXMediaUser;
import com.tellato.xmedia.elements.ReturnDefaultElement;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import testing.FreshApp;
import testing.Screens;

/** What the purchase screens' tests share: the stand-in, signing in, and tapping lists and dialogs. */
public abstract class PurchaseScreens extends FreshApp {

    /** Signs the seeded postpaid account in, as LoginActivity does. */
    static void signInPostpaid() {
        ReturnDefaultElement login = new APIXMediaUser().login("postpaid@media-portal.example", "demo1234", false, "", "", "");
        assertEquals(0, login.resultCode);
        UserSession.saveUserInfo(login.userInfo);
        AppSettings.getInstance().setToken(login.token);
        AppSettings.getInstance().setAccessToken(login.accessToken);
    }

    /** Row position of a list on screen, once it is laid out. */
    static View row(View root, int listId, int position) {
        RecyclerView list = root.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1280, list.getMeasuredHeight());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void tapRow(View root, int listId, int position) {
        row(root, listId, position).performClick();
        Screens.settle();
    }

    /** Screens.pass a second at a time: the screens poll each second. */
    static void pass(Duration time) {
        for (long ms = 0; ms < time.toMillis(); ms += 1000) {
            ShadowLooper.idleMainLooper(Math.min(1000, time.toMillis() - ms), TimeUnit.MILLISECONDS);
            Screens.settle();
        }
    }

    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    /** Taps the view that shows text in the top dialog. */
    static void tapText(String text) {
        Screens.tap(dialog().getWindow().getDecorView(), text);
    }

    static void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        Screens.settle();
    }

    /** The user leaves the screen (for a pay page, say) and comes back to it. */
    static void comeBack(ActivityController<?> controller) {
        controller.pause().stop().restart();
        Screens.settle();
    }

    /** The web page the screen opened: its address. */
    static String openedPage(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("contentId");
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
