/*
 * Shows the packages that can be bought for one piece of content and takes the user through paying
 * for one. LoadProductsTask splits the server's product list into base and other products, which
 * appear in two horizontal lists. Tapping a product runs a buy listener, which checks the current
 * base package from CurrentProductTask, builds a price tip and picks a pay gateway. startPurchase
 * then runs PurchaseTask to create an order, which is either polled for its result (postpaid) or
 * paid through a web page or Google Play billing (prepaid). The fields selectedProduct,
 * payGatewayCode, orderId and subscribeType are written by earlier steps and read by later tasks,
 * so the steps must run in this order. A confirmed success refreshes auth data and returns
 * RESULT_OK to the caller.
 */
package com.ralvivo.pad.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import app.ui.adapter.ProductAdapter;
import app.billing.GooglePayManager;
import app.account.ui.AgreementDialog;
import app.account.ui.ListDialog;
import app.account.ui.PaySuccessDialog;
import listener.BuyListener;
import app.callback.BillingCallback;
import billing.PurchaseRecord;
import app.vod.detail.PinCodeDialog;
import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.auth.AuthViewModel;
import com.ralvivo.pad.android.pay.bean.SubscribeType;
import com.ralvivo.pad.android.utils.AppSettings;
import com.ralvivo.pad.android.utils.ActivityLauncher;
import com.ralvivo.pad.android.utils.ErrorDialogHandler;
import com.ralvivo.pad.android.utils.FrameAnimationUtils;
import com.ralvivo.pad.android.utils.LegalInfoLoader;
import com.ralvivo.pad.android.utils.Logger;
import com.ralvivo.pad.android.utils.NumberFormatUtil;
import com.ralvivo.pad.android.utils.ToastHelper;
import com.ralvivo.pad.android.utils.ViewVisibility;
import com.tellato.xmedia.acpi.APIXMediaRalviVo;
import com.tellato.xmedia.acpi.APIXMediaProduct;
import com.tellato.xmedia.elements.ElementProductInfo;
import com.tellato.xmedia.elements.ReturnDefaultElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择商品套餐并发起购买。
 */
public class SelectPackageActivity extends BaseActivity {

    /**
     * Key of the boolean extra that paySuccessListener puts into the result intent, always with
     * the value true.
     */
    public static String payStateKey = "payState";
    private String contentId = "";
    private String contentType = "";
    /**
     * Stays empty until PurchaseTask gets a zero result code; resumePendingOrder treats an empty
     * value as no order to check.
     */
    private String orderId = "";
    private String title = "";
    /**
     * Counts ticks handled by pollHandler; nothing in this class resets it, so the 30-tick limit
     * covers the whole life of the activity.
     */
    private int pollCount = 0;
    /**
     * startPurchase sets this back to true for each new order, and onPaySuccess clears it so a
     * later onRestart does not check a finished order again.
     */
    private boolean resumeCheckEnabled = true;
    private View tvodView;
    private View baseView;
    private RecyclerView baseProductRecyclerView;
    private RecyclerView allProductRecyclerView;
    private AgreementDialog payTipDialog;
    private PinCodeDialog pinDialog;//密码输入框
    /**
     * Both product lists stay null until LoadProductsTask receives a non-empty product list;
     * showProductLists relies on them having been filled.
     */
    private ArrayList<ElementProductInfo> allProducts;
    private ArrayList<ElementProductInfo> baseProducts;
    private ElementProductInfo selectedProduct;//商品列表中选中的套餐
    /**
     * Holds the first entry of the current effective base products, or null; the buy listeners and
     * the grade comparison in PurchaseTask both read it.
     */
    private ElementProductInfo currentProduct;//当前的套餐
    /**
     * Set either to "ralvivo" by the postpaid agree button or by handlePayGateway; PurchaseTask
     * and CheckPayResultTask read it when they run.
     */
    private String payGatewayCode;
    /**
     * Copied from the matching gateway entry in PurchaseTask and passed to the billing manager as
     * the product to subscribe to or query.
     */
    private String externalPayCode;
    private View subscribeTipsView;//订阅提示
    private View termsOfUseView;//服务条款
    private View privacyPolicyView;//隐私政策
    private ImageView loadingView;//加载图标
    private LoadProductsTask loadProductsTask;
    private PurchaseTask purchaseTask;//购买
    private CheckPayResultTask checkPayResultTask;
    private ListDialog payGatewayDialog;
    /**
     * The two labels are used as keys of the gateway map in showPayGatewayDialog, so the text the
     * user picks maps back to a gateway code.
     */
    private String otherPayLabel;
    private String googlePayLabel;
    private PaySuccessDialog paySuccessDialog;

