/*
 * Shows the user's current subscription, a table comparing plans against features, and, on
 * postpaid plans, the outstanding bill, then runs the purchase flow for a chosen plan. Loading
 * starts in initData: EffectiveProductsTask fills the "my purchase" card, and FeatureListTask is
 * followed by ProductsQueryTask, which builds the table. A buy click goes through an optional PIN,
 * showPaymentChooser and startPurchaseWithGateway to PurchaseTask. That task then opens a web
 * payment page, starts a Google Play billing flow, or, on postpaid plans, polls CheckPayResultTask
 * through pollHandler. The selected product, orderId, payGateway, subscribeType and pollingEnabled
 * are shared across these steps and the billing callbacks.
 */
package com.ralvivo.pad.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.pay.bean.SubscribeType;
import com.ralvivo.pad.android.utils.ActivityLauncher;
import com.ralvivo.pad.android.utils.AppSettings;
import com.ralvivo.pad.android.utils.DateUtils;
import com.ralvivo.pad.android.utils.ErrorCodeToast;
import com.ralvivo.pad.android.utils.ErrorDialogHandler;
import com.ralvivo.pad.android.utils.FrameAnimationUtils;
import com.ralvivo.pad.android.utils.ImageLoader;
import com.ralvivo.pad.android.utils.LegalInfoLoader;
import com.ralvivo.pad.android.utils.Logger;
import com.ralvivo.pad.android.utils.NumberFormatUtil;
import com.ralvivo.pad.android.utils.ToastHelper;
import com.ralvivo.pad.android.view.SubscriptionFormView;
import com.tellato.xmedia.acpi.APIXMediaRalviVo;
import com.tellato.xmedia.acpi.APIXMediaProduct;
import com.tellato.xmedia.elements.ElementBillInfo;
import com.tellato.xmedia.elements.ElementProductInfo;
import com.tellato.xmedia.elements.ReturnDefaultElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import app.callback.BillingCallback;
import billing.PurchaseRecord;
import model.SubscriptionItem;
import app.account.ui.AgreementDialog;
import app.account.ui.ListDialog;
import app.account.ui.PaySuccessDialog;
import app.billing.GooglePayManager;
import app.vod.detail.PinCodeDialog;

/**
 * 功能：订阅管理界面
 **/
public class SubscriptionPortfolioActivity extends BaseActivity {
  private View termsOfUseView;
  private View privacyPolicyView;
  private View subscribeTips;
  /**
   * Filled by onPurchasesQueried after billing is ready; when non-empty, a Google Play purchase is
   * preceded by GooglePayCheckTask, which sends these purchases' order ids.
   */
  private List<Purchase> purchases;
  /**
   * Created and wired to its callbacks in setupBilling, which runs from initViews.
   */
  private GooglePayManager billingHelper;
  private SubscriptionFormView subscriptionFormView;
  private Activity hostActivity;
  private View allSubscriptionParent;
  /**
   * First entry of the effective-products list, or null when that list is empty. onBuyClick checks
   * its paymentMethod, PurchaseTask compares its grade, and onResume refreshes the bill only once
   * it is set.
   */
  private ElementProductInfo currentProduct;
  private View myPurchaseParent;
  private ImageView purchasePoster;
  private TextView purchaseName;
  private TextView purchaseExpired;
  private TextView purchaseTime;
  private View billParent;
  private TextView billPrice;
  private Button payBillButton;
  /**
   * Set by each buy click and read later by showPaymentChooser, startPurchaseWithGateway and
   * PurchaseTask's background thread.
   */
  private ElementProductInfo selectedProduct;
  /**
   * Set to UPGRADE or DOWNGRADE by PurchaseTask, or overwritten by onPurchaseLaunched. It decides
   * how Google purchases are consumed and whether the server is told about them.
   */
  private SubscribeType subscribeType;
  private ArrayList<ElementProductInfo> products;
  private ArrayList<ElementProductInfo.ProductFetureInfo> features;
  private ImageView loadingView;
  /**
   * Empty until a PurchaseTask succeeds. A non-empty value lets pollPayResultIfNeeded check the
   * result, and it is stored in each PurchaseRecord.
   */
  private String orderId = "";
  /**
   * Gateway code of the current purchase; it must be set before PurchaseTask or CheckPayResultTask
   * run, because both read it.
   */
  private String payGateway = "";
  /**
   * Tick counter for the postpaid polling loop; pollHandler stops the loop once it exceeds 30.
   */
  private int pollCount = 0;
  
