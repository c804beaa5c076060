package app.callback;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.ralvivo.pad.android.pay.bean.SubscribeType;

import java.util.List;

/**
 * Results GooglePayManager reports to the screen that buys.
 */
public interface BillingCallback {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);

    /** The purchase was consumed (in-app) or acknowledged (subscription). */
    void onConsumed(Purchase purchase);

    /** The billing client is connected. */
    void onBillingReady();

    void onPurchaseError(String sku, int responseCode);

    /** The purchase flow started for this kind of purchase. */
    void onPurchaseLaunched(SubscribeType subscribeType);

    void onPurchasesQueried(Purchase.PurchasesResult result);
}
