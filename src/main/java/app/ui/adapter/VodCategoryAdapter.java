/*
 * Shows a VOD column's contents as posters with name and lock icon, in a horizontal or vertical
 * style, and opens the details screen of the tapped content. The adapter keeps its own copy of the
 * items. appendItems adds new items at the end and notifies only the inserted range, while
 * replaceItems swaps the whole list. The adapter itself is the click listener for every row, and
 * it finds the content through the row view's id, which each bind sets to the row position.
 */
package app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.activity.VodDetailsActivity;
import com.ralvivo.pad.android.utils.ActivityLauncher;
import com.ralvivo.pad.android.utils.ImageLoader;
import com.ralvivo.pad.android.utils.ViewVisibility;
import com.tellato.xmedia.elements.ElementContentInfo;

import java.util.ArrayList;

import app.util.ScreenUtils;

/**
 * VOD栏目列表展示的Adapter
 */
public class VodCategoryAdapter extends RecyclerView.Adapter<VodCategoryAdapter.VodViewHolder> implements View.OnClickListener {
    private ArrayList<ElementContentInfo> items;

    private AppCompatActivity activity;

    /**
     * 点播栏目的布局样式区分：水平or垂直
     */
    private boolean horizontal;

    public VodCategoryAdapter(AppCompatActivity activity, ArrayList<ElementContentInfo> list, boolean horizontal) {
        this.activity = activity;
        this.items = new ArrayList<>();
        this.items.addAll(list);
        this.horizontal = horizontal;
    }

    public void appendItems(AppCompatActivity activity, ArrayList<ElementContentInfo> list, boolean horizontal) {
        // Read before adding, so the inserted range starts right after the old last row; 20 items
        // plus 10 new ones notify positions 20 to 29.
        int startPos = items.size();
        this.activity = activity;
        this.items.addAll(list);
        // The style flag changes for the whole adapter, but only the new rows are bound here;
        // existing holders keep the layout they were inflated with.
        this.horizontal = horizontal;
        this.notifyItemRangeInserted(startPos, list.size());
    }

    @Override
    public void onBindViewHolder(@NonNull VodViewHolder viewHolder, int position) {
        ElementContentInfo data = items.get(position);
        String posterUrl;
        if (horizontal) {
            // Horizontal rows prefer hPosterPad and vertical rows prefer vPosterPad, each falling
            // back to poster when empty and using the default image that matches the style.
            posterUrl = data.hPosterPad.isEmpty() ? data.poster : data.hPosterPad;
            ImageLoader.getInstance().loadImageWithResource(viewHolder.poster, posterUrl, R.drawable.default_hor_poster, activity);
        } else {
            posterUrl = data.vPosterPad.isEmpty() ? data.poster : data.vPosterPad;
            ImageLoader.getInstance().loadImageWithResource(viewHolder.poster, posterUrl, R.drawable.default_ver_poster, activity);
        }
        if (data.isLock) {
            ViewVisibility.show(viewHolder.lockIcon);
        } else {
            ViewVisibility.hide(viewHolder.lockIcon);
        }
        viewHolder.nameView.setText(data.name);
        // One shared listener serves all rows, and the position travels in the view id set next.
        viewHolder.itemView.setOnClickListener(this);
        viewHolder.itemView.setId(position);
    }

    @Override
    public VodViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view;
        // The layout depends on the horizontal flag when the holder is created, not on the row
        // being shown.
        if (horizontal) {
            view = LayoutInflater.from(activity).inflate(R.layout.vod_categorty_horizontal_item, viewGroup, false);
        } else {
            view = LayoutInflater.from(activity).inflate(R.layout.vod_category_vertical_item, viewGroup, false);
        }
        return new VodViewHolder(view);
    }

    public void replaceItems(AppCompatActivity activity, ArrayList<ElementContentInfo> list, boolean horizontal) {
        this.activity = activity;
        this.items.clear();
        this.items.addAll(list);
        this.horizontal = horizontal;
        // Refills the same list object and redraws every row.
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onClick(View view) {
        // The id holds the position set during bind, so a row bound at position 7 opens
        // items.get(7).
        int position = view.getId();
        ElementContentInfo data = items.get(position);
        ActivityLauncher.startWithContentId(activity, VodDetailsActivity.class, data.contentId);
    }

    class VodViewHolder extends RecyclerView.ViewHolder {

        private ImageView poster;

        private ImageView lockIcon;

        private TextView nameView;

        VodViewHolder(@NonNull View itemView) {
            super(itemView);
            ScreenUtils.adapt(itemView);
            poster = itemView.findViewById(R.id.video_poster);
            lockIcon = itemView.findViewById(R.id.video_lock);
            nameView = itemView.findViewById(R.id.video_name);
        }
    }
}
