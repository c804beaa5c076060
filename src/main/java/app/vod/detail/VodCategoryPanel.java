/*
 * Shows a horizontal strip of category titles and opens the category screen for the one tapped.
 * showCategories makes the RecyclerView visible and attaches a fresh adapter over the list given
 * to the constructor. The adapter tags each item view with its position as its id and routes
 * clicks to the panel. The panel's onClick reads that id back to pick the category.
 */
package app.vod.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.activity.VodCategoryActivity;
import com.ralvivo.pad.android.utils.ActivityLauncher;
import com.ralvivo.pad.android.utils.ViewVisibility;
import com.tellato.xmedia.elements.ElementCategoryInfo;

import java.util.ArrayList;

import app.util.ScreenUtils;

public class VodCategoryPanel implements View.OnClickListener {
    private Context context;
    private RecyclerView categoryList;
    /**
     * Held by reference, and read by the adapter on every bind, so it must not be null when
     * showCategories runs.
     */
    private ArrayList<ElementCategoryInfo> categories;

    public VodCategoryPanel(Context context, View view, ArrayList<ElementCategoryInfo> categories) {
        this.context = context;
        categoryList = (RecyclerView)view;
        this.categories = categories;
    }

    public void showCategories() {
        ViewVisibility.show(categoryList);
        // A new adapter is built on each call, replacing any earlier one.
        CategoryAdapter categoryAdapter= new CategoryAdapter();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        categoryList.setLayoutManager(linearLayoutManager);
        categoryList.setAdapter(categoryAdapter);
    }

    @Override
    public void onClick(View v) {
        // The view id is the adapter position set in onBindViewHolder. For example, tapping the
        // third title gives 2, which opens categories.get(2) with its id, style and name.
        int position = v.getId();
        ActivityLauncher.startWithCategory(context, VodCategoryActivity.class, categories.get(position).categoryId, categories.get(position).style, categories.get(position).categoryName);
    }

    private class CategoryAdapter extends RecyclerView.Adapter<CategoryHolder> {
        @Override
        @SuppressLint("InflateParams")
        public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflating with a null parent leaves out the root layout params from the item XML;
            // the holder then passes the view to ScreenUtils.fitToScreen.
            View view = LayoutInflater.from(context).inflate(R.layout.vod_flow_item, null);
            return new CategoryHolder(view);
        }

        @Override
        public void onBindViewHolder(CategoryHolder holder, int position) {
            // Using the position as the view id is what lets one shared click listener tell the
            // items apart.
            holder.itemView.setId(position);
            holder.itemView.setOnClickListener(VodCategoryPanel.this);
            holder.titleView.setText(categories.get(position).categoryName);
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }
    }

    public class CategoryHolder extends RecyclerView.ViewHolder {
        private TextView titleView;

        public CategoryHolder(View itemView) {
            super(itemView);
            ScreenUtils.fitToScreen(itemView);

            titleView = (TextView)itemView.findViewById(R.id.pad_vod_flow);
        }
    }
}
