package app.ui.base;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvivo.pad.android.utils.ImageLoader;

/**
 * Row holder of BaseAdapter: sets the row's views by id.
 */
public class RecyclerViewHolder extends RecyclerView.ViewHolder {

    public RecyclerViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    public <V extends View> V getView(int viewId) {
        return itemView.findViewById(viewId);
    }

    public RecyclerViewHolder setText(int viewId, CharSequence text) {
        TextView view = getView(viewId);
        view.setText(text);
        return this;
    }

    public RecyclerViewHolder setTextColor(int viewId, int color) {
        TextView view = getView(viewId);
        view.setTextColor(color);
        return this;
    }

    /** Shows the view, or removes it from the layout. */
    public RecyclerViewHolder setVisible(int viewId, boolean visible) {
        getView(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public RecyclerViewHolder setVisibility(int viewId, boolean visible) {
        return setVisible(viewId, visible);
    }

    public RecyclerViewHolder setBackgroundResource(int viewId, int resId) {
        getView(viewId).setBackgroundResource(resId);
        return this;
    }

    public RecyclerViewHolder setImageResource(int viewId, int resId) {
        ImageView view = getView(viewId);
        view.setImageResource(resId);
        return this;
    }

    /** Loads the image at url into the ImageView. */
    public RecyclerViewHolder setImage(int viewId, String url, Context context) {
        ImageLoader.getInstance().loadImage(getView(viewId), url, context);
        return this;
    }

    /** Loads the image at url, showing placeholderRes meanwhile or when there is no url. */
    public RecyclerViewHolder setImage(int viewId, String url, int placeholderRes, Context context) {
        ImageLoader.getInstance().loadImageWithResource(getView(viewId), url, placeholderRes, context);
        return this;
    }

    /** Click on the whole row. */
    public RecyclerViewHolder setOnClickListener(View.OnClickListener listener) {
        itemView.setOnClickListener(listener);
        return this;
    }

    public RecyclerViewHolder setItemClickListener(View.OnClickListener listener) {
        return setOnClickListener(listener);
    }

    public RecyclerViewHolder setOnItemClickListener(View.OnClickListener listener) {
        return setOnClickListener(listener);
    }

    /** Click on one view of the row. */
    public RecyclerViewHolder setOnClickListener(int viewId, View.OnClickListener listener) {
        getView(viewId).setOnClickListener(listener);
        return this;
    }
}
