/*
 * Shows the user's orders in two lists, a horizontal row of purchased products and a five-column
 * grid of other orders with their total amount. initData starts one query task for each list at
 * the same time on the thread pool. Each task builds a new adapter for its list once results
 * arrive. Only orders in the grid react to a tap, which opens details for VOD content.
 */
package com.ralvivo.pad.android.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.ActivityLauncher;
import com.ralvivo.pad.android.utils.ErrorCodeToast;
import com.ralvivo.pad.android.utils.ErrorDialogHandler;
import com.ralvivo.pad.android.utils.NumberFormatUtil;
import com.ralvivo.pad.android.utils.ViewVisibility;
import com.tellato.xmedia.acpi.APIXMediaProduct;
import com.tellato.xmedia.elements.ElementOrderInfo;
import com.tellato.xmedia.elements.ReturnDefaultElement;

import java.util.ArrayList;

import app.ui.adapter.ProductOrderAdapter;
import app.ui.adapter.PurchaseOrderAdapter;
import listener.BuyListener;

public class TransactionHistoryActivity extends BaseActivity {

    private RecyclerView allList;
    private RecyclerView purchasedList;
    private PurchaseOrderAdapter purchasedAdapter;
    private ProductOrderAdapter allOrdersAdapter;
    private TextView totalAmountText;
    /**
     * Set in initViews to this activity and used as the Context by the listeners and the tasks.
     */
    private Activity activity4;
    private ArrayList<ElementOrderInfo> purchasedOrders;
    private ArrayList<ElementOrderInfo> allOrders;
    private View tvodView;

    /**
     * Taps on purchased products are ignored.
     */
    private BuyListener purchasedItemListener = new BuyListener() {
        @Override
        public void onBuy(Object object) {
        }
    };

    private BuyListener allItemListener = new BuyListener() {
        @Override
        public void onBuy(Object object) {
            ElementOrderInfo info = (ElementOrderInfo) object;
            // A null contentInfo, or any type other than "vod", does nothing.
            if (info.contentInfo != null && info.contentInfo.type.equals("vod")) {
                ActivityLauncher.startWithContentId(activity4, VodDetailsActivity.class, info.contentInfo.contentId);
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_transaction_history;
    }

    @Override
    protected void initViews() {
        applyBackground();
        activity4 = this;
        purchasedList = (RecyclerView) findViewById(R.id.purchased_product_list);
        allList = (RecyclerView) findViewById(R.id.all_product_list);
        tvodView = findViewById(R.id.tvod_view);
        TextView purchasedTitle = (TextView) findViewById(R.id.purchase_amount);
        totalAmountText = (TextView) findViewById(R.id.total_amount);

        purchasedList.setHasFixedSize(true);
        purchasedList.setNestedScrollingEnabled(false);
        allList.setHasFixedSize(true);
        allList.setNestedScrollingEnabled(false);
        // Purchased products scroll horizontally, and the other orders fill a five-column grid.
        LinearLayoutManager mgr = new LinearLayoutManager(activity4);
        mgr.setOrientation(LinearLayoutManager.HORIZONTAL);
        GridLayoutManager mgr2 = new GridLayoutManager(activity4, 5);
        purchasedList.setLayoutManager(mgr);
        allList.setLayoutManager(mgr2);
    }

    @Override
    protected void initListeners() {
    }

    @Override
    protected void initData() {
        PurchasedOrdersTask purchaseTask = new PurchasedOrdersTask();
        // The two tasks run in parallel, so either list may be filled first.
        purchaseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        AllOrdersTask allOrderTask = new AllOrdersTask();
        allOrderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class PurchasedOrdersTask extends AsyncTask<Void, Void, ReturnDefaultElement> {
        @Override
        protected ReturnDefaultElement doInBackground(Void... voids) {
            APIXMediaProduct apixMediaProduct = new APIXMediaProduct();
            ReturnDefaultElement result = apixMediaProduct.queryOrderList("1,2", "");
            return result;
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement result) {
            if (result != null) {
                if (ErrorDialogHandler.handleErrorCode(activity, result.resultCode)) {
                    return;
                }
                // A nonzero code that the dialog handler did not take over is shown as a toast,
                // and the list stays without an adapter.
                if (result.resultCode != 0) {
                    ErrorCodeToast.showErrorCode(activity4, result.resultCode);
                    return;
                }
                // A null or empty order list leaves the purchased row without an adapter.
                if (result.orders == null || result.orders.isEmpty()) {
                    return;
                }
            } else {
                return;
            }
            if (purchasedOrders == null) {
                purchasedOrders = new ArrayList<ElementOrderInfo>();
            }
            purchasedOrders.clear();
            purchasedOrders.addAll(result.orders);
            // Each completion builds a new adapter over the reused list.
            purchasedAdapter = new PurchaseOrderAdapter(activity4, R.layout.purchase_product_order_item, purchasedOrders);
            purchasedList.setAdapter(purchasedAdapter);
            purchasedAdapter.setListener(purchasedItemListener);
            super.onPostExecute(result);
        }
    }

    private class AllOrdersTask extends AsyncTask<Void, Void, ReturnDefaultElement> {
        @Override
        protected ReturnDefaultElement doInBackground(Void... voids) {
            APIXMediaProduct apixMediaProduct = new APIXMediaProduct();
            ReturnDefaultElement result = apixMediaProduct.queryOrderList("3", "");
            return result;
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement result) {
            if (result != null) {
                if (ErrorDialogHandler.handleErrorCode(activity, result.resultCode)) {
                    // The grid's section is hidden on a handled error, a null result or an empty
                    // order list, and shown only when orders exist.
                    ViewVisibility.hide(tvodView);
                    return;
                }
                if (result.orders == null || result.orders.isEmpty()) {
                    ViewVisibility.hide(tvodView);
                    return;
                }
                ViewVisibility.show(tvodView);
            } else {
                ViewVisibility.hide(tvodView);
                return;
            }
            if (allOrders == null) {
                allOrders = new ArrayList<ElementOrderInfo>();
            }
            allOrders.clear();
            allOrders.addAll(result.orders);
            allOrdersAdapter = new ProductOrderAdapter(activity4, R.layout.vod_product_item, allOrders);
            allOrdersAdapter.setListener(allItemListener);
            allList.setAdapter(allOrdersAdapter);
            // Fees are summed over every order; for example, fees of 2.5 and 7.5 give 10, which is
            // formatted with grouping.
            double totalAmount = 0;
            for (int i = 0; i < allOrders.size(); i++) {
                totalAmount += allOrders.get(i).fee;
            }
            String amountText = NumberFormatUtil.formatGrouped(totalAmount);
            // The first order's currency is used as the unit for the whole sum, and the list is
            // known to be non-empty at this point.
            totalAmountText.setText(amountText + allOrders.get(0).currency);
            super.onPostExecute(result);
        }
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