    /**
     * A purchase is allowed when the product is consumable, when there is no current base package,
     * or when the current one was paid by "ralvivo", "androidtablet-googlepay" or "offline-pay";
     * otherwise only a toast is shown. In postpaid mode the PIN dialog comes first and the tip
     * dialog is shown only from pinListener.onSuccess. Agreeing fixes the gateway to "ralvivo"
     * without a gateway choice. In prepaid mode the gateway dialog opens with showTip false, so
     * choosing "ralvivo" starts the purchase with no second tip.
     */
    private BuyListener allProductBuyListener = new BuyListener() {
        @Override
        public void onBuy(Object object) {
            selectedProduct = (ElementProductInfo) object;
            if (selectedProduct.productType.equals("consume") || currentProduct == null || currentProduct.paymentMethod.equals("ralvivo") || currentProduct.paymentMethod.equals("androidtablet-googlepay") || currentProduct.paymentMethod.equals("offline-pay")) {
                String price = NumberFormatUtil.formatGrouped(selectedProduct.price);
                /*判断是后付费还是预付费，然后区分提示内容。*/
                if (AppSettings.getInstance().getPayPlan().equals("postpaid")) {//后付费

                    /*加载密码输入框，然后显示提示框*/
                    showPinDialog();

                    /*提示内容*/
                    String tipMessage = "";
                    /*purchaseType为3时显示周期*/
                    if (selectedProduct.purchaseType.equals("3")) {
                        // Only the unit "Hour" is replaced by the localized hours string; any
                        // other unit is shown exactly as the server sent it.
                        String month = selectedProduct.cycleUnit.equals("Hour") ? getString(R.string.hours) : selectedProduct.cycleUnit;
                        // For purchaseType "3" the tip shows the content title and the price per
                        // cycle, e.g. cycle 1 and unit "Hour" gives price, currency, "/1", the
                        // hours string, then the closing message.
                        tipMessage = title + " " + getString(R.string.price) + price + selectedProduct.currency + "/" + selectedProduct.cycle + " " + month + " " + getString(R.string.product_package_message2);
                    } else {
                        tipMessage = getString(R.string.product_package_postpaid_price) + price + " " + selectedProduct.currency + getString(R.string.product_package_message);
                    }

                    /*显示提示框*/
                    payTipDialog = new AgreementDialog(activity, true, R.layout.product_tip_layout);
                    // The agree and disagree callbacks are attached now but only reachable once
                    // the PIN check has shown this dialog.
                    payTipDialog.setContent(tipMessage, new AgreementDialog.AgreementListener() {
                        @Override
                        public void onAgree() {
                            payGatewayCode = "ralvivo";
                            startPurchase();
                            payTipDialog.dismiss();
                        }

                        @Override
                        public void onDisagree() {
                            payTipDialog.dismiss();
                        }
                    });

                } else {
                    /*提示内容*/
                    String tipMessage = getString(R.string.product_package_postpre_price) + price + " " + selectedProduct.currency + getString(R.string.product_package_message);
                    showPayGatewayDialog(tipMessage, false);
                }
            } else {
                ToastHelper.showToast(getString(R.string.subscribe_back_to_old_device_buy), SelectPackageActivity.this);
            }
        }
    };

    /**
     * Drives postpaid polling: each message with what 10000 is one tick, one second apart.
     */
    @SuppressLint("HandlerLeak")
    /*轮询详情内部的handler，用来在指定的间隔时间发送信息*/
    private Handler pollHandler = new Handler() {
        /*处理收到的信息*/
        @Override
        public void handleMessage(Message msg) {
            /*10000信息处理：1.轮询次数加一。2.如果大于30次，停止轮询动画，否则确认订单并再次发送10000信息。*/
            if (msg.what == 10000) {

                pollCount++;
                // With a one-second delay the poll runs for about 30 seconds; the 31st tick only
                // stops the animation and does not post another message.
                if (pollCount > 30) {
                    FrameAnimationUtils.stopFrameAnimation(loadingView);
                    return;
                }
                // startCheckPayResult posts its own 10000 message in postpaid mode, so removing it
                // before posting again keeps at most one tick pending.
                startCheckPayResult();

                /*移除一个(type)类型的信息*/
                pollHandler.removeMessages(10000);
                /*延迟1秒后再次发送10000信息*/
                pollHandler.sendEmptyMessageDelayed(10000, 1000);
            }
        }
    };

    /**
     * Only baseProductBuyListener writes this field; the other listener uses local variables of
     * the same name.
     */
    private String tipMessage = "";

