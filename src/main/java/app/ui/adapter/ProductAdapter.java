/*
 * Binds each product to a row with its name, a price line and a poster, and forwards clicks to a
 * BuyListener. The price line is the number from NumberFormatUtil.formatGrouped, a space, then the
 * currency. The listener is read when the click happens, so a listener set after binding still
 * receives clicks, and clicks do nothing while none is set.
 */
package app.ui.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.NumberFormatUtil;
import com.tellato.xmedia.elements.ElementProductInfo;

import app.ui.base.BaseAdapter;
import app.ui.base.RecyclerViewHolder;
import listener.BuyListener;

import java.util.List;

public class ProductAdapter extends BaseAdapter<ElementProductInfo> {

    private BuyListener buyListener;

    public ProductAdapter(Activity activity, int layoutId, List<ElementProductInfo> data) {
        super(activity, layoutId, data);
    }

    @Override
    protected void convert(RecyclerViewHolder holder, final ElementProductInfo product, int position) {
        holder.setText(R.id.product_title,product.productName);
        String priceStr = NumberFormatUtil.formatGrouped(product.price)+" "+product.currency;
        holder.setText(R.id.product_price,priceStr);
        holder.setImage(R.id.product_poster,product.poster,R.drawable.default_hor_poster,activity);
        holder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("TAG123123", "onClick: ");
                if (buyListener == null)
                    return;
                Log.e("TAG123123", "onClick: " );
                buyListener.onBuy(product);
            }
        });
    }

    public void setOnBuyListener(BuyListener listener) {
        this.buyListener = listener;
    }
}
