package com.ralvivo.pad.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.android.billingclient.api.Purchase;
import com.ralvivo.pad.android.pay.bean.SubscribeType;
import com.ralvivo.pad.android.utils.AppSettings;
import com.tellato.xmedia.acpi.APIXMediaProduct;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import billing.PurchaseRecord;
import testing.AppState;
import testing.Screens;

public class PurchaseSyncTest extends PurchaseScreens {

    /**
     * P14: a store purchase kept on the device is reported at each home start; while the server
     * cannot confirm its order it stays kept (and the user is told), once paid it is dropped.
     */
    @Test
    public void p14_pendingPurchaseSyncedAtHomeStart() throws Exception {
        AppState.signInNew(SERVER);
        String orderId = new APIXMediaProduct().purchase("basic", "", "", "androidtablet-googlepay", "").orderId;
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"ralvivo.basic.monthly\","
                + "\"purchaseToken\":\"token-1\",\"purchaseState\":0,\"acknowledged\":true}", "signature");
        AppSettings.savePurchase(new PurchaseRecord(orderId, purchase, SubscribeType.UPGRADE));

        Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
        Screens.settle();
        assertEquals("the store payment could not be confirmed; the order stays unpaid", ShadowToast.getTextOfLatestToast());
        assertEquals(1, AppSettings.getPurchases().size());

        SERVER.server().markPaid(orderId);
        Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
        Screens.settle();
        assertTrue(AppSettings.getPurchases().isEmpty());
    }
}
