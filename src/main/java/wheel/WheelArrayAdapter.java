package wheel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Text items for a WheelView, each inflated from itemResource with its text in the TextView
 * itemTextResource (0: the item's root is the TextView). The item at currentItem starts with
 * selectedTextSize, the others with normalTextSize; getItemViews() hands out every text view made
 * so that callers can resize them as the wheel turns.
 */
public abstract class WheelArrayAdapter {

    private final LayoutInflater inflater;
    private final int itemResource;
    private int itemTextResource;
    private final int currentItem;
    private final int selectedTextSize;
    private final int normalTextSize;
    private final ArrayList<View> itemViews = new ArrayList<View>();

    protected WheelArrayAdapter(Context context, int itemResource, int itemTextResource,
                                int currentItem, int selectedTextSize, int normalTextSize) {
        this.inflater = LayoutInflater.from(context);
        this.itemResource = itemResource;
        this.itemTextResource = itemTextResource;
        this.currentItem = currentItem;
        this.selectedTextSize = selectedTextSize;
        this.normalTextSize = normalTextSize;
    }

    public void setItemTextResource(int itemTextResource) {
        this.itemTextResource = itemTextResource;
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    /**
     * The view of item index, made anew when cachedView is null; null outside the items.
     */
    public View getItem(int index, View cachedView, ViewGroup parent) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        View view = cachedView != null ? cachedView : inflater.inflate(itemResource, parent, false);
        TextView text = (TextView) (itemTextResource == 0 ? view : view.findViewById(itemTextResource));
        if (text != null) {
            text.setText(getItemText(index));
            if (cachedView == null) {
                text.setTextSize(index == currentItem ? selectedTextSize : normalTextSize);
                itemViews.add(text);
            }
        }
        return view;
    }

    public ArrayList<View> getItemViews() {
        return itemViews;
    }
}
