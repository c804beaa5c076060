/*
 * Binds category names into a list where only the row at selectedIndex gets the selected style
 * (color_FFFFFF text on sign_in_gradient_bg) and every other row gets color_44c2d2 text on
 * vod_category_bg. A click on a different row sends a what=1 Message carrying that category's id
 * to the handler from setHandler. It then repaints just the old and new rows through payload
 * notifications, which convertPayload handles without a full rebind. setHandler has to be called
 * before the user can click an unselected row, because the click uses handler directly.
 */
package app.ui.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.ralvivo.pad.android.R;
import com.tellato.xmedia.elements.ElementCategoryInfo;

import app.ui.base.BaseAdapter;
import app.ui.base.RecyclerViewHolder;

import java.util.List;

/**
 * 点播分类列表适配器
 *
 */

public class CategoryAdapter extends BaseAdapter<ElementCategoryInfo> {
    /**
     * Target for the category-change messages; null until setHandler is called.
     */
    private Handler handler;
    /**
     * Starts at 0, so the first category shows as selected before any click.
     */
    private int selectedIndex = 0;

    public CategoryAdapter(Activity c, int layoutId, List<ElementCategoryInfo> dataList) {
        super(c, layoutId, dataList);
    }

    @Override
    protected void convert(RecyclerViewHolder holder, ElementCategoryInfo item, int position) {
        holder.setText(R.id.pad_vod_flow, item.categoryName);
        int color;
        int drawable;
        // The full bind picks the style from the position, while convertPayload picks the same two
        // styles from a payload flag, so both places must change together.
        if (position == selectedIndex) {
            color = ContextCompat.getColor(context, R.color.color_FFFFFF);
            drawable = R.drawable.sign_in_gradient_bg;
        } else {
            color = ContextCompat.getColor(context, R.color.color_44c2d2);
            drawable = R.drawable.vod_category_bg;
        }
        holder.setTextColor(R.id.pad_vod_flow, color);
        holder.setBackgroundResource(R.id.pad_vod_flow, drawable);

        holder.setItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the row that is already selected sends nothing and repaints nothing.
                if (selectedIndex == position) {
                    return;
                }
                Message msg = new Message();
                msg.what = 1;
                msg.obj = item.categoryId;
                handler.sendMessage(msg);
                // Payload "1" makes convertPayload apply the unselected style to the old row, and
                // "0" applies the selected style to the new one. For example, moving from row 0 to
                // row 3 repaints rows 0 and 3 only. selectedIndex is updated between the two calls
                // so each call targets the right row.
                notifyItemChanged(selectedIndex, "1");
                selectedIndex = position;
                notifyItemChanged(selectedIndex, "0");
            }
        });
    }

    @Override
    protected void convertPayload(RecyclerViewHolder holder, ElementCategoryInfo item, int position, List<Object> payloads) {
        // With no payload nothing changes here. The first payload is cast to String, and any value
        // other than "0" gives the unselected style.
        if (payloads != null && !payloads.isEmpty()) {
            String flag = (String) payloads.get(0);
            int color;
            int drawable;
            if (flag.equals("0")) {
                color = ContextCompat.getColor(context, R.color.color_FFFFFF);
                drawable = R.drawable.sign_in_gradient_bg;
            } else {
                color = ContextCompat.getColor(context, R.color.color_44c2d2);
                drawable = R.drawable.vod_category_bg;
            }
            holder.setTextColor(R.id.pad_vod_flow, color);
            holder.setBackgroundResource(R.id.pad_vod_flow, drawable);
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }
}
