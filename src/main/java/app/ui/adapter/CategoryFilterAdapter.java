/*
 * Shows one filter row per filter group and turns the labels selected across all rows into two
 * comma-joined id strings for a single listener. Each bind creates a CategoryFilterView for the
 * row, fills it with the keyword and registers the shared selection callback. That view is then
 * kept in filterGroups at the row's position. When any row reports a selection, the callback walks
 * every stored view in position order and sorts each selected label into category ids or filter
 * ids by its type. It then hands both strings to the FilterChangeListener, which must be set
 * before the first selection arrives.
 */
package app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvivo.pad.android.R;
import com.tellato.xmedia.elements.ElementFilterGroup;
import com.tellato.xmedia.elements.ElementFilterLabel;

import app.util.ScreenUtils;
import app.vod.detail.CategoryFilterView;

import java.util.ArrayList;

public class CategoryFilterAdapter extends RecyclerView.Adapter<CategoryFilterAdapter.FilterViewHolder> {
    /**
     * Group list used as passed in; its size is the row count and its order decides which row each
     * group lands in.
     */
    private ArrayList<ElementFilterGroup> groups;

    /**
     * Filter views created during binding, indexed by group position. The selection callback
     * reads all of them.
     */
    private ArrayList<CategoryFilterView> filterGroups = new ArrayList<>();

    /**
     * Handed to each filter view's populate on every bind.
     */
    private String keyword = "";

    private AppCompatActivity activity;

    private FilterChangeListener listener;

    /**
     * Shared by every filter view, so a change in any row rebuilds both id strings from all rows,
     * not only from the row that changed.
     */
    private CategoryFilterView.OnCategorySelectedListener filterChangeCallback = new CategoryFilterView.OnCategorySelectedListener() {

        @Override
        public void onSelected() {
            // Both strings start empty and stay empty when no selected label of that kind has a
            // non-empty id; for example, category labels c1 and c2 plus a filter label f1 give
            // "c1,c2" and "f1".
            String categoryIds = "";
            String filterIds = "";
            for (int i = 0; i < filterGroups.size(); i++) {
                CategoryFilterView filter = filterGroups.get(i);
                // Slots are null for positions not bound yet, because binding pads the list with
                // nulls.
                if (filter == null) {
                    continue;
                }
                ElementFilterLabel label = filter.getSelectedLabel();
                // A row with nothing selected adds nothing to either string.
                if (label == null) {
                    continue;
                }
                if (label.labelType.equals("category")) {//特殊标签类型,作为categoryId
                    if (label.labelId.isEmpty()) {
                        continue;
                    }
                    // The first id is taken as is and later ones get a comma in front, so neither
                    // string has a leading or trailing separator.
                    if (categoryIds.isEmpty()) {
                        categoryIds = label.labelId;
                    } else {
                        categoryIds += "," + label.labelId;
                    }
                } else {
                    if (label.labelId.isEmpty()) {
                        continue;
                    }
                    if (filterIds.isEmpty()) {
                        filterIds = label.labelId;
                    } else {
                        filterIds += "," + label.labelId;
                    }
                }
            }
            // Called even when both strings are empty. The listener is not null-checked, so
            // setListener has to run before any row can report a selection.
            listener.onFilterChanged(categoryIds, filterIds);
        }
    };

    public CategoryFilterAdapter(AppCompatActivity activity, ArrayList<ElementFilterGroup> list, String keyword) {
        this.groups = list;
        this.activity = activity;
        this.keyword = keyword;
    }

    @Override
    public void onBindViewHolder(FilterViewHolder holder, int i) {
        ElementFilterGroup data = groups.get(i);
        int id = i;
        // Every bind builds a new filter view and stores it in filterGroups at its position.
        CategoryFilterView filterView = new CategoryFilterView(activity, holder.filterView, data);
        filterView.populate(keyword);
        filterView.setListener(filterChangeCallback);
        // Pads with nulls so that set(i) works when position i is bound before lower positions;
        // binding position 3 into an empty list adds four nulls and then fills index 3.
        while (filterGroups.size() <= i) {
            filterGroups.add(null);
        }
        // Replaces any view stored for this position by an earlier bind, so the callback reads
        // only the latest view of each row.
        filterGroups.set(i, filterView);
        holder.itemView.setId(id);
    }

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup group, int i) {
        return new FilterViewHolder(LayoutInflater.from(activity).inflate(R.layout.category_filter_layout, group, false));
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    class FilterViewHolder extends RecyclerView.ViewHolder {

        private View filterView;

        public FilterViewHolder(View itemView) {
            super(itemView);
            ScreenUtils.adapt(itemView);
            // Container that onBindViewHolder builds the CategoryFilterView on.
            filterView = itemView.findViewById(R.id.category_filter_rv);
        }
    }

    public void setListener(FilterChangeListener listener) {
        this.listener = listener;
    }

    public interface FilterChangeListener {
        void onFilterChanged(String categoryIds, String filterIds);
    }
}
