/*
 * Rows bind through the hooks in a fixed order. A full bind runs convert, bindItem, then bindView.
 * A payload bind runs convertPayload, bindItemPayload, then bindView, so bindView runs on both
 * paths and must cope with partial updates. The row list is held by reference, so the adapter sees
 * whatever the caller's list holds at bind time, and updateItems swaps the reference and redraws
 * every row.
 */
package app.ui.base;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * RecyclerView adapter over a list, one layout per row. Subclasses bind a row in convert, bindItem
 * or bindView (whichever they override), and a payload update in convertPayload or
 * bindItemPayload; a payload hook that is not overridden binds the whole row.
 */
public abstract class BaseAdapter<T> extends RecyclerView.Adapter<RecyclerViewHolder> {

    protected Activity activity;
    /**
     * Same object as activity, kept under a second name for subclasses.
     */
    protected Activity context;
    protected List<T> items;
    private int layoutId;

    public BaseAdapter(Activity activity, int layoutId, List<T> items) {
        this.activity = activity;
        this.context = activity;
        this.layoutId = layoutId;
        // Not copied; changes to this list show after the caller notifies the adapter.
        this.items = items;
    }

    @NonNull
    @Override
    public RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(activity).inflate(layoutId, parent, false);
        return new RecyclerViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerViewHolder holder, int position) {
        T item = items.get(position);
        convert(holder, item, position);
        bindItem(holder, item, position);
        bindView(holder, item, position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerViewHolder holder, int position, @NonNull List<Object> payloads) {
        // RecyclerView passes an empty list for a full rebind.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
            return;
        }
        T item = items.get(position);
        convertPayload(holder, item, position, payloads);
        bindItemPayload(holder, item, position, payloads);
        bindView(holder, item, position);
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return items == null ? 0 : items.size();
    }

    /** Replaces the rows. */
    public void updateItems(List<T> items) {
        this.items = items;
        // Every row is rebound, without item animations.
        notifyDataSetChanged();
    }

    protected void convert(RecyclerViewHolder holder, T item, int position) {
    }

    protected void bindItem(RecyclerViewHolder holder, T item, int position) {
    }

    protected void bindView(RecyclerViewHolder holder, T item, int position) {
    }

    protected void convertPayload(RecyclerViewHolder holder, T item, int position, List<Object> payloads) {
        // By default a payload update binds the whole row through convert.
        convert(holder, item, position);
    }

    protected void bindItemPayload(RecyclerViewHolder holder, T item, int position, List<Object> payloads) {
        bindItem(holder, item, position);
    }
}