    /**
     * Uses the same eligibility check as allProductBuyListener, but always goes through the
     * gateway dialog with showTip true. The prepaid tip ends with the pre-pay message. For
     * postpaid "ralvivo" the PIN prompt is shown later, in handlePayGateway.
     */
    private BuyListener baseProductBuyListener = new BuyListener() {
        @Override
        public void onBuy(Object object) {
            selectedProduct = (ElementProductInfo) object;
            if (selectedProduct.productType.equals("consume") || currentProduct == null || currentProduct.paymentMethod.equals("ralvivo") || currentProduct.paymentMethod.equals("androidtablet-googlepay") || currentProduct.paymentMethod.equals("offline-pay")) {
                String price = NumberFormatUtil.formatGrouped(selectedProduct.price);
                if (AppSettings.getInstance().getPayPlan().equals("postpaid")) {
                    if (selectedProduct.purchaseType.equals("3")) {
                        String month = selectedProduct.cycleUnit.equals("Hour") ? getString(R.string.hours) : selectedProduct.cycleUnit;
                        tipMessage = title + " " + getString(R.string.price) + price + selectedProduct.currency + "/" + selectedProduct.cycle + " " + month + " " + getString(R.string.product_package_message2);
                    } else {
                        tipMessage = getString(R.string.product_package_postpaid_price) + price + " " + selectedProduct.currency + getString(R.string.product_package_message);
                    }
                } else {
                    tipMessage = getString(R.string.product_package_postpre_price) + price + " " + selectedProduct.currency + getString(R.string.product_package_pre_message);
                }
                // showTip is true so that choosing "ralvivo" shows this tip before the order is
                // created.
                showPayGatewayDialog(tipMessage, true);
            } else {
                ToastHelper.showToast(getString(R.string.subscribe_back_to_old_device_buy), SelectPackageActivity.this);
            }
        }
    };
    /*pin输入框中给定的监听器*/
    private PinCodeDialog.PinCodeListener pinListener = new PinCodeDialog.PinCodeListener() {
        @Override
        public void onSuccess() {
            /*显示提示框*/
            payTipDialog.show();
        }

        @Override
        public void onCancel() {
            pinDialog.dismiss();
        }
    };

    /*显示密码输入框*/
    private void showPinDialog() {
        // The dialog is built once and reused; the listener, title and tip text are set only when
        // it is created.
        if (pinDialog == null) {
            pinDialog = new PinCodeDialog(this, false, R.layout.vod_input_pin_layout);
            /*设置监听器*/
            pinDialog.setOnListener(pinListener);
            /*这是标题为输入父母锁*/
            pinDialog.setTitleText(getString(R.string.new_parental_lock));
            /*这是提示为请输入您的父母锁*/
            pinDialog.setTipText(getString(R.string.new_vod_input_parental_lock_message));

            pinDialog.show();
        }
        pinDialog.show();
    }

