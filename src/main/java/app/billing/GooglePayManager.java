package app.billing;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.b_2;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.e_2;
import com.android.billingclient.api.f_2;
import com.android.billingclient.api.g_2;
import com.android.billingclient.api.h_2;
import com.android.billingclient.api.i_2;
import com.android.billingclient.api.k_2;
import com.android.billingclient.api.l_2;
import com.android.billingclient.api.m_2;
import com.ralvivo.pad.android.pay.bean.SubscribeType;
import com.ralvivo.pad.android.utils.Logger;

import app.callback.BillingCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GooglePayManager implements k_2 {

    private c_2 billingClient;
    private BillingCallback listener;
    private Purchase pendingPurchase;    //上一个升级或者降级订阅
    /**
     * A weak reference so the manager does not keep the context alive; getContext returns null
     * once it is collected.
     */
    private WeakReference<Context> contextRef;

    public GooglePayManager(Context ctx) {
        this.contextRef = new WeakReference<>(ctx);
    }

    /**
     * Only response code 0 counts as supported; any other code is logged and yields false.
     */
    private boolean isSubscriptionSupported() {
        g_2 billingResult = billingClient.c("subscriptions");
        int responseCode = billingResult.b();
        if (responseCode != 0) {
            Logger.logError("GooglePayUtils", "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == 0;
    }

    /**
     * Walks down the ContextWrapper chain through getBaseContext until an Activity turns up;
     * returns null for a null context or when no Activity is found.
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
     * Updates are dropped when no listener has been set.
     */
    @Override
    public void a(g_2 billingResult, List<Purchase> purchases) {
        if (listener != null) {
            listener.onPurchasesUpdated(billingResult, purchases);
        }

    }

    /**
     * Consumes every purchase listed for "inapp"; a null list does nothing. onConsumed fires for
     * each one whatever code the callback receives.
     */
    public void consumeInAppPurchases() {
        Purchase.a_2 purchasesResult = billingClient.f("inapp");
        List<Purchase> purchases = purchasesResult.b();
        if (purchases == null) return;
        for (int i = 0; i < purchases.size(); i++) {
            final Purchase purchase = purchases.get(i);
            h_2 consumeParams = h_2.b().b(purchase.e()).a();
            billingClient.b(consumeParams, new i_2() {
                @Override
                public void a(g_2 billingResult, String outToken) {
                    Log.d("GooglePayUtils", "onConsumeResponse: onConsumeResponse");
                    listener.onConsumed(purchase);
                }
            });
        }

    }

    /**
     * Only "inapp" and "subs" are handled; any other skuType does nothing.
     */
    public void consumePurchase(final Purchase purchase, String skuType) {
        Logger.logDebug("GooglePayUtils", "consumeAsync");

        // 使用商品ID进行消耗，消耗后可以再次购买
        if (skuType.equals("inapp")) {
            h_2 consumeParams = h_2.b().b(purchase.e()).a();
            billingClient.b(consumeParams, new i_2() {
                @Override
                public void a(g_2 billingResult, String outToken) {
                    listener.onConsumed(purchase);
                }
            });
        } else if (skuType.equals("subs")) {
            // 1 = 已购买
            if (purchase.d() == 1) {
                // When h() is false, onConsumed fires only after a response code of 0; when true
                // it fires at once. States other than 1 report nothing.
                if (!purchase.h()) {
                    com.android.billingclient.api.a_2 acknowledgePurchaseParams = com.android.billingclient.api.a_2
                            .b()
                            .b(purchase.e())
                            .a();
                    billingClient.a(
                            acknowledgePurchaseParams,
                            new b_2() {
                                @Override
                                public void a(g_2 billingResult) {
                                    if (billingResult.b() == 0) {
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
     * Must run before any other public method, since they all use billingClient. Set the listener
     * first, or onBillingReady is never delivered.
     */
    public void initBilling() {
        billingClient = c_2.e(getContext())
                .c(this)
                .b()
                .a();
        billingClient.h(new e_2() {
            @Override
            public void a(g_2 billingResult) {
                if (billingResult.b() == 0) {
                    Logger.logError("GooglePayUtils", "initOk");
                    if (listener != null) {
                        listener.onBillingReady();
                    }
                } else { //没走起
                    Logger.logError("GooglePayUtils", "initNok");
                }
            }

            @Override
            public void b() {

            }
        });
    }


    public void queryInAppDetails(String sku) {
        // Returns without notifying the listener unless this check gives 0.
        if (com.google.android.gms.common.a_2.n().g(getContext()) != 0) {
            return;
        }

        l_2.a_2 params = l_2.c();
        List skuList = new ArrayList();
        skuList.add(sku);
        params.b(skuList).c("inapp");//INAPP

        billingClient.g(params.a(), new m_2() {
            @Override
            public void a(g_2 billingResult, List<SkuDetails> skuDetailsList) {
                // A null or empty result shows a toast and reports code -2 for the requested sku.
                if (skuDetailsList == null || skuDetailsList.size() == 0) {
                    Toast.makeText(getContext(), "not match", Toast.LENGTH_SHORT).show();
                    listener.onPurchaseError(sku, -2);
                } else {
                    //找到商品id
                    for (int i = 0; i < skuDetailsList.size(); i++) {
                        SkuDetails skuDetails = skuDetailsList.get(i);
                        f_2 billingFlowParams = f_2
                                .b()
                                .b(skuDetails)
                                .a();
                        // findActivity returns null if the context is gone or wraps no Activity.
                        int responseCode = billingClient.
                                d(findActivity(getContext()), billingFlowParams).b();
                        if (responseCode != 0) {
                            // Handle any error responses.
                            if (listener != null) {
                                listener.onPurchaseError(skuDetails.c(), responseCode);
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
     * Subscriptions are appended to the "inapp" list only when supported and the query returned 0,
     * so the listener gets both types in one result.
     */
    public void queryPurchases() {
        Purchase.a_2 purchasesResult = billingClient.f("inapp");
        Log.d("GooglePayUtils", "queryHavePurchased: " + purchasesResult.b().toString());
        if (isSubscriptionSupported()) {
            Purchase.a_2 subscriptionResult = billingClient.f("subs");
            if (subscriptionResult.c() == 0) {
                purchasesResult.b().addAll(subscriptionResult.b());
            } else {
                Logger.logError("GooglePayUtils", "Got an error response trying to query subscription purchases");
            }
        }

        Logger.logError("GooglePayUtils", "queryHavePurchased: " + purchasesResult.b().toString());

        // Called without a null check, so a listener must be set first.
        listener.onPurchasesQueried(purchasesResult);
    }

    public void setListener(BillingCallback listener) {
        this.listener = listener;
    }


    /**
     * Queries the requested sku, then the current subscriptions. An existing subscription turns
     * the launch into a replacement of it.
     */
    public void launchSubscription(String newSku, final SubscribeType subscribeType) {
        Logger.logError("GooglePayUtils", "newSku:" + newSku);
        if (com.google.android.gms.common.a_2.n().g(getContext()) != 0) {
            return;
        }

        List<String> skuList = new ArrayList<>();
        skuList.add(newSku);

        l_2.a_2 queryParams = l_2.c();
        queryParams.b(skuList).c("subs");
        billingClient.g(queryParams.a(), new m_2() {
            @Override
            public void a(g_2 queryBillingResult, List<SkuDetails> karn) {
                //一次查询Subscription；
                Purchase.a_2 purchasesResult = billingClient.f("subs");
                List<Purchase> goodsList = purchasesResult.b();
                if (goodsList != null && !purchasesResult.b().isEmpty()) {
                    // The first existing subscription is recorded even if the lookup then fails
                    // with -1 below.
                    pendingPurchase = purchasesResult.b().get(0);//上一次升级或者降级订阅；假设只有一个
                }
                // -1：服务已断开
                if (queryBillingResult.b() == -1) {
                    return;
                }

                if (karn != null && karn.size() != 0) {
                    //找到要购买的商品
                    for (int i = 0; i < karn.size(); i++) {
                        SkuDetails who = karn.get(i);
                        f_2.a_2 paramsBuilder = null;
                        // With no earlier subscription, a plain purchase flow is built; otherwise
                        // the old purchase token and the mode picked by subscribeType are
                        // attached.
                        if (pendingPurchase == null) {//首次购买订阅
                            paramsBuilder = f_2
                                    .b()
                                    .b(who);
                        } else {
                            f_2.b_2 subscriptionUpdateParams =
                                    f_2.b_2.c()
                                            .c(subscribeType == SubscribeType.UPGRADE ?
                                                    1 :
                                                    4)//升级就是IMMEDIATE_WITH_TIME_PRORATION；降级就是DEFERRED
                                            .b(pendingPurchase.e()) //旧的purchaseToken
                                            .a();
                            paramsBuilder = f_2
                                    .b()
                                    .b(who)
                                    .c(subscriptionUpdateParams);
                        }
                        int responseCode = billingClient.
                                d(findActivity(getContext()), paramsBuilder.a()).b();
                        if (responseCode != 0) {
                            // Handle any error responses.
                            if (listener != null) {
                                listener.onPurchaseError(who.c(), responseCode);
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
