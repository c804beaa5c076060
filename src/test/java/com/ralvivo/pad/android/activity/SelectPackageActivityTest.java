package com.ralvivo.pad.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.AppSettings;
import com.ralvivo.pad.android.view.VerifyCodeView;
import com.tellato.xmedia.acpi.APIXMediaProduct;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import testing.AppState;
import testing.Screens;

public class SelectPackageActivityTest extends PurchaseScreens {

    /** The intent ActivityLauncher.startSelectPackage builds (V13, L4, D1). */
    private static ActivityController<SelectPackageActivity> open(String contentId) {
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), SelectPackageActivity.class.getName())
                .putExtra("contentId", contentId).putExtra("type", "vod").putExtra("title", "City Lights");
        ActivityController<SelectPackageActivity> controller = Robolectric.buildActivity(SelectPackageActivity.class, intent).setup();
        Screens.settle();
        return controller;
    }

    private static String checkOrder(String orderId) {
        return String.valueOf(new APIXMediaProduct().checkPayResult(orderId, "ralvivo").resultCode);
    }

    /** P1: the content's base packages and its other offers, each with name and price. */
    @Test
    public void p1_listsBasePackagesAndOtherOffers() {
        AppState.signInNew(SERVER);
        Activity activity = open("s1").get();
        assertEquals("[Basic, 9,900 MNT, Premium, 19,900 MNT]", Screens.texts(activity.findViewById(R.id.base_product_rv)).toString());
        assertEquals("[48-hour rental, 3,500 MNT]", Screens.texts(activity.findViewById(R.id.all_product_rv)).toString());
    }

    /**
     * P3, P5, P6, P7: prepaid, the gateway picker offers Google Play and the other payment; the
     * other opens the order's pay page. Back from it the order is checked: unpaid, nothing more;
     * once paid, the success page, and its OK returns payState to the caller.
     */
    @Test
    public void p5_webPayOrderCheckedOnReturn() {
        AppState.signInNew(SERVER);
        ActivityController<SelectPackageActivity> controller = open("s1");
        SelectPackageActivity activity = controller.get();
        tapRow(activity.getWindow().getDecorView(), R.id.all_product_rv, 0);
        assertEquals("[Payment method, Other payment, Google Play, Cancel]", Screens.texts(dialog().getWindow().getDecorView()).toString());
        tapText("Other payment");
        String page = openedPage(activity);
        String orderId = page.substring(page.lastIndexOf('/') + 1);
        assertTrue(page, page.startsWith(SERVER.url() + "/pay/"));

        comeBack(controller);
        assertFalse(dialog().findViewById(R.id.pay_success_sure) != null && dialog().isShowing());
        assertEquals("2020", checkOrder(orderId));

        SERVER.server().markPaid(orderId);
        comeBack(controller);
        tap(dialog(), R.id.pay_success_sure);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra(SelectPackageActivity.payStateKey, false));
    }

    /**
     * P2, P6: postpaid, a wrong PIN is refused; the right one leads to the agreement, whose
     * consent orders the rental; the order is polled each second until it is paid.
     */
    @Test
    public void p2_postpaidPinAgreementThenPolling() {
        signInPostpaid();
        SelectPackageActivity activity = open("s1").get();
        tapRow(activity.getWindow().getDecorView(), R.id.all_product_rv, 0);
        Dialog pin = dialog();
        enterPin(pin, "0000");
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
        enterPin(pin, "4321");
        assertTrue(Screens.texts(dialog().getWindow().getDecorView()).get(1).startsWith("City Lights Price: 3,500MNT/48 hours"));
        tap(dialog(), R.id.agree);
        String orderId = ReflectionHelpers.getField(activity, "orderId");
        pass(Duration.ofSeconds(2));
        assertEquals("2020", checkOrder(orderId));

        SERVER.server().markPaid(orderId);
        pass(Duration.ofMillis(1500));
        assertTrue(dialog().isShowing());
        tap(dialog(), R.id.pay_success_sure);
        assertTrue(activity.isFinishing());
    }

    /** P6: polling gives up after 30 seconds; an order paid later is not seen on this screen. */
    @Test
    public void p6_pollingStopsAfterThirtySeconds() {
        signInPostpaid();
        SelectPackageActivity activity = open("m1").get();
        tapRow(activity.getWindow().getDecorView(), R.id.all_product_rv, 0);
        enterPin(dialog(), "4321");
        tap(dialog(), R.id.agree);
        pass(Duration.ofSeconds(32));
        SERVER.server().markPaid(ReflectionHelpers.getField(activity, "orderId"));
        pass(Duration.ofSeconds(3));
        assertFalse(dialog().isShowing());
        assertFalse(activity.isFinishing());
    }

    private static void enterPin(Dialog pin, String code) {
        EditText edit = ((VerifyCodeView) pin.findViewById(R.id.pin_code)).getEditText();
        edit.setText(code);
        tap(pin, R.id.pin_submit);
    }

    /**
     * P4: the Google Play path orders the plan, but with no Play services here the billing flow
     * never starts: nothing is charged, no purchase is kept, the order stays unpaid.
     */
    @Test
    public void p4_googlePlayPathChargesNothing() {
        AppState.signInNew(SERVER);
        ActivityController<SelectPackageActivity> controller = open("s1");
        SelectPackageActivity activity = controller.get();
        tapRow(activity.getWindow().getDecorView(), R.id.base_product_rv, 0);
        tapText("Google Play");
        String orderId = ReflectionHelpers.getField(activity, "orderId");
        assertFalse(orderId.isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
        comeBack(controller);
        assertEquals("2020", checkOrder(orderId));
        assertTrue(AppSettings.getPurchases().isEmpty());
        assertFalse(activity.isFinishing());
    }

    /** P7: a package the user already holds is refused (2014): the can-not-buy page, no order. */
    @Test
    public void p7_heldPackageShowsAgreementPage() {
        AppState.signInNew(SERVER);
        APIXMediaProduct api = new APIXMediaProduct();
        SERVER.server().markPaid(api.purchase("premium", "", "", "ralvivo", "").orderId);
        SelectPackageActivity activity = open("s1").get();
        tapRow(activity.getWindow().getDecorView(), R.id.base_product_rv, 1);
        tapText("Other payment");
        tap(dialog(), R.id.agree);
        assertEquals("This package cannot be bought now.", ((android.widget.TextView) dialog().findViewById(R.id.product_msg)).getText().toString());
        assertTrue(dialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("", ReflectionHelpers.getField(activity, "orderId"));
    }
}
