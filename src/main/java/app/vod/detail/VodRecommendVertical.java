/*
 * Shows recommended items as a row of portrait posters laid out horizontally. Like
 * VodRecommendHorizontal, bindRecommend turns the container into a RecyclerView with a new adapter
 * over recommendList. Items carry their position as view id and use the inherited onClick. It
 * differs in the item layout, the default poster, and its preference for the vertical poster URL.
 */
package app.vod.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.ImageLoader;
import com.ralvivo.pad.android.utils.ViewVisibility;
import com.tellato.xmedia.elements.ElementMenuInfo;

import app.util.ScreenUtils;

public class VodRecommendVertical extends VodRecommendBase {
    private RecyclerView recommendRecycler;
    private RecommendAdapter adapter;

    public VodRecommendVertical(Context context, View view, Handler handler, VodRecommendInfo info) {
        super(context, view, handler, info);
    }

    @Override
    public void bindRecommend(String preTitle) {
        // preTitle is ignored here as well.
        ViewVisibility.show(containerView);

        // containerView must be a RecyclerView for this cast to succeed.
        recommendRecycler = (RecyclerView)containerView;
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recommendRecycler.setLayoutManager(linearLayoutManager);

        adapter = new RecommendAdapter();
        recommendRecycler.setAdapter(adapter);
    }

    private class RecommendAdapter extends RecyclerView.Adapter<RecommendHolder> {
        @Override
        @SuppressLint("InflateParams")
        public RecommendHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // With a null parent, the root layout params from the item XML are not applied; the
            // holder then passes the view to ScreenUtils.fitToScreen.
            View view = LayoutInflater.from(context).inflate(R.layout.vod_recommend_vertical_item, null);
            return new RecommendHolder(view);
        }

        @Override
        public void onBindViewHolder(RecommendHolder holder, int position) {
            ElementMenuInfo.MenuRecommendContentInfo info = recommendList.get(position);

            // vPoster is used unless it is an empty string, in which case poster is used instead;
            // vPoster must be non-null for isEmpty.
            String posterUrl = info.vPoster.isEmpty() ? info.poster : info.vPoster;
            ImageLoader.getInstance().loadImageWithResource(holder.posterView, posterUrl, R.drawable.default_ver_poster, context);
            // Only the exact value "Y" shows the title; otherwise it is GONE and takes no space.
            holder.nameView.setVisibility(info.isDisplayTitle.equals("Y") ? View.VISIBLE : View.GONE);
            holder.nameView.setText(info.title);

            // This id is the position the base onClick looks up in recommendList.
            holder.itemView.setId(position);
            holder.itemView.setOnClickListener(VodRecommendVertical.this);

            boolean isVip = info.isLock;
            // The else branch clears badges left on recycled holders.
            if (isVip) {
                ViewVisibility.show(holder.vipView);
            } else {
                ViewVisibility.hide(holder.vipView);
            }
        }

        @Override
        public int getItemCount() {
            return recommendList.size();
        }
    }

    public class RecommendHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private ImageView posterView;
        private ImageView vipView;

        public RecommendHolder(View itemView) {
            super(itemView);
            ScreenUtils.fitToScreen(itemView);

            nameView = (TextView)itemView.findViewById(R.id.normal_name);
            posterView = (ImageView)itemView.findViewById(R.id.normal_poster);
            vipView = (ImageView)itemView.findViewById(R.id.normal_vip);
        }
    }
}
