/*
 * Builds a subscription comparison table in code: a blank corner cell, a column of row titles
 * below it, one column per plan to its right, and an optional tips line under the title column.
 * setData stores the titles, the per-plan item lists, the product records and the free-purchase
 * flag, then removes and rebuilds all children, so nothing appears until it is called. In each
 * plan column, item 0 is a header cell; a type 1 item becomes a cell whose tap passes the column
 * index to the OnBuyClickListener. Placement relies on RelativeLayout rules against the fixed ids
 * 9000 and 902.
 */
package com.ralvivo.pad.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.AppSettings;
import com.tellato.xmedia.elements.ElementProductInfo;
import model.SubscriptionItem;
import app.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionFormView extends RelativeLayout {

    /**
     * Set by createContentView: true for more than four plan columns, which then sit in a
     * horizontal scroller at a quarter of the free width each.
     */
    private boolean scrollable;

    /**
     * Row labels; label i lines up with item i+1 of each plan column, because item 0 is the column
     * header.
     */
    private List<String> leftTitles = new ArrayList<>();
    /**
     * One inner list per plan column, top to bottom; column i is read together with products entry
     * i, so both lists must share the same order.
     */
    private List<List<SubscriptionItem>> itemGroups = new ArrayList<>();
    private List<ElementProductInfo> products;
    private OnBuyClickListener buyClickListener;
    /**
     * Read only while building, together with the app-wide pay plan, to decide whether the tips
     * line is added; set it before setData.
     */
    private boolean isPrepaid;
    /**
     * When false, a not-yet-bought plan whose price is exactly 0.0 gets a blocked button with no
     * text and no click handling.
     */
    private boolean freeBuyAllowed;

    public SubscriptionFormView(Context context) {
        this(context, null);
    }

    public SubscriptionFormView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SubscriptionFormView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundColor(context.getResources().getColor(R.color.white_15_percent));
    }

    /**
     * Called from setData right after removeAllViews; children are added as corner spacer, title
     * column, plan columns, then tips.
     */
    private void initViews(Context context) {
        View view = new View(context);
        // Anchor id: the title column is placed BELOW it and the plan columns RIGHT_OF it; its 108
        // x 56 dp matches the title column width and the header cell height, so rows line up.
        view.setId(9000);
        addView(view, dpToPx(108f), dpToPx(56f));

        View layout = createLeftTitleColumn(context, leftTitles);
        addView(layout);
        View contentView = createContentView(context, itemGroups);
        addView(contentView);
        TextView tipsTextView = new TextView(context);
        tipsTextView.setText(context.getString(R.string.subscription_tips));
        tipsTextView.setTextColor(context.getResources().getColor(R.color.color_FFFFFF));
        tipsTextView.setTextSize(12f);
        RelativeLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(dpToPx(16f), dpToPx(12f), dpToPx(16f), dpToPx(12f));
        //在父容器中居中
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // 902 is the title column id, so the tips text sits under the titles.
        layoutParams.addRule(RelativeLayout.BELOW, 902);
        tipsTextView.setLayoutParams(layoutParams);
        // Both the view's prepaid flag and an AppSettings pay plan equal to "prepaid" are
        // required.
        if (isPrepaid && AppSettings.getInstance().getPayPlan().equals("prepaid")) {
            addView(tipsTextView);
        }
    }




    /**
     * Passes on the plan column index; without a registered listener the tap does nothing.
     */
    private void onBuyClicked(int position, View view) {
        if (buyClickListener != null) {
            buyClickListener.onBuyClick(position);
        }
    }

    /**
     * Builds the title column from textList, but reads the field itemGroups to size rows: when
     * item i+1 of the first plan column has type 1, the title cell is fixed at 78 dp to match the
     * buy cell, otherwise it wraps with a 42 dp minimum. With groups present, the first column
     * needs at least textList.size()+1 items.
     */
    public View createLeftTitleColumn(Context context, List<String> textList) {
        Resources resources = context.getResources();
        LinearLayout column = new LinearLayout(context);
        column.setId(902);
        LayoutParams leftLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        leftLayoutParams.addRule(RelativeLayout.BELOW, 9000);
        column.setLayoutParams(leftLayoutParams);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(resources.getColor(R.color.white_15_percent));

        for (int i = 0; i < textList.size(); i++) {
            TextView textView = new TextView(context);
            textView.setPadding(dpToPx(12f), 0, dpToPx(12f), 0);
            textView.setMaxLines(3);
            textView.setTextColor(resources.getColor(R.color.color_FFFFFF));
            textView.setBackgroundResource(R.drawable.skin_subscription_form_line);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(12f);
            textView.setText(textList.get(i));
            // i+1 skips the header, so title 0 is compared with item 1.
            if (!itemGroups.isEmpty() && itemGroups.get(0).get(i+1).getType() == 1) {
                column.addView(textView, dpToPx(108f), dpToPx(78f));
            } else {
                textView.setMinHeight(dpToPx(42f));
                column.addView(textView, dpToPx(108F), LayoutParams.WRAP_CONTENT);
            }
        }
        return column;
    }

    /**
     * 创建内容视图
     */
    public View createContentView(Context context, List<List<SubscriptionItem>> contentList) {
        // With no plans, an empty placeholder view is returned so initViews can still add a child;
        // scrollable keeps its previous value.
        if (contentList.size() == 0) {
            return new View(getContext());
        }

        Resources resources = context.getResources();
        //创建外部的横向滚动视图
        HorizontalScrollView horizontalScrollView = new HorizontalScrollView(context);
        horizontalScrollView.setId(9001);
        horizontalScrollView.setScrollBarSize(0);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.RIGHT_OF, 9000);
        horizontalScrollView.setLayoutParams(params);

        //创建重新的LinearLayout作为ScrollView的子布局
        LinearLayout horizontalLayout = new LinearLayout(context);
        horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);

        //获取屏幕的宽度
        int screenWidth = ScreenUtils.getScreenWidth(848);
        float eachWidth;
        // Example at density 1 on a 1000 px screen: 6 plans give (1000-108)/4 = 223 px per column
        // and scroll; 3 plans give 892/3 ≈ 297.3, cast to 297 where used.
        if (contentList.size() > 4) {
            scrollable = true;
            eachWidth = (screenWidth - dpToPx(108f)) / 4f;
        } else  {
            scrollable = false;
            eachWidth = (screenWidth - dpToPx(108f)) * 1f / contentList.size();
        }

        for (int i = 0; i < contentList.size(); i++) {
            //设置整个一列的列表
            LinearLayout verticalLayout = new LinearLayout(context);
            verticalLayout.setOrientation(LinearLayout.VERTICAL);
            //遍历获取里面的布局
            for (int j = 0; j < contentList.get(i).size(); j++) {
                SubscriptionItem item = contentList.get(i).get(j);
                String text = item.getName();
                TextView textView = new TextView(context);

                textView.setText(text);
                textView.setPadding(dpToPx(2f), 0, dpToPx(2f), 0);
                textView.setTextSize(12f);
                textView.setGravity(Gravity.CENTER);
                textView.setMaxLines(3);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setTextColor(resources.getColor(R.color.color_FFFFFF));

                // Header cell: fixed eachWidth by 56 dp, matching the corner spacer height.
                if (j == 0) {
                    LayoutParams verticalParams = new LayoutParams((int) eachWidth, dpToPx(56f));
                    textView.setBackgroundResource(R.drawable.skin_subscription_form_top_button_bg);
                    verticalLayout.addView(textView, verticalParams);
                } else {
                    //第一排的按键
                    if (item.getType() == 1) {
                        LinearLayout linearLayout = new LinearLayout(context);
                        linearLayout.setGravity(Gravity.CENTER);
                        linearLayout.setOrientation(LinearLayout.VERTICAL);
                        linearLayout.setPadding(dpToPx(2f), dpToPx(8f), dpToPx(2f), dpToPx(8f));
                        linearLayout.addView(textView);
                        TextView buyButton = new TextView(context);
                        // products is indexed by the column, so it must have at least as many
                        // entries as there are columns; any isBuy other than "N" gets the had-buy
                        // background and no click handling.
                        if (products.get(i).isBuy.equals("N")) {
                            OnClickListener clickListener = null;
                            //判断这个免费的套餐不能购买
                            if (products.get(i).price == 0.0 && (!freeBuyAllowed)) {
                                buyButton.setGravity(Gravity.CENTER);
                                buyButton.setBackgroundResource(R.drawable.skin_subscription_free_not_buy);
                                buyButton.setTextColor(getResources().getColor(R.color.color_FFFFFF));
                                linearLayout.addView(buyButton, dpToPx(72F), dpToPx(32F));
                            } else {
                                buyButton.setGravity(Gravity.CENTER);
                                buyButton.setBackgroundResource(R.drawable.skin_subscription_buy_bg);
                                buyButton.setTextColor(getResources().getColor(R.color.color_FFFFFF));
                                buyButton.setText(R.string.buy);
                                buyButton.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                                buyButton.setTextSize(12f);
                                linearLayout.addView(buyButton, dpToPx(72F), dpToPx(32F));
                                // Copies i into an effectively final local so the lambda captures
                                // this column's index.
                                int pos = i;
                                clickListener = (v) -> {
                                    onBuyClicked(pos, v);
                                };
                            }
                            // The listener goes on the whole cell, not just the button; in the
                            // blocked case it is null.
                            linearLayout.setOnClickListener(clickListener);
                        } else {
                            buyButton.setGravity(Gravity.CENTER);
                            buyButton.setBackgroundResource(R.drawable.skin_subscription_had_buy_bg);
                            buyButton.setTextColor(getResources().getColor(R.color.color_FFFFFF));
                            linearLayout.addView(buyButton, dpToPx(72F), dpToPx(32F));
                        }
                        textView.setTextSize(14f);
                        textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                        linearLayout.setBackgroundResource(R.drawable.skin_subscription_form_line);
                        verticalLayout.addView(linearLayout, LayoutParams.MATCH_PARENT, dpToPx(78f));
                    } else {
                        // Type 3 and type 4 rows show an image instead of the name, other types
                        // show the name with a 42 dp minimum height; all stretch to the column
                        // width.
                        if (item.getType() == 3) {
                            LinearLayout linearLayout = new LinearLayout(context);
                            linearLayout.setMinimumHeight(dpToPx(42f));
                            linearLayout.setGravity(Gravity.CENTER);
                            linearLayout.setOrientation(LinearLayout.VERTICAL);
                            linearLayout.setBackgroundResource(R.drawable.skin_subscription_form_line);
                            ImageView selectImageView = new ImageView(context);
                            selectImageView.setImageResource(R.mipmap.me_select);
                            linearLayout.addView(selectImageView);
                            verticalLayout.addView(linearLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        } else if (item.getType() == 4) {
                            LinearLayout linearLayout = new LinearLayout(context);
                            linearLayout.setMinimumHeight(dpToPx(42f));
                            linearLayout.setGravity(Gravity.CENTER);
                            linearLayout.setOrientation(LinearLayout.VERTICAL);
                            linearLayout.setBackgroundResource(R.drawable.skin_subscription_form_line);
                            ImageView closeImageView = new ImageView(context);
                            closeImageView.setImageResource(R.mipmap.product_close);
                            linearLayout.addView(closeImageView);
                            verticalLayout.addView(linearLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        } else {
                            textView.setMinHeight(dpToPx(42f));
                            textView.setBackgroundResource(R.drawable.skin_subscription_form_line);
                            verticalLayout.addView(textView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        }
                    }
                }
            }
            // Scrolling columns get a fixed eachWidth; otherwise each column gets weight 1 and
            // they share the row width equally.
            if (scrollable) {
                //遍历生成一个列表
                horizontalLayout.addView(verticalLayout, (int) eachWidth, LayoutParams.WRAP_CONTENT);
            } else {
                verticalLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
                horizontalLayout.addView(verticalLayout);
            }
        }

        if (scrollable) {
            horizontalScrollView.addView(horizontalLayout);
            return horizontalScrollView;
        } else {
            ViewGroup.LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            ((LayoutParams) layoutParams).addRule(RelativeLayout.RIGHT_OF, 9000);
            // Reuses the RIGHT_OF 9000 params made for the scroller, so either form sits to the
            // right of the corner spacer.
            horizontalLayout.setLayoutParams(params);
            return horizontalLayout;
        }
    }

    /**
     * Converts with the display density and truncates: 42 dp is 63 px at density 1.5 and 31 px
     * (from 31.5) at 0.75.
     */
    public int dpToPx(float dp) {
        // 根据屏幕密度计算像素
        return  (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics()));
    }

    /**
     * Keeps the given lists by reference and rebuilds the whole view from them; products must line
     * up with content column for column.
     */
    public void setData(List<String> titles, List<List<SubscriptionItem>> content, List<ElementProductInfo> products, boolean freeBuyAllowed) {
        this.leftTitles = titles;
        this.itemGroups = content;
        this.products = products;
        this.freeBuyAllowed = freeBuyAllowed;
        removeAllViews();
        initViews(getContext());
        requestLayout();
    }

    /**
     * Does not rebuild; it takes effect on the next setData.
     */
    public void setPrepaid(boolean prepaid) {
        isPrepaid = prepaid;
    }

    /**
     * Stores a copy and requests layout, but the title views are built only inside setData, which
     * sets leftTitles from its own titles argument.
     */
    public void setLeftTitles(List<String> titles) {
        leftTitles = new ArrayList<>(titles);
        requestLayout();
    }


    public void setOnBuyClickListener(OnBuyClickListener listener) {
        buyClickListener = listener;
    }

    /**
     * position is the plan column index, which is also the index into the products list given to
     * setData.
     */
    public interface OnBuyClickListener {
        void onBuyClick(int position);


    }
}
