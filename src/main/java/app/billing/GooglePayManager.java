/*
 * Wraps the Play Billing client to run one-time (in-app) and subscription purchases and report
 * results through a BillingCallback. initBilling builds the client with this object as its
 * purchase listener and connects, so it must run before the query, launch and consume methods. A
 * purchase goes from a product-details lookup, to launching the billing flow on the Activity found
 * behind the held Context, to Play reporting back through onPurchasesUpdated, and then to
 * consumePurchase, which consumes in-app items or acknowledges subscriptions. launchSubscription
 * also records the currently owned subscription, so a new one replaces it rather than being bought
 * alongside it.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.ralvivo.pad.android.pay.bean.SubscribeType;
import com.ralvivo.pad.android.utils.Logger;

import app.callback.BillingCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GooglePayManager implements PurchasesUpdatedListener {

    /**
     * Created only in initBilling, and every other method dereferences it, so initBilling must be
     * called before any of them.
     */
    private BillingClient billingClient;
    /**
     * If it is still null when setup finishes, onBillingReady is skipped; the consume and query
     * callbacks call it unguarded, so it must be set before they run.
     */
    private BillingCallback listener;
    /**
     * Token source of the subscription being replaced; it is assigned in launchSubscription and
     * only overwritten, never cleared, so a later query that finds no subscription keeps the
     * earlier value.
     */
    private Purchase pendingPurchase;    //上一个升级或者降级订阅
    /**
     * Held weakly so this manager does not keep an Activity alive; getContext returns null once it
     * has been collected.
     */
    private WeakReference<Context> contextRef;

    public GooglePayManager(Context ctx) {
        this.contextRef = new WeakReference<>(ctx);
    }

    /**
     * Asks the client about the "subscriptions" feature; response code 0 (OK) means supported, and
     * any other code is logged and treated as unsupported. Only queryPurchases uses it.
     */
    private boolean isSubscriptionSupported() {
        BillingResult billingResult = billingClient.isFeatureSupported("subscriptions");
        int responseCode = billingResult.getResponseCode();
        if (responseCode != 0) {
            Logger.logError("GooglePayUtils", "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == 0;
    }

    /**
     * Walks down the ContextWrapper chain through getBaseContext until it reaches an Activity;
     * e.g. a ContextThemeWrapper around an Activity yields that Activity, while an Application
     * context or null yields null. launchBillingFlow needs the Activity to show the purchase UI.
     */
    private static Activity findActivity(Context context) {
        Activity activity = null;
        if (context != null) {
            if (context instanceof Activity) {
                activity = (Activity) context;
            } else if (context instanceof ContextWrapper) {
                activity = findActivity(((ContextWrapper) context).getBaseContext());
            }
        }
        return activity;
    }

    private Context getContext() {
        return contextRef.get();
    }

    /**
     * Called by the billing client, which initBilling registers it with, with the result of each
     * launched purchase flow; the result is forwarded unchanged and dropped if no listener is set.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (listener != null) {
            listener.onPurchasesUpdated(billingResult, purchases);
        }

    }

    /**
     * Consumes every in-app purchase the client reports as owned, with one async request per item;
     * each response calls onConsumed for that item whatever its result code. A null list means
     * nothing is done.
     */
    public void consumeInAppPurchases() {
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases("inapp");
        List<Purchase> purchases = purchasesResult.getPurchasesList();
        if (purchases == null) return;
        for (int i = 0; i < purchases.size(); i++) {
            final Purchase purchase = purchases.get(i);
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String outToken) {
                    Log.d("GooglePayUtils", "onConsumeResponse: onConsumeResponse");
                    listener.onConsumed(purchase);
                }
            });
        }

    }

    /**
     * Finishes a purchase by skuType: "inapp" items are consumed, "subs" items are acknowledged
     * instead, and any other type does nothing. Results arrive asynchronously through onConsumed.
     */
    public void consumePurchase(final Purchase purchase, String skuType) {
        Logger.logDebug("GooglePayUtils", "consumeAsync");

        // 使用商品ID进行消耗，消耗后可以再次购买
        if (skuType.equals("inapp")) {
            // Here onConsumed is reported regardless of the response code, unlike the subscription
            // branch.
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String outToken) {
                    listener.onConsumed(purchase);
                }
            });
        } else if (skuType.equals("subs")) {
            // 1 = 已购买
            if (purchase.getPurchaseState() == 1) {
                // When isAcknowledged() is false, onConsumed fires only after a response code of 0; when true
                // it fires at once. States other than 1 report nothing.
                if (!purchase.isAcknowledged()) {
                    com.android.billingclient.api.AcknowledgePurchaseParams acknowledgePurchaseParams = com.android.billingclient.api.AcknowledgePurchaseParams
                            .newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                    billingClient.acknowledgePurchase(
                            acknowledgePurchaseParams,
                            new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                    if (billingResult.getResponseCode() == 0) {
                                        listener.onConsumed(purchase);
                                    }
                                }
                            });

                } else {
                    listener.onConsumed(purchase);
                }
            }
        }
    }


    /**
     * Builds a fresh client with this object as its purchase listener and pending purchases
     * enabled, then starts the connection; calling it again replaces the client reference. Setup
     * success (code 0) triggers onBillingReady, while failure is only logged and sends no
     * callback.
     */
    public void initBilling() {
        billingClient = BillingClient.newBuilder(getContext())
                .setListener(this)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == 0) {
                    Logger.logError("GooglePayUtils", "initOk");
                    if (listener != null) {
                        listener.onBillingReady();
                    }
                } else { //没走起
                    Logger.logError("GooglePayUtils", "initNok");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }


    /**
     * Looks up one in-app product and, if it is found, launches its purchase flow. It returns
     * silently when Play services are not available (a result other than 0, SUCCESS), so the
     * caller gets no callback in that case.
     */
    public void queryInAppDetails(String sku) {
        if (com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) != 0) {
            return;
        }

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        List skuList = new ArrayList();
        skuList.add(sku);
        params.setSkusList(skuList).setType("inapp");//INAPP

        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // A null or empty details list means Play does not know the product id: a toast is
                // shown and onPurchaseError gets the requested sku with code -2.
                if (skuDetailsList == null || skuDetailsList.size() == 0) {
                    Toast.makeText(getContext(), "not match", Toast.LENGTH_SHORT).show();
                    listener.onPurchaseError(sku, -2);
                } else {
                    //找到商品id
                    for (int i = 0; i < skuDetailsList.size(); i++) {
                        SkuDetails skuDetails = skuDetailsList.get(i);
                        BillingFlowParams billingFlowParams = BillingFlowParams
                                .newBuilder()
                                .setSkuDetails(skuDetails)
                                .build();
                        // Launch result 0 means the purchase UI was shown and is reported as
                        // onPurchaseLaunched with NORMAL; any other code goes to onPurchaseError
                        // with the product's sku. The final purchase outcome arrives later through
                        // onPurchasesUpdated.
                        int responseCode = billingClient.
                                launchBillingFlow(findActivity(getContext()), billingFlowParams).getResponseCode();
                        if (responseCode != 0) {
                            // Handle any error responses.
                            if (listener != null) {
                                listener.onPurchaseError(skuDetails.getSku(), responseCode);
                            }
                        }
                        if (responseCode == 0 && listener != null) {
                            listener.onPurchaseLaunched(SubscribeType.NORMAL);
                        }
                    }
                }

            }
        });
    }

    /**
     * Runs synchronously. It collects owned in-app purchases and, when subscriptions are supported
     * and their query returns 0, adds the owned subscriptions to the same list, then hands the
     * combined result to onPurchasesQueried. The result's response code is the one from the in-app
     * query, and a failing subscription query is only logged.
     */
    public void queryPurchases() {
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases("inapp");
        Log.d("GooglePayUtils", "queryHavePurchased: " + purchasesResult.getPurchasesList().toString());
        if (isSubscriptionSupported()) {
            Purchase.PurchasesResult subscriptionResult = billingClient.queryPurchases("subs");
            if (subscriptionResult.getResponseCode() == 0) {
                // Appends to the list returned by the in-app result, so the one PurchasesResult
                // passed on holds both types; e.g. 1 in-app purchase plus 2 subscriptions gives a
                // list of 3.
                purchasesResult.getPurchasesList().addAll(subscriptionResult.getPurchasesList());
            } else {
                Logger.logError("GooglePayUtils", "Got an error response trying to query subscription purchases");
            }
        }

        Logger.logError("GooglePayUtils", "queryHavePurchased: " + purchasesResult.getPurchasesList().toString());

        listener.onPurchasesQueried(purchasesResult);
    }

    public void setListener(BillingCallback listener) {
        this.listener = listener;
    }


    /**
     * Buys or switches to the subscription newSku. After the details query it reads the currently
     * owned subscriptions: with no remembered purchase it starts a plain purchase, otherwise it
     * replaces that purchase using a proration mode chosen from subscribeType. It returns silently
     * when Play services are unavailable.
     */
    public void launchSubscription(String newSku, final SubscribeType subscribeType) {
        Logger.logError("GooglePayUtils", "newSku:" + newSku);
        if (com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) != 0) {
            return;
        }

        List<String> skuList = new ArrayList<>();
        skuList.add(newSku);

        SkuDetailsParams.Builder queryParams = SkuDetailsParams.newBuilder();
        queryParams.setSkusList(skuList).setType("subs");
        billingClient.querySkuDetailsAsync(queryParams.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult queryBillingResult, List<SkuDetails> karn) {
                //一次查询Subscription；
                Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases("subs");
                // This query runs synchronously inside the async callback and before the
                // response-code check, so pendingPurchase is refreshed even when the details query
                // failed.
                List<Purchase> goodsList = purchasesResult.getPurchasesList();
                if (goodsList != null && !purchasesResult.getPurchasesList().isEmpty()) {
                    // Only the first owned subscription is taken as the one to replace.
                    pendingPurchase = purchasesResult.getPurchasesList().get(0);//上一次升级或者降级订阅；假设只有一个
                }
                // -1：服务已断开
                if (queryBillingResult.getResponseCode() == -1) {
                    return;
                }

                // No callback is made when the details list is null or empty.
                if (karn != null && karn.size() != 0) {
                    //找到要购买的商品
                    for (int i = 0; i < karn.size(); i++) {
                        SkuDetails who = karn.get(i);
                        BillingFlowParams.Builder paramsBuilder = null;
                        if (pendingPurchase == null) {//首次购买订阅
                            paramsBuilder = BillingFlowParams
                                    .newBuilder()
                                    .setSkuDetails(who);
                        } else {
                            // UPGRADE gives mode 1, and any other value, NORMAL included, gives 4.
                            // The old purchase token tells Play which subscription is being
                            // replaced.
                            BillingFlowParams.SubscriptionUpdateParams subscriptionUpdateParams =
                                    BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                            .setReplaceSkusProrationMode(subscribeType == SubscribeType.UPGRADE ?
                                                    1 :
                                                    4)//升级就是IMMEDIATE_WITH_TIME_PRORATION；降级就是DEFERRED
                                            .setOldSkuPurchaseToken(pendingPurchase.getPurchaseToken()) //旧的purchaseToken
                                            .build();
                            paramsBuilder = BillingFlowParams
                                    .newBuilder()
                                    .setSkuDetails(who)
                                    .setSubscriptionUpdateParams(subscriptionUpdateParams);
                        }
                        // Same reporting as for in-app purchases: code 0 gives onPurchaseLaunched
                        // with the subscribeType passed in, even for a first purchase, and other
                        // codes give onPurchaseError with that product's sku.
                        int responseCode = billingClient.
                                launchBillingFlow(findActivity(getContext()), paramsBuilder.build()).getResponseCode();
                        if (responseCode != 0) {
                            // Handle any error responses.
                            if (listener != null) {
                                listener.onPurchaseError(who.getSku(), responseCode);
                            }

                        }
                        if (responseCode == 0 && listener != null) {
                            listener.onPurchaseLaunched(subscribeType);
                        }
                    }
                }
            }
        });
    }
}