    /**
     * Confirming the success dialog hands the result back to the caller and closes the screen.
     */
    private PaySuccessDialog.PaySuccessListener paySuccessListener = new PaySuccessDialog.PaySuccessListener() {
        @Override
        public void dialogOk() {
            Intent intent = new Intent();
            intent.putExtra(payStateKey, true);
            setResult(Activity.RESULT_OK, intent);
            finish();

        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_select_package_layout;
    }

    @Override
    protected void initViews() {

        // The labels must be loaded before any gateway map is built from them.
        googlePayLabel = getString(R.string.subscribe_pay_type_google);
        otherPayLabel = getString(R.string.subscribe_pay_type_other);

        applyBackground();

        // Starts the billing connection early; purchasedList is filled later through
        // onBillingReady, queryPurchases and onPurchasesQueried.
        initBilling();

        // These extras are read later by LoadProductsTask and PurchaseTask in their background
        // work.
        contentId = getIntent().getStringExtra("contentId");
        contentType = getIntent().getStringExtra("type");
        title = getIntent().getStringExtra("title");

        tvodView = findViewById(R.id.tvod_view);
        baseView = findViewById(R.id.base_view);

        baseProductRecyclerView = (RecyclerView) findViewById(R.id.base_product_rv);
        allProductRecyclerView = (RecyclerView) findViewById(R.id.all_product_rv);
        subscribeTipsView = findViewById(R.id.subscribe_tips);
        termsOfUseView = findViewById(R.id.subscribe_terms_of_use);
        privacyPolicyView = findViewById(R.id.subscribe_privacy_policy);
        loadingView = (ImageView) findViewById(R.id.loading_view);

        // Both product lists scroll horizontally, each with its own layout manager.
        LinearLayoutManager mvLayoutManager = new LinearLayoutManager(this);
        mvLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        allProductRecyclerView.setLayoutManager(mvLayoutManager);

        LinearLayoutManager avLayoutManager = new LinearLayoutManager(this);
        avLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        baseProductRecyclerView.setLayoutManager(avLayoutManager);

        privacyPolicyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loaded content is opened in WebActivity as a URL only when it is not empty;
                // a failed load is silently ignored.
                LegalInfoLoader.loadPrivacyRules(new LegalInfoLoader.LegalInfoCallback() {
                    @Override
                    public void onSuccess(String content) {
                        if (!content.isEmpty()) {
                            ActivityLauncher.startWithUrl(activity, WebActivity.class, content, activity.getString(R.string.me_privacy_policy), true);
                        }
                    }

                    @Override
                    public void onFailure() {
                    }
                });
            }
        });

        termsOfUseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the privacy link, with the terms-of-service title.
                LegalInfoLoader.loadTermsOfService(new LegalInfoLoader.LegalInfoCallback() {
                    @Override
                    public void onSuccess(String content) {
                        if (!content.isEmpty()) {
                            ActivityLauncher.startWithUrl(activity, WebActivity.class, content, activity.getString(R.string.me_terms_of_service), true);
                        }
                    }

                    @Override
                    public void onFailure() {
                    }
                });
            }
        });

    }

    @Override
    protected void initData() {

        // Both queries run at the same time on the thread pool; a product tapped before
        // CurrentProductTask finishes sees currentProduct as null, which passes the buy check.
        new CurrentProductTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        loadContentProducts();

    }

    @Override
    protected void initListeners() {

    }

    @Override
    public void onClick(View v) {

    }

    /**
     * 重新回到界面时确认未完成的订单。
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to this screen, for example from the web payment page, checks the pending
        // order once.
        resumePendingOrder();
    }

    /*查询商品列表，获取订阅列表*/
    private void loadContentProducts() {
        /**
         * 查看当前任务是否在运行，如果在运行则停止。
         */
        cancelTask(loadProductsTask);
        // cancelTask stops only a running task; a cancelled AsyncTask does not deliver
        // onPostExecute, so an older load cannot overwrite the new lists.
        loadProductsTask = new LoadProductsTask();
        loadProductsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches the products for contentId and contentType, then fills both lists and the UI on the
     * main thread.
     */
    private class LoadProductsTask extends
            AsyncTask<Void, Void, ReturnDefaultElement> {
        @Override
        protected ReturnDefaultElement doInBackground(Void... params) {
            /*初始化接口类*/
            APIXMediaProduct apixMediaProduct = new APIXMediaProduct();
            return apixMediaProduct
                    .getContentProducstList(contentId, contentType);
        }

        /*onPostExecute(Result),主要是接收线程计算的结果，并反馈到主界面。*/
        @Override
        protected void onPostExecute(ReturnDefaultElement response) {
            if (response != null) {
                // When handleErrorCode returns true the error has been handled there and the lists
                // are left untouched.
                if (ErrorDialogHandler.handleErrorCode(activity,
                        response.resultCode))
                    return;
                // An empty or missing product list leaves both lists null and the subscribe tips
                // hidden.
                if (response.products != null && !response.products.isEmpty()) {

                    allProducts = new ArrayList<>();
                    baseProducts = new ArrayList<>();
                    for (int index = 0; index < response.products.size(); index++) {
                        ElementProductInfo element = response.products.get(index);
                        // The match on "base" ignores case; every other product type goes into
                        // allProducts.
                        if (element.productType.equalsIgnoreCase("base")) {
                            baseProducts.add(element);
                        } else {
                            allProducts.add(element);
                        }
                    }
                    subscribeTipsView.setVisibility(View.VISIBLE);

                    /*显示ui*/
                    showProductLists();
                }

            }


            super.onPostExecute(response);
        }

    }

    /*设置适配器中的数据，*/
    private void showProductLists() {
        /*如果列表为空则隐藏对应区域，否则设置适配器*/
        if (allProducts.isEmpty()) {
            // The non-base list lives in baseView and the base list in tvodView, so an empty list
            // hides its own area.
            ViewVisibility.hide(baseView);
        } else {
            ProductAdapter allAdapter = new ProductAdapter(activity,
                    R.layout.product_item, allProducts);
            allAdapter.setOnBuyListener(allProductBuyListener);
            allProductRecyclerView.setAdapter(allAdapter);
        }

        if (baseProducts.isEmpty()) {
            ViewVisibility.hide(tvodView);
        } else {
            ProductAdapter baseAdapter = new ProductAdapter(activity,
                    R.layout.product_item, baseProducts);
            baseAdapter.setOnBuyListener(baseProductBuyListener);
            baseProductRecyclerView.setAdapter(baseAdapter);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * 如果订单已经创建，就确认订单是否完成
     */
    private void resumePendingOrder() {
        // Called from onRestart and after a successful server consume; it needs an order id and
        // must not run after success.
        if (!orderId.isEmpty() && resumeCheckEnabled) {
            startCheckPayResult();
        }
    }

    /*查询当前生效的基础套餐*/
    private class CurrentProductTask extends
            AsyncTask<Void, Void, ReturnDefaultElement> {

        @Override
        protected ReturnDefaultElement doInBackground(Void... params) {
            // Asks for the current effective products of type "base" for the signed-in user.
            return new APIXMediaRalviVo()
                    .getCurrentEffectiveProducstList("base");
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement response) {
            if (response != null) {
                if (ErrorDialogHandler.handleErrorCode(activity,
                        response.resultCode))
                {
                    return;
                }
                /*设置全局的当前的商品为null，然后再去相应*/
                currentProduct = null;

                // Only the first returned product is used as the current package.
                if (response.products != null && !response.products.isEmpty()) {
                    currentProduct = response.products.get(0);
                }
            }
        }

    }

    /**
     * Creates the order on the server. doInBackground looks for the gateway entry whose code
     * equals payGatewayCode, stores its external code and calls purchase. When no entry matches, a
     * new default element is returned and no order is created. onPostExecute then chooses polling,
     * a web payment page or Google billing.
     */
    private class PurchaseTask extends
            AsyncTask<Void, Void, ReturnDefaultElement> {

        @Override
        protected ReturnDefaultElement doInBackground(Void... params) {
            APIXMediaProduct apixMediaProduct = new APIXMediaProduct();
            for (int index = 0; index < selectedProduct.payGateways.size(); index++) {
                ElementProductInfo.PayGatewaysInfo info = selectedProduct.payGateways
                        .get(index);
                if (info.gatewayCode.equals(payGatewayCode)) {
                    externalPayCode = info.externalCode;
                    return apixMediaProduct.purchase(selectedProduct.productId,
                            contentId, contentType, payGatewayCode, "");
                }
            }
            return new ReturnDefaultElement();
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement response) {
            // startPurchase started the animation, so it is stopped before any branch returns.
            FrameAnimationUtils.stopFrameAnimation(loadingView);
            if (response != null) {
                if (ErrorDialogHandler.handleErrorCode(activity,
                        response.resultCode))
                {
                    return;
                }
            }
            if (response == null) {
                return;
            }

            if (payTipDialog != null) {
                payTipDialog.dismiss();
            }
            // 2014 and every other non-zero code show the same can-not-buy dialog and stop here.
            if (response.resultCode == 2014) {
                new AgreementDialog(activity, true, R.layout.product_can_not_buy_tip_layout)
                        .show();
                return;
            }

            if (response.resultCode != 0) {
                new AgreementDialog(activity, true,
                        R.layout.product_can_not_buy_tip_layout).show();
                return;
            }
            // orderId is read later by CheckPayResultTask, by onConsumed and by the
            // onRestart check.
            orderId = response.orderId;
            // Postpaid orders are polled at once; prepaid orders go to the chosen gateway first.
            if (AppSettings.getInstance().getPayPlan().equals("postpaid")) {

                /*轮询程序*/
                startCheckPayResult();
            } else {
                /*预付费处理*/
                switch (payGatewayCode) {
                    case "ralvivo":
                        // The payment page opens in WebActivity; its result is checked by
                        // resumePendingOrder when this screen restarts.
                        ActivityLauncher.startWithUrl(activity, WebActivity.class, response.payUrl, getString(R.string.me_subscription), true);
                        /*支付完成后等待结果回调.*/
                        break;
                    case "androidtablet-googlepay":
                        /*获取两个产品的级别*/
                        int currentLevel = 0;
                        if (currentProduct != null) {
                            // An empty grade counts as 0; e.g. current "2" and selected "3" gives
                            // UPGRADE, selected "1" gives DOWNGRADE, and equal grades count as
                            // UPGRADE.
                            currentLevel = currentProduct.grade.isEmpty() ? 0 : Integer.valueOf(currentProduct.grade);
                        }
                        int level = selectedProduct.grade.isEmpty() ? 0 : Integer.valueOf(selectedProduct.grade);
                        if (level >= currentLevel) {
                            // onPurchaseLaunched may later replace this value with the type the
                            // billing manager reports.
                            subscribeType = SubscribeType.UPGRADE;
                        } else {
                            subscribeType = SubscribeType.DOWNGRADE;
                        }

                        /*购买基础业务*/
                        if (selectedProduct.productType.equals("base")) {
                            // Base products are bought as subscriptions; other products go through
                            // an in-app details query for the same external code.
                            billingManager.launchSubscription(externalPayCode, subscribeType);
                        } else {
                            /*购买非基础商品*/
                            billingManager.queryInAppDetails(externalPayCode);
                        }
                        break;

                }
            }


            super.onPostExecute(response);
        }

    }

    /**
     * Only one check runs at a time: a running check is cancelled before a new one starts.
     */
    private void startCheckPayResult() {
        cancelTask(checkPayResultTask);
        FrameAnimationUtils.startFrameAnimation(loadingView);
        checkPayResultTask = new CheckPayResultTask();
        checkPayResultTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Polling only runs in postpaid mode; a prepaid check is a single request.
        if (AppSettings.getInstance().getPayPlan().equals("postpaid")) {
            /*定时轮询*/
            pollHandler.sendEmptyMessageDelayed(10000, 1000);
        }
    }

    private class CheckPayResultTask extends AsyncTask<Void, Void, ReturnDefaultElement> {

        @Override
        protected ReturnDefaultElement doInBackground(Void... params) {
            APIXMediaProduct apixMediaProduct = new APIXMediaProduct();
            // Reads orderId and payGatewayCode as they are when the task runs, not when it was
            // created.
            return apixMediaProduct.checkPayResult(orderId, payGatewayCode);
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement response) {
            if (response != null) {
                if (ErrorDialogHandler.handleErrorCode(activity,
                        response.resultCode))
                {
                    return;
                }
            }
            /*0付款成功，2020等待付款*/
            if (response != null && response.resultCode == 0) {
                // 0 ends the flow. For 2020, prepaid mode stops the animation while postpaid mode
                // keeps it running, because pollHandler will check again. Any other code or a null
                // response stops the animation.
                onPaySuccess();
            } else if (response != null && response.resultCode == 2020) {
                if (AppSettings.getInstance().getPayPlan().equals("prepaid")) {
                    FrameAnimationUtils.stopFrameAnimation(loadingView);
                    return;
                } else {
                    FrameAnimationUtils.startFrameAnimation(loadingView);
                }
            } else {
                FrameAnimationUtils.stopFrameAnimation(loadingView);
            }
            super.onPostExecute(response);
        }
    }

    /**
     * Refreshes auth data through AuthViewModel, stops the restart check and all pending poll
     * ticks, then shows the success dialog, which is created once and reused.
     */
    private void onPaySuccess() {
        /*刷新鉴权数据*/
        new ViewModelProvider(SelectPackageActivity.this)
                .get(AuthViewModel.class).offlineDownloadAuth();
        /*停止重启界面时的订单确认*/
        resumeCheckEnabled = false;
        // Passing null removes every pending message, so no tick can start another check after
        // success.
        pollHandler.removeCallbacksAndMessages(null);
        FrameAnimationUtils.stopFrameAnimation(loadingView);
        /*提示结果*/
        if (paySuccessDialog == null) {
            paySuccessDialog = new PaySuccessDialog(activity, true, R.layout.me_pay_success_layout);
        }
        paySuccessDialog.setListener(paySuccessListener);
        paySuccessDialog.show();
    }

    /**
     * Accepts null; tasks that are still pending or already finished are left alone.
     */
    private void cancelTask(AsyncTask cancelTask) {
        if (cancelTask != null
                && cancelTask.getStatus() == AsyncTask.Status.RUNNING) {
            cancelTask.cancel(true);
        }
    }

    private GooglePayManager billingManager;
    private SubscribeType subscribeType;
    private List<Purchase> purchasedList;

    /**
     * Builds an ordered map from gateway label to code, covering only the Google and "ralvivo"
     * gateways; duplicates collapse into one entry. The gateway equal to the product's own
     * paymentMethod is then removed. More than one entry opens a choice dialog; exactly one is
     * handled directly; none does nothing. E.g. gateways [google, ralvivo] with paymentMethod
     * "ralvivo" leaves only Google, which starts at once.
     */
    private void showPayGatewayDialog(String tipMessage, boolean showTip) {
        payGatewayDialog = new ListDialog(this, false, R.layout.dialog_bottom_select);

        LinkedHashMap<String, String> map = new LinkedHashMap();

        if (selectedProduct == null || selectedProduct.payGateways == null) {
            return;
        }

        for (ElementProductInfo.PayGatewaysInfo info : selectedProduct.payGateways) {
            if (info.gatewayCode.equalsIgnoreCase("androidtablet-googlepay")) {
                map.put(googlePayLabel, "androidtablet-googlepay");
            }
            if (info.gatewayCode.equalsIgnoreCase("ralvivo")) {
                map.put(otherPayLabel, "ralvivo");
            }
        }


        if (selectedProduct != null && selectedProduct.paymentMethod.equals("androidtablet-googlepay")) {
            map.remove(googlePayLabel);
        }

        if (selectedProduct != null && selectedProduct.paymentMethod.equals("ralvivo")) {
            map.remove(otherPayLabel);
        }

        if (map.size() > 1) {
            payGatewayDialog.setTitle(getString(R.string.subscribe_payment)).setCancelTextRes(R.string.cancel)
                    .setItems(map, new ListDialog.OnItemSelectListener<String>() {
                        @Override
                        public void onItemSelected(String o) {
                            // The chosen value is the gateway code, not the label shown.
                            handlePayGateway(o, showTip, tipMessage);
                        }
                    })
            .show();
        } else if (selectedProduct.payGateways != null && selectedProduct.payGateways.size() != 0) {
            if(!map.isEmpty()){
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    // Here the map holds exactly one entry, so this runs handlePayGateway once
                    // without asking the user.
                    handlePayGateway(entry.getValue(), showTip, tipMessage);
                }
            }
        }
    }

    /**
     * Stores the code first, because PurchaseTask and CheckPayResultTask read payGatewayCode
     * later.
     */
    private void handlePayGateway(String o, boolean showTip, String tipMessage) {
        payGatewayCode = o;
        /*没有支付网关则不处理*/
        if (selectedProduct.payGateways == null || selectedProduct.payGateways.size() == 0) {
            return;
        }

        /*google支付*/
        if (payGatewayCode.equals("androidtablet-googlepay")) {
            // purchasedList is filled by onPurchasesQueried once billing is ready. While it
            // is empty or not yet loaded, purchase starts without the server token check.
            if (purchasedList != null && !purchasedList.isEmpty()) {
                // Existing Play purchases are checked against the server account before a new
                // purchase is allowed.
                new GooglePayCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                /*没有已购记录时直接购买*/
                startPurchase();
            }
        } else if (payGatewayCode.equals("ralvivo") && showTip) {
            /*其他支付*/
            final String content = tipMessage;
            // The tip dialog is reused, but its content and listener are replaced on each call.
            if (payTipDialog == null) {
                payTipDialog = new AgreementDialog(activity, true, R.layout.product_tip_layout);
            }
            /*显示消息*/
            payTipDialog.setContent(content, new AgreementDialog.AgreementListener() {
                /*同意继续支付时调用*/
                @Override
                public void onAgree() {
                    payTipDialog.dismiss();
                    startPurchase();
                }

                @Override
                public void onDisagree() {

                }
            });

            // In postpaid mode the tip appears only after a correct PIN, through
            // pinListener.onSuccess.
            if (AppSettings.getInstance().getPayPlan().equals("postpaid")) {
                showPinDialog();
            } else {
                payTipDialog.show();
            }
        } else {
            /*启动支付*/
            startPurchase();
        }

    }


    /**
     * Reports a consumed Google purchase to the server with its signature, original JSON and a
     * type flag. UPGRADE maps to 1, DOWNGRADE to 2 and any other type also to 1. The order id is
     * captured when the task is created, so later changes to the field do not affect it.
     */
    private class ConsumeSubscribeTask extends AsyncTask<Void, Void, ReturnDefaultElement> {

        private String orderId;
        private PurchaseRecord subscribeInfo;

        public ConsumeSubscribeTask(String orderId, PurchaseRecord subscribeInfo) {
            this.orderId = orderId;
            this.subscribeInfo = subscribeInfo;
        }

        @Override
        protected ReturnDefaultElement doInBackground(Void... params) {
            int i = 0;
            if (subscribeInfo.getSubscribeType() == SubscribeType.UPGRADE) {
                i = 1;
            } else if (subscribeInfo.getSubscribeType() == SubscribeType.DOWNGRADE) {
                i = 2;
            } else {
                i = 1;
            }

            return new APIXMediaProduct().queryPhonepayCallback(orderId,
                    subscribeInfo.getPurchase().getSignature(), subscribeInfo.getPurchase().getOriginalJson(), i);
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement result) {
            if (payGatewayDialog != null) {
                // The gateway dialog is closed whatever the server answers.
                payGatewayDialog.dismiss();
            }
            if (result == null) {
                return;
            }

            /*消耗成功之后，记录消耗*/
            if (result.resultCode == 0 || result.resultCode == 2010) {
                /*从本地移除记录*/
                AppSettings.getInstance();
                // 0 and 2010 both count as consumed: the saved record is removed and the pending
                // order is checked. Any other code keeps the record saved and is only logged.
                AppSettings.removePurchase(subscribeInfo);
                /*确认未完成的订单*/
                resumePendingOrder();
                // Only the first SKU of the purchase is logged.
                Logger.logError("SelectPackageActivity", "服务器消耗商品" + subscribeInfo.getPurchase().getSkus().get(0) + "成功" + result.resultCode);
            } else {
                Logger.logError("SelectPackageActivity", "服务器消耗商品" + subscribeInfo.getPurchase().getSkus().get(0) + "失败" + result.resultCode);
            }

            super.onPostExecute(result);
        }
    }

    /**
     * The callback is set before initBilling so no early callback is missed; consumeInAppPurchases
     * is called right after connecting.
     */
    public void initBilling() {
        billingManager = new GooglePayManager(this);
        billingManager.setListener(new BillingCallback() {

            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                Logger.logError("SelectPackageActivity", "onPurchasesUpdated data = " + billingResult.getResponseCode() + " ,  msg = " + billingResult.getDebugMessage());
                // Response code 0 with no purchases dismisses the gateway dialog and shows a
                // toast; otherwise each purchase is consumed.
                if (billingResult.getResponseCode() == 0) {
                    if (purchases == null) {
                        if (payGatewayDialog != null) {
                            payGatewayDialog.dismiss();
                        }

                        ToastHelper.showToast(getString(R.string.subscribe_package_next_renewal_date_active), SelectPackageActivity.this);
                        return;
                    }
                    /*消耗所有商品。*/
                    for (Purchase purchase : purchases) {
                        // NORMAL purchases are consumed as "inapp"; UPGRADE, DOWNGRADE or a null
                        // type use "subs".
                        String token = subscribeType == SubscribeType.NORMAL ? "inapp" : "subs";
                        billingManager.consumePurchase(purchase, token);
                        Logger.logError("SelectPackageActivity", "onPurchasesUpdated success:" + purchase.toString());
                    }

                } else {
                    Logger.logError("SelectPackageActivity", "onPurchasesUpdated fail result" + billingResult.getResponseCode());
                }
            }

            @Override
            public void onConsumed(Purchase purchase) {
                // Pairs the purchase with the current orderId and subscribeType. DOWNGRADE
                // purchases are neither saved nor reported. Others are saved locally before the
                // server call, so a failed report leaves the record stored.
                PurchaseRecord subscribeInfo = new PurchaseRecord(orderId, purchase, subscribeType);
                Log.e("SelectPackageActivity", "onConsumeFinished: subscribeType: " + subscribeInfo.toString());
                Logger.logError("SelectPackageActivity", "google消耗商品" + purchase.getPackageName() + "成功，开始服务器消耗");
                if (subscribeType != SubscribeType.DOWNGRADE) {
                    /*保存消费数据到本地*/
                    AppSettings.getInstance();
                    AppSettings.savePurchase(subscribeInfo);
                    new ConsumeSubscribeTask(orderId, subscribeInfo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                }
            }

            @Override
            public void onBillingReady() {
                // Once billing is connected the owned purchases are queried, which fills
                // purchasedList.
                billingManager.queryPurchases();
            }

            /*商品已经购买*/
            @Override
            public void onPurchaseError(String token, int responseCode) {
                if (responseCode == 7) {
                    // Only response code 7 is logged, with the log text saying the item is bought
                    // but not consumed; other codes are ignored.
                    Logger.logError("SelectPackageActivity", token + "已购买，未消费");
                }
            }

            /*确认当前支付类型*/
            @Override
            public void onPurchaseLaunched(SubscribeType subscribeType) {
                // Replaces the type chosen from the grade comparison in PurchaseTask.
                SelectPackageActivity.this.subscribeType = subscribeType;
            }


            /*查询已经购买。*/
            @Override
            public void onPurchasesQueried(Purchase.PurchasesResult result) {
                // Each query replaces the whole list; handlePayGateway reads it to decide whether
                // a server check is needed.
                purchasedList = result.getPurchasesList();
                for (Purchase purchase : purchasedList) {
                    Logger.logError("SelectPackageActivity", "onQueryPurchasedSuccess:" + purchase.toString());
                }
            }
        });
        billingManager.initBilling();
        billingManager.consumeInAppPurchases();
    }


    /**
     * Joins the order ids of purchasedList with commas, e.g. three purchases give "A,B,C" and one
     * gives "A", and asks the server about them. A zero result with an empty memberId, or a
     * memberId equal to the numeric user id, starts the purchase. Anything else shows a toast that
     * this Google account cannot pay. A null result does nothing.
     */
    private class GooglePayCheckTask extends AsyncTask<Void, Void, ReturnDefaultElement> {


        @Override
        protected ReturnDefaultElement doInBackground(Void... params) {
            APIXMediaProduct apixMediaProduct = new APIXMediaProduct();
            StringBuffer tokens = new StringBuffer();
            for (int i = 0; i < purchasedList.size(); i++) {
                String purchaseToken = purchasedList.get(i).getOrderId();
                tokens.append(purchaseToken);
                if (i != purchasedList.size() - 1) {
                    tokens.append(",");
                }
            }
            return apixMediaProduct.googlePayCheck(tokens.toString());
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement result) {
            if (result == null) {
                return;
            }

            if (result.resultCode == 0 && result.memberId.isEmpty()) {
                startPurchase();
            } else {
                Logger.logError("MenuUserId", "" + AppSettings.getInstance().getUserId());
                if (result.resultCode == 0 && result.memberId.equals("" + AppSettings.getInstance().getNumericUserId())) {
                    startPurchase();
                } else {
                    Logger.logError("current user MenuUserId: ", "" + AppSettings.getInstance().getUserId());
                    ToastHelper.showToast(getString(R.string.subscribe_google_account_can_not_pay), SelectPackageActivity.this);
                }
            }

            super.onPostExecute(result);
        }
    }

    /*开启购买任务*/
    private void startPurchase() {
        /*开启加载动画*/
        FrameAnimationUtils.startFrameAnimation(loadingView);
        // Re-enables the restart check for the new order, and cancels a purchase task still
        // running so only the latest order is handled.
        resumeCheckEnabled = true;
        cancelTask(purchaseTask);
        purchaseTask = new PurchaseTask();
        purchaseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onDestroy() {
        // Running tasks are cancelled and pending poll messages removed so no callback touches
        // views after destroy.
        super.onDestroy();
        cancelTask(loadProductsTask);
        cancelTask(purchaseTask);
        cancelTask(checkPayResultTask);
        FrameAnimationUtils.stopFrameAnimation(loadingView);
        pollHandler.removeCallbacksAndMessages(null);
    }
}
