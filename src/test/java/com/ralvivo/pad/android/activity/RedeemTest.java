package com.ralvivo.pad.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.ralvivo.pad.android.R;
import com.tellato.xmedia.acpi.APIXMediaRalviVo;
import com.tellato.xmedia.requester.XMediaApiUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import app.account.ui.RedeemCodeDialog;
import testing.AppState;
import testing.Screens;

public class RedeemTest extends PurchaseScreens {

    /** The Me tab's redeem row: RedeemCodeDialog(me_redeem_code_layout).onShow(). */
    private static Dialog redeemDialog(Activity host) {
        new RedeemCodeDialog(host, true, R.layout.me_redeem_code_layout).onShow();
        return dialog();
    }

    private static void redeem(Dialog dialog, String code) {
        ((EditText) dialog.findViewById(R.id.redeem_code)).setText(code);
        tap(dialog, R.id.redeem_submit);
    }

    /**
     * A26, P13: no code, an unknown code (1069); a code for one of several titles opens the
     * choice, where picking one redeems it, also after an ended session is signed in again; the same
     * code again is used up (6009).
     */
    @Test
    public void a26_p13_redeemForAChosenTitle() {
        AppState.signInNew(SERVER);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog dialog = redeemDialog(host);
        redeem(dialog, "");
        assertEquals("Enter a redeem code", ShadowToast.getTextOfLatestToast());
        redeem(dialog, "NO-SUCH-CODE");
        assertEquals("This redeem code cannot be used (error 1069)", ShadowToast.getTextOfLatestToast());
        redeem(dialog, "MOVIE-NIGHT");
        Intent choose = shadowOf(host).getNextStartedActivity();
        assertEquals(RedeemChooseActivity.class.getName(), choose.getComponent().getClassName());

        RedeemChooseActivity chooser = Robolectric.buildActivity(RedeemChooseActivity.class, choose).setup().get();
        assertEquals("[Back, Choose a title, Redeem, The Long Road, City Lights]", Screens.texts(chooser.getWindow().getDecorView()).toString());
        row(chooser.getWindow().getDecorView(), R.id.recycler_view, 1).findViewById(R.id.poster).performClick();
        // A session the server no longer knows asks to sign in; signed in again, the next tap redeems.
        XMediaApiUtil.setUserToken("ended");
        XMediaApiUtil.setAccessToken("ended");
        chooser.findViewById(R.id.submit).performClick();
        Screens.settle();
        assertEquals(chooser.getString(R.string.TOKEN_USELESS), ShadowToast.getTextOfLatestToast());
        AppState.signIn();
        chooser.findViewById(R.id.submit).performClick();
        Screens.settle();
        assertEquals("Code redeemed", ShadowToast.getTextOfLatestToast());
        assertTrue(chooser.isFinishing());

        redeem(dialog, "MOVIE-NIGHT");
        assertEquals("This redeem code cannot be used (error 6009)", ShadowToast.getTextOfLatestToast());
    }

    /** A26: a code that changes the package asks first (billing type "1"); agreeing redeems it. */
    @Test
    public void a26_packageCodeAsksFirst() {
        AppState.signInNew(SERVER);
        Dialog dialog = redeemDialog(Robolectric.buildActivity(Activity.class).setup().get());
        redeem(dialog, "PREMIUM-2024");
        assertEquals("Redeeming this code changes your current package. Continue?", text(dialog().getWindow().getDecorView(), R.id.product_msg));
        tap(dialog(), R.id.agree);
        assertEquals("Code redeemed", ShadowToast.getTextOfLatestToast());
        assertEquals("Premium", new APIXMediaRalviVo().getCurrentEffectiveProducstList("base").products.get(0).productName);
    }
}
