/*
 * Builds the recommendation page as one row per VodRecommendInfo, with each row's content decided
 * by its style string. onBindViewHolder hides every part of the recycled row, then shows the title
 * bar. It then fills either an ad image through VodAdBanner, a vertical list through
 * VodRecommendVertical, or a horizontal list through VodRecommendHorizontal. The shared Handler is
 * passed unchanged to those helpers, and a click on the title bar opens VodCategoryActivity for
 * the row's category.
 */
package app.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.ScreenUtils;
import app.vod.detail.VodAdBanner;
import app.vod.detail.VodRecommendBase;
import app.vod.detail.VodRecommendHorizontal;
import app.vod.detail.VodRecommendInfo;
import app.vod.detail.VodRecommendVertical;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.activity.VodCategoryActivity;
import com.ralvivo.pad.android.utils.ActivityLauncher;
import com.ralvivo.pad.android.utils.ViewVisibility;

import java.util.ArrayList;

public class RecommendAdapter extends RecyclerView.Adapter<RecommendAdapter.RecommendViewHolder> {

    //上下文
    private Context context;
    private Handler handler;

    /**
     * A copy of the caller's list; setData replaces its contents.
     */
    private ArrayList<VodRecommendInfo> items = new ArrayList<>();

    public RecommendAdapter(ArrayList<VodRecommendInfo> list, Context context,Handler handler) {
        items.addAll(list);
        this.context = context;
        this.handler = handler;
    }

    /**
     * Rows are recycled, so parts shown for an earlier row's style must be hidden before this
     * row's style is applied.
     */
    private void resetViews(RecommendViewHolder holder) {
        ViewVisibility.hide(holder.titleContainer);
        ViewVisibility.hide(holder.normalRecycler);
        ViewVisibility.hide(holder.verticalRecycler);
        ViewVisibility.hide(holder.horizontalRecycler);
        ViewVisibility.hide(holder.adImage);

        ViewVisibility.hide(holder.divider);
    }

    @Override
    public void onBindViewHolder(RecommendViewHolder holder, final int position) {
        // title, displayTitle, categoryId and style must be non-null, since equals and isEmpty are
        // called on them.
        final VodRecommendInfo item = items.get(position);
        // 初始状态直接Gone
        resetViews(holder);

        // 展示标题
        ViewVisibility.show(holder.titleContainer);
        holder.titleText.setText(item.title);

        //有数据且展示标题才展示
        holder.titleContainer.setVisibility(
            item.displayTitle.equals("Y") && !item.title.isEmpty() ? View.VISIBLE : View.GONE
        );
        // The more indicator is shown only when the row names a category to open.
        holder.moreView.setVisibility(item.categoryId.isEmpty()?View.GONE:View.VISIBLE);

        //根据style展示
        if (item.style.equals("ad")) {
            //不展示标题和line
            ViewVisibility.hide(holder.titleContainer);
            ViewVisibility.hide(holder.divider);
            //展示广告条
            VodAdBanner banner = new VodAdBanner(this.context,holder.adImage,handler,item);
            // A new banner helper is created on every bind and given the row title.
            banner.bindRecommend(item.title);
            //展示
            ViewVisibility.show(holder.adImage);
        } else {
            //展示line;更新数据
            VodRecommendBase base;
            // Only "vertical" and "b_vertical" pick the vertical list; any other non-ad style,
            // including an unknown one, falls back to horizontal.
            if (item.style.equals("vertical") || item.style.equals("b_vertical")) {
                ViewVisibility.show(holder.divider);
                //展示纵向
                base = new VodRecommendVertical(this.context,holder.verticalRecycler,handler,item);
            } else {
                ViewVisibility.show(holder.divider);
                base = new VodRecommendHorizontal(this.context,holder.horizontalRecycler,handler,item);
            }
            //展示
            base.bindRecommend("");
        }

        // Set on every bind, so a recycled holder opens the category of its current row. The title
        // bar stays hidden for ad rows, so those rows cannot trigger it.
        holder.titleContainer.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                ActivityLauncher.startWithCategory(context, VodCategoryActivity.class,
                    item.categoryId, "", item.title);
            }
        });
    }

    @Override
    public RecommendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = View.inflate(this.context,R.layout.vod_recommend_item,null);
        return new RecommendViewHolder(rootView);
    }

    /**
     * Replaces the rows and rebinds them all; the context is swapped too, which affects later
     * binds and inflations.
     */
    public void setData(Context context,ArrayList<VodRecommendInfo> items) {
        this.context = context;
        this.items.clear();
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }


    //返回Item数量
    @Override
    public int getItemCount() {
        return items.size();
    }

    class RecommendViewHolder extends RecyclerView.ViewHolder {

        private View titleContainer;
        private TextView titleText;
        private View moreView;
        private RecyclerView normalRecycler;
        private RecyclerView verticalRecycler;
        private RecyclerView horizontalRecycler;
        private ImageView adImage;
        private View divider;

        RecommendViewHolder(View itemView) {
            super(itemView);
            ScreenUtils.adaptView(itemView);
            titleContainer = itemView.findViewById(R.id.pad_vod_recommend_title_item);
            titleText = itemView.findViewById(R.id.pad_vod_recommend_title);
            moreView = itemView.findViewById(R.id.moreContent);

            normalRecycler = itemView.findViewById(R.id.pad_vod_recommend_type_normal);
            verticalRecycler = itemView.findViewById(R.id.pad_vod_recommend_type_vertical);
            horizontalRecycler = itemView.findViewById(R.id.pad_vod_recommend_type_horizontal);
            adImage = itemView.findViewById(R.id.pad_vod_recommend_type_ad);

            divider = itemView.findViewById(R.id.pad_vod_line);
        }
    }
}
