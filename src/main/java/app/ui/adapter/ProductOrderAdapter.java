/*
 * Binds order rows for products: price, validity dates, name, poster, and a click that hands the
 * order to a BuyListener. Name and poster come from the linked content when the order has one, and
 * otherwise from the product itself.
 */
package app.ui.adapter;

import android.app.Activity;
import android.view.View;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.DateUtils;
import com.ralvivo.pad.android.utils.NumberFormatUtil;
import com.tellato.xmedia.elements.ElementContentInfo;
import com.tellato.xmedia.elements.ElementOrderInfo;

import app.ui.base.RecyclerViewHolder;
import listener.BuyListener;

import java.util.List;

public class ProductOrderAdapter extends app.ui.base.BaseAdapter<ElementOrderInfo> {
    private BuyListener listener;

    public ProductOrderAdapter(Activity context, int layoutId, List<ElementOrderInfo> mList) {
        super(context, layoutId, mList);
    }

    @Override
    protected void bindItem(RecyclerViewHolder holder, final ElementOrderInfo order, int position) {
        // The price is formatted with grouping and followed by the currency code after a space.
        String price = NumberFormatUtil.formatGrouped(order.price);
        holder.setText(R.id.all_product_price, price + " " + order.currency);
        // Orders marked "Y" as permanent hide the end time and its label; the texts set below
        // still go into those hidden views.
        if (order.isPermanent.equals("Y")) {
            holder.setVisible(R.id.purchase_time, false);
            holder.setVisible(R.id.purchase_expired, false);
        }
        holder.setText(R.id.purchase_expired, context.getString(R.string.me_end));
        holder.setText(R.id.purchase_time, DateUtils.formatTimestamp(order.expiredTime));
        holder.setText(R.id.purchase_start_time, DateUtils.formatTimestamp(order.effectiveTime));
        String poster;
        // An order with content shows the content's title and poster; without it, the product name
        // and icon are used.
        if (order.contentInfo != null) {
            holder.setText(R.id.all_product_name, order.contentInfo.title);
            poster = order.contentInfo.poster;
        } else {
            holder.setText(R.id.all_product_name, order.productName);
            poster = order.icon;
        }
        holder.setImage(R.id.all_product_poster, poster, R.drawable.default_hor_poster, context);
        // A click forwards the order to the listener if one is set; with none, nothing happens.
        holder.setOnItemClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onBuy(order);
                }

            }
        });
    }

    public void setListener(BuyListener listener) {
        this.listener = listener;
    }
}
