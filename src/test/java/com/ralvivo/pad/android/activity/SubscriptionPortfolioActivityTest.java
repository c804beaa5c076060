package com.ralvivo.pad.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.view.VerifyCodeView;
import com.tellato.xmedia.acpi.APIXMediaProduct;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import testing.AppState;
import testing.Screens;

public class SubscriptionPortfolioActivityTest extends PurchaseScreens {

    /** As the Me tab's subscription row opens it (ActivityLauncher.start). */
    private static ActivityController<SubscriptionPortfolioActivity> open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubscriptionPortfolioActivity.class);
        ActivityController<SubscriptionPortfolioActivity> controller = Robolectric.buildActivity(SubscriptionPortfolioActivity.class, intent).setup();
        Screens.settle();
        return controller;
    }

    private static String screen(SubscriptionPortfolioActivity activity, int id) {
        return Screens.texts(activity.findViewById(id)).toString();
    }

    /**
     * P8, P10, P7: the current plan and every plan against every feature; a plan's buy cell leads
     * through the gateway picker and the agreement to its pay page; once paid, the success page
     * (once) and the table reloaded, the plan bought.
     */
    @Test
    public void p8_p10_tableThenBuyAPlan() {
        AppState.signInNew(SERVER);
        SERVER.server().markPaid(new APIXMediaProduct().purchase("premium", "", "", "ralvivo", "").orderId);
        ActivityController<SubscriptionPortfolioActivity> controller = open();
        SubscriptionPortfolioActivity activity = controller.get();
        assertEquals("Premium", text(activity.getWindow().getDecorView(), R.id.purchase_name));
        assertEquals("[HD quality, Offline downloads, Devices, Price, Basic, 2, 9,900 MNT, Buy, Premium, 4, 19,900 MNT]", screen(activity, R.id.subscription_all_product));

        Screens.tap(activity.findViewById(R.id.subscription_all_product), "Buy");
        tapText("Other payment");
        tap(dialog(), R.id.agree);
        String page = openedPage(activity);
        SERVER.server().markPaid(page.substring(page.lastIndexOf('/') + 1));
        comeBack(controller);
        assertTrue(dialog().isShowing());
        assertEquals("[Payment successful, Thank you. Your purchase is active., OK]", Screens.texts(dialog().getWindow().getDecorView()).toString());
        tap(dialog(), R.id.pay_success_sure);
        assertFalse(screen(activity, R.id.subscription_all_product).contains("Buy"));
        comeBack(controller);
        assertFalse(dialog().isShowing());
    }

    /**
     * P9, P2, P6: postpaid, the bill of the unpaid orders, whose pay button opens its page; a plan
     * bought takes the PIN, the gateway and the agreement, and is polled until paid.
     */
    @Test
    public void p9_postpaidBillThenBuyWithPin() {
        signInPostpaid();
        new APIXMediaProduct().purchase("rent-48h", "s1", "vod", "ralvivo", "");
        SubscriptionPortfolioActivity activity = open().get();
        assertEquals("3,500", text(activity.getWindow().getDecorView(), R.id.bill_price));
        activity.findViewById(R.id.pay_bill).performClick();
        assertTrue(openedPage(activity).startsWith(SERVER.url() + "/pay/bill-"));

        Screens.tap(activity.findViewById(R.id.subscription_all_product), "Buy");
        ((VerifyCodeView) dialog().findViewById(R.id.pin_code)).getEditText().setText("4321");
        tap(dialog(), R.id.pin_submit);
        tapText("Other payment");
        tap(dialog(), R.id.agree);
        pass(Duration.ofSeconds(2));
        SERVER.server().markPaid(ReflectionHelpers.getField(activity, "orderId"));
        pass(Duration.ofSeconds(1));
        assertEquals("[Payment successful, Thank you. Your purchase is active., OK]", Screens.texts(dialog().getWindow().getDecorView()).toString());
    }

    /** P11: the terms of use and privacy links open their pages. */
    @Test
    public void p11_termsAndPrivacyLinks() {
        AppState.signInNew(SERVER);
        SubscriptionPortfolioActivity activity = open().get();
        activity.findViewById(R.id.subscribe_terms_of_use).performClick();
        Screens.settle();
        assertEquals("https://www.media-portal.example/terms", openedPage(activity));
        activity.findViewById(R.id.subscribe_privacy_policy).performClick();
        Screens.settle();
        assertEquals("https://www.media-portal.example/privacy", openedPage(activity));
    }
}
