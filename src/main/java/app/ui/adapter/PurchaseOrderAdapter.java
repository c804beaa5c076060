/*
 * Binds purchase rows: product name, grouped price with currency, poster, start and end dates, and
 * a click that passes the order to a BuyListener.
 */
package app.ui.adapter;

import android.app.Activity;
import android.view.View;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.DateUtils;
import com.ralvivo.pad.android.utils.NumberFormatUtil;
import com.tellato.xmedia.elements.ElementOrderInfo;

import app.ui.base.RecyclerViewHolder;
import listener.BuyListener;

import java.util.List;

public class PurchaseOrderAdapter extends app.ui.base.BaseAdapter<ElementOrderInfo> {
    private BuyListener listener;
    public PurchaseOrderAdapter(Activity context,int layoutId, List<ElementOrderInfo> mList) {
        super(context,layoutId, mList);
    }


    @Override
    protected void bindItem(RecyclerViewHolder holder, final ElementOrderInfo order, int position) {
        holder.setText(R.id.purchase_name, order.productName);
        String price = NumberFormatUtil.formatGrouped(order.price);
        holder.setText(R.id.purchase_price, price+" "+order.currency);
        holder.setImage(R.id.purchase_poster, order.poster, R.drawable.default_hor_poster, context);
        // Permanent orders, flagged "Y", hide the end time and the end label; the lines that
        // follow still fill in their text.
        if (order.isPermanent.equals("Y")){
            holder.setVisible(R.id.purchase_time,false);
            holder.setVisible(R.id.purchase_expired,false);
        }
        holder.setText(R.id.purchase_expired, context.getString(R.string.me_end));
        // Both timestamps use the same DateUtils formatting as the product order rows.
        holder.setText(R.id.purchase_time, DateUtils.formatTimestamp(order.expiredTime));
        holder.setText(R.id.purchase_start_time, DateUtils.formatTimestamp(order.effectiveTime));
        // The listener is read at click time, so one set after binding still receives the order;
        // with none set, the click is ignored.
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