  private PurchaseTask purchaseTask;
  private CheckPayResultTask payResultTask;
  private BillInfoTask billInfoTask;
  /**
   * True from startPurchase until onPurchaseSuccess; pollPayResultIfNeeded only restarts polling
   * while it is true.
   */
  private boolean pollingEnabled = true;
  private PaySuccessDialog successDialog;
  private PaySuccessDialog.PaySuccessListener successDialogListener = new PaySuccessDialog.PaySuccessListener() {
    @Override
    public void dialogOk() {
      successDialog.dismiss();
    }
  };
  @SuppressLint("HandlerLeak")
  private Handler pollHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // Each tick checks the order again and re-posts itself one second later, for about 30
      // seconds.
      if (msg.what == 10000) {
        pollCount ++;
        // Once the count passes 30, at about one tick per second or roughly 31 seconds, the
        // spinner stops and nothing is re-posted, ending the chain.
        if (pollCount > 30) {
          FrameAnimationUtils.stopFrameAnimation(loadingView);
          return;
        }
        startPayResultPolling();
        // startPayResultPolling has just queued its own 10000 message for postpaid plans. Removing
        // every pending one before re-posting keeps exactly one tick queued, so the checks stay at
        // one per second instead of multiplying.
        pollHandler.removeMessages(10000);
        pollHandler.sendEmptyMessageDelayed(10000, 1000);
      }
    }
  };

  /**
   * Created on first use for the "ralvivo" gateway and reused, with new content and listener set
   * each time.
   */
  private AgreementDialog productTipDialog;
  private PinCodeDialog pinDialog;
  /**
   * Copied by PurchaseTask from the gateway entry that matches payGateway, then passed to
   * billingHelper.launchSubscription.
   */
  private String externalCode;
  /**
   * Holds the bottom payment-method list built in showPaymentChooser; QueryPhonepayTask and
   * onPurchasesUpdated dismiss it when it exists.
   */
  private ListDialog loadingDialog;
  /**
   * Used as map keys and display text for the payment choices; loaded in initViews before any
   * chooser can open.
   */
  private String googlePayLabel;
  private String otherPayLabel;

  /**
   * Builds an ordered label-to-gateway map from the selected product's gateways, keeping only the
   * two known codes, and drops the gateway equal to the product's paymentMethod. With two options
   * left, the list is shown. Otherwise the product's first raw gateway is used. For example,
   * gateways [googlepay, ralvivo] with paymentMethod "ralvivo" leave one entry, so googlepay, the
   * first gateway, is started directly.
   */
  private void showPaymentChooser(String content) {
    // A new list dialog is built on every call; the field keeps only the latest one.
    loadingDialog = new ListDialog(this, false, R.layout.dialog_bottom_select);
    LinkedHashMap<String, String> paytype = new LinkedHashMap<>();

    if(selectedProduct != null){
      if(selectedProduct.payGateways != null){
        for (ElementProductInfo.PayGatewaysInfo payway : selectedProduct.payGateways) {
          // Codes match regardless of case, and a repeated gateway overwrites the same key, so
          // each label appears at most once.
          if(payway.gatewayCode.equalsIgnoreCase("androidtablet-googlepay")) {
            paytype.put(googlePayLabel, "androidtablet-googlepay");
          }

          if(payway.gatewayCode.equalsIgnoreCase("ralvivo")) {
            paytype.put(otherPayLabel, "ralvivo");
          }
        }

        // The gateway the product is already paid through is taken out of the choices.
        if(selectedProduct != null && selectedProduct.paymentMethod.equals("androidtablet-googlepay")){
          paytype.remove(googlePayLabel);
        }
        if(selectedProduct != null && selectedProduct.paymentMethod.equals("ralvivo")){
          paytype.remove(otherPayLabel);
        }
        if(paytype.size() > 1) {
          loadingDialog.setTitle(getString(R.string.subscribe_payment))
                  .setCancelTextRes(R.string.cancel)
                  .setItems(paytype, (method) -> onPaymentMethodChosen(content, (String) method))
                  .show();
        }else {
          // With fewer than two choices, the product's first gateway is used even if it is not the
          // one left in the map; an empty gateway list does nothing.
          if (selectedProduct.payGateways != null && selectedProduct.payGateways.size() != 0) {
            startPurchaseWithGateway(content, selectedProduct.payGateways.get(0).gatewayCode);
          }
        }
      }
    }
  }
  
  @Override
  protected int getLayoutId() {
    return R.layout.activity_subscription_portfolio;
  }
  
  @Override
  protected void initData() {
    // The current-product request and the feature list run in parallel on the shared thread pool;
    // neither waits for the other.
    new EffectiveProductsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    loadFeatureList();
  }
  
  @Override
  protected void initViews() {
    // The labels must be loaded before showPaymentChooser can use them as keys.
    googlePayLabel = getString(R.string.subscribe_pay_type_google);
    otherPayLabel = getString(R.string.subscribe_pay_type_other);
    applyBackground();
    // Billing is set up with the views, so the purchase list can already be queried before the
    // user taps a plan.
    setupBilling();
    hostActivity = this;
    subscriptionFormView = findViewById(R.id.subscription_all_product);
    loadingView = findViewById(R.id.loading_view);
    allSubscriptionParent = findViewById(R.id.all_subscription_parent);
    purchasePoster = findViewById(R.id.purchase_poster);
    purchaseName = findViewById(R.id.purchase_name);
    purchaseExpired = findViewById(R.id.purchase_expired);
    purchaseTime = findViewById(R.id.purchase_time);
    billParent = findViewById(R.id.bill_parent);
    billPrice = findViewById(R.id.bill_price);
    payBillButton = findViewById(R.id.pay_bill);
    subscribeTips = findViewById(R.id.subscribe_tips);
    termsOfUseView = findViewById(R.id.subscribe_terms_of_use);
    privacyPolicyView = findViewById(R.id.subscribe_privacy_policy);
    myPurchaseParent = findViewById(R.id.my_purchase_parent);
    // 0：水平方向
    new LinearLayoutManager(hostActivity).setOrientation(0);
    
    // Fetches the privacy-policy URL asynchronously and opens it in WebActivity; an empty URL or a
    // failed fetch does nothing.
    privacyPolicyView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        LegalInfoLoader.loadPrivacyRules(
          new LegalInfoLoader.LegalInfoCallback() {
            @Override
            public void onSuccess(String url) {
              if (!url.isEmpty()) {
                ActivityLauncher.startWithUrl(
                  activity,
                  WebActivity.class,
                  url,
                  activity.getString(R.string.me_privacy_policy),
                  true
                );
              }
            }
            
            @Override
            public void onFailure() {
            
            }
          }
        );
      }
    });
    
    // Same flow as the privacy link, for the terms of service.
    termsOfUseView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        LegalInfoLoader.loadTermsOfService(
          new LegalInfoLoader.LegalInfoCallback() {
            @Override
            public void onSuccess(String url) {
              if (!url.isEmpty()) {
                ActivityLauncher.startWithUrl(
                  activity,
                  WebActivity.class,
                  url,
                  activity.getString(R.string.me_terms_of_service),
                  true
                );
              }
            }
            
            @Override
            public void onFailure() {
            
            }
          }
        );
      }
    });
  }
  
  @Override
  protected void initListeners() {
  
  }
  
  /**
   * Loads the user's effective products with the "base" argument. On success, the first product
   * becomes currentProduct and fills the purchase card; on postpaid plans, the bill is loaded
   * after it.
   */
  private class EffectiveProductsTask extends AsyncTask<Void, Void, ReturnDefaultElement> {
    @Override
    protected ReturnDefaultElement doInBackground(Void... params) {
      return new APIXMediaRalviVo().getCurrentEffectiveProducstList("base");
    }
    
    @Override
    protected void onPostExecute(ReturnDefaultElement retValue) {
      // When the error handler shows its own dialog for this code, nothing else is updated.
      if (retValue != null) {
        //判断是否弹出错误码对应弹窗
        if(ErrorDialogHandler.handleErrorCode(activity,retValue.resultCode)){
          return;
        }
      }
  
      if (retValue != null) {
        if (retValue.resultCode == 0) {
          // Cleared first so an empty list also removes a previous current product, for example
          // after the reload in onPurchaseSuccess.
          currentProduct = null;
          
          if (retValue.products != null && !retValue.products.isEmpty()) {
            currentProduct = retValue.products.get(0);
            ElementProductInfo product = retValue.products.get(0);
            ImageLoader.getInstance().loadImageWithResource(
              purchasePoster,
              product.poster,
              R.drawable.default_hor_poster,
              SubscriptionPortfolioActivity.this
            );
            purchaseName.setText(product.productName);
            purchaseTime.setText(DateUtils.formatTimestamp(product.expiredTime));
            purchaseExpired.setVisibility(View.VISIBLE);
            
            // A permanent product ("Y") has no expiry, so both the date and its label are hidden.
            if (product.isPermanent.equals("Y")) {
              purchaseTime.setVisibility(View.GONE);
              purchaseExpired.setVisibility(View.GONE);
            }
            
            myPurchaseParent.setVisibility(View.VISIBLE);
          }
  
          // Only postpaid plans have a bill; a still-running bill request is cancelled before a
          // new one starts.
          if (AppSettings.getInstance().getPayPlan().equals("postpaid")) {
            cancelTask(billInfoTask);
            billInfoTask = new BillInfoTask();
            billInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
          }
        } else {
          // Any other non-zero code is shown as an error toast, and the card stays hidden.
          ErrorCodeToast.showErrorCode(hostActivity, retValue.resultCode);
        }
      }
  
      super.onPostExecute(retValue);
    }
  }
  
  /**
   * 获取查询维度列表
   */
  private void loadFeatureList() {
    // Starts the chain that ends in ProductsQueryTask and the comparison table.
    new FeatureListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }
  
  /**
   * 功能：获取产品的维度集合
   */
  private class FeatureListTask extends AsyncTask<Void, Void, ReturnDefaultElement> {
    @Override
    protected ReturnDefaultElement doInBackground(Void... params) {
      return new APIXMediaProduct().getFeatureList();
    }
    
    @Override
    protected void onPostExecute(ReturnDefaultElement result) {
      if (result != null) {
        //判断是否弹出错误码对应弹窗
        if(ErrorDialogHandler.handleErrorCode(activity,result.resultCode)){
          return;
        }
      }
  
      if (result == null || result.features == null || result.features.isEmpty()) {
        return;
      }
      features = new ArrayList<>();
      features.addAll(result.features);
      // 维度列表加载（维度加载后加载价格）
      new ProductsQueryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      
      super.onPostExecute(result);
    }
  }
  
  /**
   * 功能 判断已购买的产品是否都免费
   */
  public boolean isAllFree(List<ElementProductInfo> products) {
    boolean isAllFree = true;
    for (int i = 0; i < products.size(); i++) {
      ElementProductInfo product = products.get(i);
      double price = product.price;
      if (product.isBuy.equals("Y") && price > 0) {
        isAllFree = false;
        return isAllFree;
      }
    }
    return isAllFree;
  }
  
  /**
   * Loads every plan and shows the comparison table; the features field must already be set, which
   * FeatureListTask ensures before starting it.
   */
  private class ProductsQueryTask extends AsyncTask<Void, Void, ReturnDefaultElement> {
    @Override
    protected ReturnDefaultElement doInBackground(Void... params) {
      return new APIXMediaRalviVo().queryProducts();
    }
    
    @Override
    protected void onPostExecute(ReturnDefaultElement result) {
      // The tips are shown before any error check, so they appear whether or not products load.
      subscribeTips.setVisibility(View.VISIBLE);
  
      if (result != null) {
        //判断是否弹出错误码对应弹窗
        if(ErrorDialogHandler.handleErrorCode(activity,result.resultCode)){
          return;
        }
      }
  
      if (result == null || result.products == null || result.products.isEmpty()) {
        return;
      }
      products = new ArrayList<>();
      products.addAll(result.products);
      if (products.size() > 0) {
        allSubscriptionParent.setVisibility(View.VISIBLE);
      }
      
      // The isMongolia flag is passed on to the form view as its prepaid setting.
      boolean isMongolia = result.isMongolia;
      
      showProducts(isMongolia);
      
      super.onPostExecute(result);
    }
  }
  
  /**
   * Header texts, one per feature, in the same order buildComparisonRows uses for cells, so
   * headers and cells line up.
   */
  private List<String> buildFeatureNames(ArrayList<ElementProductInfo.ProductFetureInfo> features, boolean isMongolia) {
    List<String> names = new ArrayList<>();
    for (ElementProductInfo.ProductFetureInfo feature : features) {
      names.add(feature.featureName);
    }
    
    return names;
  }
  
  /**
   * Maps a feature to a table cell. A "click" feature shows the product's grouped price followed
   * by a space and its currency, and any unknown type falls back to plain text.
   */
  private SubscriptionItem buildFeatureCell(ElementProductInfo product, ElementProductInfo.ProductFetureInfo feature) {
    // 单元格类型：1 价格，2 文本，3/4 图标（是/否）
    switch (feature.featureType) {
      case "icon":
        // Only the exact value "Y" gives the yes icon (3); any other value gives the no icon (4).
        return new SubscriptionItem(feature.featureValue, feature.featureValue.equals("Y") ? 3 : 4);
      case "click":
        String price = NumberFormatUtil.formatGrouped(product.price);
        return new SubscriptionItem(price + " " + product.currency, 1);
      default:
        return new SubscriptionItem(feature.featureValue, 2);
    }
  }
  
  /**
   * Builds one row per product: its name, then one cell per global feature in list order. A
   * feature the product also lists uses the product's value. A feature it lacks falls back to the
   * global feature's own value. For features [A icon, B click] and a product listing only B, the
   * row is [name, A's global value as icon, price cell].
   */
  private List<List<SubscriptionItem>> buildComparisonRows(ArrayList<ElementProductInfo.ProductFetureInfo> features, List<ElementProductInfo> products, boolean isMongolia) {
    List<List<SubscriptionItem>> rows = new ArrayList<>();
    
    for (int i = 0; i < products.size(); i++) {
      List<SubscriptionItem> row = new ArrayList<>();
      ElementProductInfo product = products.get(i);
      row.add(new SubscriptionItem(product.productName, 2));
      
      for (ElementProductInfo.ProductFetureInfo feature : features) {
        boolean found = false;
        for (ElementProductInfo.ProductFetureInfo productFeature : product.features) {
          if (feature.featureId.equals(productFeature.featureId)) {
            // The cell type always comes from the global feature list; this writes into the
            // product's own feature object.
            productFeature.featureType = feature.featureType;
            row.add(buildFeatureCell(product, productFeature));
            found = true;
            break;
          }
        }
        
        if (!found) {
          row.add(buildFeatureCell(product, feature));
        }
      }
      rows.add(row);
    }
    
    return rows;
  }
  
  /**
   * Needs products and features loaded; isAllFree and the isMongolia flag are passed to the form
   * view with the rows and headers.
   */
  private void showProducts(boolean isMongolia) {
    boolean isAllFree = isAllFree(products);
    List<List<SubscriptionItem>> verticalItems = buildComparisonRows(features, products, isMongolia);
    List<String> horizontalItems = buildFeatureNames(features, isMongolia);
    
    subscriptionFormView.setPrepaid(isMongolia);
    subscriptionFormView.setData(horizontalItems, verticalItems, products, isAllFree);
    subscriptionFormView.setOnBuyClickListener(new SubscriptionFormView.OnBuyClickListener() {
      @Override
      public void onBuyClick(int planPosition) {
        // planPosition indexes products in the same order the rows were built.
        ElementProductInfo product = products.get(planPosition);
        selectedProduct = product;
  
        // A current product paid through any gateway other than these three cannot be changed
        // here; the user only gets a toast.
        if (currentProduct != null) {
          if (
            !currentProduct.paymentMethod.equals("ralvivo") &&
            !currentProduct.paymentMethod.equals("androidtablet-googlepay") &&
            !currentProduct.paymentMethod.equals("offline-pay")        // 离线支付
          ) {
            ToastHelper.showToast(getString(R.string.subscribe_back_to_old_device_buy), SubscriptionPortfolioActivity.this);
            return;
          }
        }
        
        String price = NumberFormatUtil.formatGrouped(product.price);
        
        // priceMessage is kept in a field because, on postpaid plans, the chooser opens later from
        // the PIN listener. Prepaid plans go to the chooser directly.
        if (AppSettings.getInstance().getPayPlan().equals("postpaid")) {
          //后付费购买时检查购买密码
          priceMessage = getString(R.string.product_package_postpaid_price) + price
                  + " " + product.currency + getString(R.string.product_package_message);
          showPinDialog();
        } else {
          // Logic to buy a plan
          priceMessage = getString(R.string.product_package_postpre_price) + price
                  + " " + product.currency + getString(R.string.product_package_pre_message);
          showPaymentChooser(priceMessage);
        }
      }
    });
  }
  
  private void onPaymentMethodChosen(String content, String payMethod) {
    startPurchaseWithGateway(content, payMethod);
  }
  
  
  /**
   * Shows the postpaid bill. The pay button appears only for a positive amount and opens the
   * bill's payUrl in WebActivity; a failed or empty result leaves the bill views unchanged.
   */
  private class BillInfoTask extends AsyncTask<Void, Void, ReturnDefaultElement> {
    
    @Override
    protected ReturnDefaultElement doInBackground(Void... params) {
      return new APIXMediaRalviVo().getBillInfo();
    }
    
    @Override
    protected void onPostExecute(ReturnDefaultElement result) {
      if (result != null && result.resultCode == 0 && result.bill != null) {
        myPurchaseParent.setVisibility(View.VISIBLE);
        String price = NumberFormatUtil.formatGrouped(result.bill.paymentAmount);
        billPrice.setText(price);
        billParent.setVisibility(View.VISIBLE);
        
        if (result.bill.paymentAmount > 0) {
          payBillButton.setVisibility(View.VISIBLE);
          payBillButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // 如果欠费可以尝试支付
              ElementBillInfo bill = result.bill;
              if (bill.paymentAmount > 0 && !bill.payUrl.isEmpty()) {
                ActivityLauncher.startWithUrl(
                  activity,
                  WebActivity.class,
                  bill.payUrl,
                  hostActivity.getString(R.string.me_subscription),
                  true
                );
              }
            }
          });
        } else {
          payBillButton.setVisibility(View.GONE);
        }
      }
      
      super.onPostExecute(result);
    }
    
  }

  /**
   * Price text built in onBuyClick; it outlives the PIN dialog so pinListener.onSuccess can pass
   * it to the chooser.
   */
  String priceMessage = "";
  /**
   * 注册密码框回调
   */
  private PinCodeDialog.PinCodeListener pinListener = new PinCodeDialog.PinCodeListener() {
    @Override
    public void onCancel() {
      pinDialog.dismiss();
    }
    
    @Override
    public void onSuccess() {
      showPaymentChooser(priceMessage);
    }
  };
  
  /**
   * 功能： 显示密码框
   */
  private void showPinDialog() {
    if (pinDialog == null) {
      pinDialog = new PinCodeDialog(this, false, R.layout.vod_input_pin_layout);
      pinDialog.setOnListener(pinListener);
      pinDialog.setTitleText(getString(R.string.new_parental_lock));
      pinDialog.setTipText(getString(R.string.new_vod_input_parental_lock_message));
      pinDialog.show();
    }
    pinDialog.show();
  }
  
  
  /**
   * 功能：检查支付结果
   */
  private class CheckPayResultTask extends AsyncTask<Void, Void, ReturnDefaultElement> {
    @Override
    protected ReturnDefaultElement doInBackground(Void... params) {
      return new APIXMediaProduct().checkPayResult(orderId, payGateway);
    }
    
    @Override
    protected void onPostExecute(ReturnDefaultElement retValue) {
      if (retValue != null) {
        //判断是否弹出错误码对应弹窗
        if(ErrorDialogHandler.handleErrorCode(activity,retValue.resultCode)){
          return;
        }
      }
      
      if (retValue != null && retValue.resultCode == 0) {
        onPurchaseSuccess();
      }else if(retValue != null && retValue.resultCode == 2020){
        if(AppSettings.getInstance().getPayPlan().equals("prepaid")) {
          FrameAnimationUtils.stopFrameAnimation(loadingView);
        } else
          FrameAnimationUtils.startFrameAnimation(loadingView);
      } else {
        FrameAnimationUtils.stopFrameAnimation(loadingView);
      }
      
      super.onPostExecute(retValue);
    }
  }
  
  /**
   * Turning pollingEnabled off stops onRestart from polling this order again. The product card and
   * table are then reloaded, and the reused success dialog is shown.
   */
  private void onPurchaseSuccess() {
    pollingEnabled = false;
    FrameAnimationUtils.stopFrameAnimation(loadingView);

    // 清空定时器
    pollHandler.removeMessages(10000);
    // Passing null clears every queued message and callback, including a tick re-posted since the
    // previous line.
    pollHandler.removeCallbacksAndMessages(null);

    // 刷新购买列表数据
    new EffectiveProductsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    loadFeatureList();
    if(successDialog == null) {
      successDialog = new PaySuccessDialog(activity, true, R.layout.me_pay_success_layout);
    }
    successDialog.setListener(successDialogListener);
    successDialog.show();
  }

  /**
   * 发起购买
   */
  private void startPurchaseWithGateway(String content, String payCode) {
    payGateway = payCode;

    if (selectedProduct != null && selectedProduct.payGateways != null
            && selectedProduct.payGateways.size() != 0) {
      if (payGateway.equals("androidtablet-googlepay") && purchases != null && !purchases.isEmpty()) {
        //google支付前校验账户
        new GooglePayCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return;
      }
      if (payGateway.equals("ralvivo")) {
        if (productTipDialog == null) {
          productTipDialog = new AgreementDialog(activity, true, R.layout.product_tip_layout);
        }
        productTipDialog.setContent(content, new AgreementDialog.AgreementListener() {
          @Override
          public void onAgree() {
            productTipDialog.dismiss();
            startPurchase();
          }
  
          @Override
          public void onDisagree() {
  
          }
        });
        productTipDialog.show();
      } else {
        startPurchase();
      }
    }
  }

  /**
   * 开始购买
   */
  private void startPurchase() {
    FrameAnimationUtils.startFrameAnimation(loadingView);
    pollingEnabled = true;

    cancelTask(purchaseTask);
    purchaseTask = new PurchaseTask();
    purchaseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }
  
  /**
   * 功能：购买请求
   */
  private class PurchaseTask extends AsyncTask<Void, Void, ReturnDefaultElement> {
    @Override
    protected ReturnDefaultElement doInBackground(Void... params) {
      APIXMediaProduct api = new APIXMediaProduct();
      
      for (int i = 0; i < selectedProduct.payGateways.size(); i++) {
        ElementProductInfo.PayGatewaysInfo info = selectedProduct.payGateways.get(i);
        if (info.gatewayCode.equals(payGateway)) {
          externalCode = info.externalCode;
          return api.purchase(selectedProduct.productId, "", "", payGateway, "");
        }
      }
      
      return new ReturnDefaultElement();
    }
    
    @Override
    protected void onPostExecute(ReturnDefaultElement retValue) {
      FrameAnimationUtils.stopFrameAnimation(loadingView);

      if (retValue != null) {
        //判断是否弹出错误码对应弹窗
        if(ErrorDialogHandler.handleErrorCode(activity,retValue.resultCode)){
          return;
        }
      }

      if (retValue == null) {
        return;
      }
      if (retValue.resultCode == 2014) {
        new AgreementDialog(activity, true, R.layout.product_can_not_buy_tip_layout).onShow();
      }else if(retValue.resultCode != 0) {
        new AgreementDialog(activity, true, R.layout.product_can_not_buy_tip_layout).onShow();
      } else {
        // Stored for CheckPayResultTask and for the PurchaseRecord built in onConsumed.
        orderId = retValue.orderId;
        if (AppSettings.getInstance().getPayPlan().equals("postpaid")) {
            startPayResultPolling();
        } else {
          switch (payGateway) {
            case "ralvivo":
              ActivityLauncher.startWithUrl(
                      activity,
                      WebActivity.class,
                      retValue.payUrl,
                      hostActivity.getString(R.string.me_subscription),
                      true
              );
              break;
            case "androidtablet-googlepay":
              // Missing grades count as 0; an equal or higher selected grade is an UPGRADE. For
              // example, current "2" with selected "2" or "3" gives UPGRADE, and selected "1"
              // gives DOWNGRADE.
              int currentGrade = 0;
              if (currentProduct != null && !currentProduct.grade.isEmpty()) {
                currentGrade = Integer.valueOf(currentProduct.grade);
              }

              int selectedGrade = 0;
              if (!selectedProduct.grade.isEmpty()) {
                selectedGrade = Integer.valueOf(selectedProduct.grade);
              }

              if (selectedGrade >= currentGrade) {
                subscribeType = SubscribeType.UPGRADE;
              } else {
                subscribeType = SubscribeType.DOWNGRADE;
              }
              // subscribeType is set before launch, so the billing callbacks that follow consume
              // and report with it.
              billingHelper.launchSubscription(externalCode, subscribeType);
              break;
          }
        }
      }
      
      super.onPostExecute(retValue);
    }
  }
  
  /**
   * Only running tasks are cancelled, with interruption of their background thread; null, pending
   * or finished tasks are left alone.
   */
  private void cancelTask(AsyncTask task) {
    if (task != null
      && task.getStatus() == AsyncTask.Status.RUNNING) {
      task.cancel(true);
    }
  }
  
  /**
   * Removing every handler message stops further polling ticks from reaching a destroyed activity.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();

    FrameAnimationUtils.stopFrameAnimation(loadingView);
    cancelTask(purchaseTask);
    pollHandler.removeCallbacksAndMessages(10000);
    pollHandler.removeCallbacksAndMessages(null);
  }
  
  /**
   * Coming back from the web payment page or the billing flow re-checks the order, if one exists
   * and polling is still enabled.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    pollPayResultIfNeeded();
  }
  
  /**
   * currentProduct is still null on the first resume, so the first bill load comes from
   * EffectiveProductsTask; later resumes refresh it here.
   */
  @Override
  protected void onResume() {
    super.onResume();
    
    if (AppSettings.getInstance().getPayPlan().equals("postpaid") && currentProduct != null) {
      cancelTask(billInfoTask);
      billInfoTask = new BillInfoTask();
      billInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
  }
  
  /**
   * Polls only when an order exists and it has not yet been completed.
   */
  private void pollPayResultIfNeeded() {
  
    if (!orderId.isEmpty()) {
      if (pollingEnabled) {
        startPayResultPolling();
      }
    }
  }
  
  /**
   * Cancels an earlier check before starting a new one. Only postpaid plans queue the one-second
   * tick that keeps pollHandler's loop going; prepaid plans get a single check.
   */
  private void startPayResultPolling() {
    cancelTask(payResultTask);
    FrameAnimationUtils.startFrameAnimation(loadingView);
    payResultTask = new CheckPayResultTask();
    payResultTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    if(AppSettings.getInstance().getPayPlan().equals("postpaid")){
      pollHandler.sendEmptyMessageDelayed(10000, 1000);
    }
  }

  /**
   * Google Play 账户校验，用于判断用户是否可以购买
   */
  private class GooglePayCheckTask extends AsyncTask<Void, Void, ReturnDefaultElement> {
    @Override
    protected ReturnDefaultElement doInBackground(Void... params) {
      APIXMediaProduct api = new APIXMediaProduct();

      StringBuffer accountIds = new StringBuffer();
      for(int i=0; i<purchases.size(); i++){
        accountIds.append(purchases.get(i).getOrderId());
        if(i != purchases.size()-1){
          accountIds.append(",");
        }
      }

      return api.googlePayCheck(accountIds.toString());
    }

    @Override
    protected void onPostExecute(ReturnDefaultElement retValue) {
      if (retValue == null) {
        return;
      }
  
      //未购买或者校验通过
      if (retValue.resultCode == 0 && retValue.memberId.isEmpty()) {
        startPurchase();
      } else {
        Logger.logError("MenuUserId", AppSettings.getInstance().getNumericUserId()+"");
        if (retValue.resultCode == 0 
          && retValue.memberId.equals(AppSettings.getInstance().getNumericUserId() + "")) {
          startPurchase();
          
        } else {
          ToastHelper.showToast(getString(R.string.subscribe_google_account_can_not_pay), SubscriptionPortfolioActivity.this);
        }
      }

  
      super.onPostExecute(retValue);
    }
  }

  /**
   * Reports a consumed Google Play purchase to the server. The first constructor argument is the
   * orderId passed by onConsumed.
   */
  private class QueryPhonepayTask extends AsyncTask<Void, Void, ReturnDefaultElement> {
    private String payType;
    private PurchaseRecord purchaseRecord;

    public QueryPhonepayTask(String type, PurchaseRecord record){
        payType = type;
        purchaseRecord = record;
    }

    @Override
    protected ReturnDefaultElement doInBackground(Void... params) {
      // UPGRADE and every type other than DOWNGRADE are sent as 1; DOWNGRADE is sent as 2.
      int type = 1;
      if(purchaseRecord.getSubscribeType() == SubscribeType.UPGRADE){
        type = 1;
      }else if(purchaseRecord.getSubscribeType() == SubscribeType.DOWNGRADE ){
        type = 2;
      }

      return new APIXMediaProduct().queryPhonepayCallback(payType, purchaseRecord.getPurchase().getSignature(), purchaseRecord.getPurchase().getOriginalJson(), type);
    }

    @Override
    protected void onPostExecute(ReturnDefaultElement retValue) {

      if(loadingDialog != null){
        loadingDialog.dismiss();
      }
      if (retValue == null) {
        return;
      }

      // Codes 0 and 2010 both count as accepted. The locally saved record is then dropped and
      // polling resumes if needed, so a failed report leaves the record in AppSettings.
      if (retValue.resultCode == 0 || retValue.resultCode == 2010) {
        AppSettings.getInstance().removePurchase(purchaseRecord);
        pollPayResultIfNeeded();
      }

      Logger.logError("SubscriptionPortfolioActivity",   "服务器消耗商品" + purchaseRecord.getPurchase().getSkus().get(0) + (retValue.resultCode == 0 || retValue.resultCode == 2010 ? "成功" : "失败") + retValue.resultCode);
      super.onPostExecute(retValue);
    }
  }

  @Override
  public void onClick(View v) {
    
  }
  
  /**
   * Creates the billing manager and registers its callbacks before initBilling, so events raised
   * while the client starts reach them, then consumes one-time purchases.
   */
  public void setupBilling(){
    //初始化谷歌支付空间
    billingHelper = new GooglePayManager(this);
    //创建回调监听器
    billingHelper.setListener(new BillingCallback() {
      @Override
      public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        Logger.logError("SubscriptionPortfolioActivity", "onPurchasesUpdated data = " + result.getResponseCode() + " ,  msg = " + result.getDebugMessage());

        // Response code 0 is the billing library's OK; a null list on OK dismisses the chooser and
        // shows the next-renewal toast instead.
        if((result.getResponseCode()) == 0) {
          if(purchases == null){
            if(loadingDialog != null){
              loadingDialog.dismiss();
            }
            ToastHelper.showToast(getString(R.string.subscribe_package_next_renewal_date_active), SubscriptionPortfolioActivity.this);
            return;
          }
          for (Purchase purchase : purchases) {
            // NORMAL purchases are consumed as "inapp" and every other type as "subs".
            // subscribeType comes from PurchaseTask or from onPurchaseLaunched.
            billingHelper.consumePurchase(purchase, subscribeType == SubscribeType.NORMAL ? "inapp" : "subs");
            Logger.logError("SubscriptionPortfolioActivity", "onPurchasesUpdated success:"+purchase.toString());
          }
        }else{
          Logger.logError("SubscriptionPortfolioActivity", "onPurchasesUpdated fail result"+result.getResponseCode());
        }
      }

      @Override
      public void onConsumed(Purchase purchase) {
        PurchaseRecord purchaseRecord = new PurchaseRecord(orderId, purchase, subscribeType);
        Logger.logError("SubscriptionPortfolioActivity", "google消耗商品" +  purchase.getPackageName()+ "成功，开始服务器消耗");

        if(subscribeType != SubscribeType.DOWNGRADE ) {
          AppSettings.getInstance().savePurchase(purchaseRecord);
          //支付完成之后调用，向第三方支付系统(消费商品)
          new QueryPhonepayTask(orderId, purchaseRecord).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
      }

      @Override
      public void onBillingReady() {
        billingHelper.queryPurchases();
      }


      @Override
      public void onPurchaseError(String sku, int status) {
        // Status 7 is the billing library's item-already-owned code and is only logged.
        if(status == 7){
          Logger.logError("SubscriptionPortfolioActivity", sku + "已购买，未消费");
        }
      }

      @Override
      public void onPurchaseLaunched(SubscribeType type) {
        subscribeType = type;
      }

      @Override
      public void onPurchasesQueried(Purchase.PurchasesResult result) {
        // Replaces the list on every query.
        purchases = result.getPurchasesList();
        for(Purchase purchase :  purchases){
          Logger.logError("SubscriptionPortfolioActivity", "onQueryPurchasedSuccess:"+purchase.toString());
        }
      }

    });
    //初始化google billing client
    billingHelper.initBilling();
    //消费一次性购买的商品
    billingHelper.consumeInAppPurchases();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
}
