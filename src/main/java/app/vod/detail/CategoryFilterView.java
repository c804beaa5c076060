/*
 * Shows a horizontal, single-choice row of filter labels for one filter group and reports when the
 * user picks a different one. populate builds the list and chooses the start selection, then
 * attaches a fresh adapter. The adapter reads the outer list and selection fields and writes the
 * chosen label back into selectedLabel before calling the listener. Callers then read the choice
 * through getSelectedLabel. populate must run before getSelectedLabel returns anything, and again
 * whenever the keyword changes.
 */
package app.vod.detail;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvivo.pad.android.R;
import com.tellato.xmedia.elements.ElementFilterGroup;
import com.tellato.xmedia.elements.ElementFilterLabel;

import java.util.ArrayList;
import java.util.List;

import app.util.ScreenUtils;

public class CategoryFilterView {
    private ArrayList<ElementFilterLabel> categories;
    private RecyclerView recyclerView;
    private Activity activity;
    private OnCategorySelectedListener listener;
    /**
     * Holds the current choice; after populate it is never null, because it falls back to the
     * synthetic group-wide entry.
     */
    private ElementFilterLabel selectedLabel;
    private ElementFilterGroup group;
    private String keyword = "";
    /**
     * Position in categories, not in group.children: the synthetic first entry occupies 0, so
     * child i sits at i + 1.
     */
    private int selectedIndex = 0;

    public interface OnCategorySelectedListener {
        void onSelected();
    }

    public ElementFilterLabel getSelectedLabel() {
        return selectedLabel;
    }

    public CategoryFilterView(Activity activity, View view, ElementFilterGroup group) {
        this.activity = activity;
        this.recyclerView = (RecyclerView)view;
        this.group = group;
    }

    /**
     * Rebuilds everything from scratch, so repeated calls replace the old adapter instead of
     * appending to it.
     */
    public void populate(String keyword) {
        this.keyword = keyword;
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        categories = new ArrayList<ElementFilterLabel>();
        // Synthetic first entry that stands for the whole group, with an empty labelId and the
        // group's name and type; it is selected unless a child matches the keyword.
        ElementFilterLabel defLabel = new ElementFilterLabel();
        defLabel.labelName = group.groupName;
        defLabel.labelType = group.groupType;
        defLabel.labelId = "";
        selectedLabel = defLabel;
        selectedIndex = 0;
        categories.add(defLabel);
        if (group.children != null && !group.children.isEmpty()) {
            categories.addAll(group.children);
            for (int i = 0; i < group.children.size(); i++) {
                ElementFilterLabel label = group.children.get(i);
                // If several children share the keyword id, the last one wins. Example: children
                // [a, b] and keyword "b" gives selectedLabel b and selectedIndex 2. A null keyword
                // never matches, so the default stays selected.
                if (label.labelId.equals(this.keyword)) {
                    selectedLabel = label;
                    selectedIndex = i + 1;
                }
            }
        }
        // A new adapter is created after selectedIndex is set, because the adapter copies that
        // value into selectedPosition when it is constructed.
        recyclerView.setAdapter(new CategoryAdapter());
    }

    public void setListener(OnCategorySelectedListener listener) {
        this.listener = listener;
    }

    public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

        /**
         * The adapter's own copy of the highlighted row, changed only by clicks; later changes to
         * selectedIndex do not affect an existing adapter.
         */
        private int selectedPosition = selectedIndex;

        @Override
        public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
            final ElementFilterLabel label = categories.get(position);
            holder.titleView.setText(label.labelName);
            if (position == selectedPosition) {
                holder.titleView.setTextColor(ContextCompat.getColor(activity, R.color.color_44c2d2));
                holder.background.setBackgroundResource(R.drawable.vod_category_bg);
            } else {
                holder.background.setBackground(null);
                holder.titleView.setTextColor(ContextCompat.getColor(activity, R.color.color_FFFFFF));
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking the row that is already highlighted does nothing, so the listener
                    // fires only on a real change.
                    if (selectedPosition == position) {
                        return;
                    }
                    // The payloads route both rebinds through the partial overload below: "1"
                    // repaints the old row as unselected and "0" paints the new row as selected,
                    // without rebinding text or the click listener.
                    notifyItemChanged(selectedPosition, "1");
                    selectedPosition = position;
                    notifyItemChanged(position, "0");
                    // Updated before the listener runs, so getSelectedLabel inside onSelected
                    // already returns the new label.
                    selectedLabel = label;
                    if (listener != null) {
                        listener.onSelected();
                    }
                }
            });
        }

        @Override
        public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position, @NonNull List<Object> payloads) {
            // An empty payload list means a full bind, which repaints text, colours and click
            // handling.
            if (payloads == null || payloads.isEmpty()) {
                onBindViewHolder(holder, position);
            } else {
                // Only the first payload is read. "0" means selected, and any other string is
                // drawn as unselected.
                String pay = (String) payloads.get(0);
                if (pay.equals("0")) {
                    holder.titleView.setTextColor(ContextCompat.getColor(activity, R.color.color_44c2d2));
                    holder.background.setBackgroundResource(R.drawable.vod_category_bg);
                } else {
                    holder.titleView.setTextColor(ContextCompat.getColor(activity, R.color.color_FFFFFF));
                    holder.background.setBackground(null);
                }
            }
        }

        @NonNull
        @Override
        public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new CategoryViewHolder(LayoutInflater.from(activity).inflate(R.layout.category_filter_item, parent, false));
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }

        class CategoryViewHolder extends RecyclerView.ViewHolder {
            private View background;
            private TextView titleView;
            CategoryViewHolder(@NonNull View itemView) {
                super(itemView);
                // Applied once per created holder, before the child views are looked up.
                ScreenUtils.adjustForScreen(itemView);
                background = itemView.findViewById(R.id.category_filter_item_bg);
                titleView = (TextView) itemView.findViewById(R.id.category_filter_title);
            }
        }
    }
}
