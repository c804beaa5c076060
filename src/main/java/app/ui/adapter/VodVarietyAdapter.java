/*
 * Shows the episodes of a variety program, each with a poster and a name, and marks the episode at
 * checkSelect with a playing indicator. The constructor and setEpisodes copy the episodes and set
 * checkSelect. A click on another row moves the marker through payloads, where "1" clears the old
 * row and "0" marks the new one and updates checkSelect, and then tells the listener.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.ImageLoader;
import com.ralvivo.pad.android.utils.ViewVisibility;
import com.tellato.xmedia.elements.ElementEpisodeInfo;

import java.util.ArrayList;
import java.util.List;

import app.util.ScreenUtils;

/**
 * 点播综艺选集列表适配器
 *
 */
public class VodVarietyAdapter extends RecyclerView.Adapter<VodVarietyAdapter.VarietyViewHolder> {
    private Context context;
    /**
     * The adapter's own list, refilled by the constructor and setEpisodes.
     */
    private ArrayList<ElementEpisodeInfo> dataList = new ArrayList<>();
    /**
     * Position of the playing episode. It is set by the caller and updated only when the payload
     * bind marks a row.
     */
    private int checkSelect = 0;
    private OnItemClickListener onItemClickListener;

    class VarietyViewHolder extends RecyclerView.ViewHolder {
        private TextView itemName;
        private ImageView itemIcon;
        private ImageView itemStatus;

        VarietyViewHolder(View itemView) {
            super(itemView);
            ScreenUtils.applyInsets(itemView);
            itemName = (TextView) itemView.findViewById(R.id.variety_title);
            itemIcon = (ImageView) itemView.findViewById(R.id.variety_poster);
            itemStatus = itemView.findViewById(R.id.variety_status);
        }
    }

    public VodVarietyAdapter(ArrayList<ElementEpisodeInfo> list, Context c, int position) {
        this.context = c;
        dataList.addAll(list);
        checkSelect = position;
    }


    @Override
    public VarietyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.vod_variety_item, parent, false);
        VarietyViewHolder holder = new VarietyViewHolder(view);
        return holder;
    }

    public void setEpisodes(Context c, ArrayList<ElementEpisodeInfo> list, int position) {
        this.context = c;
        dataList.clear();
        dataList.addAll(list);
        checkSelect = position;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(VarietyViewHolder holder, int position) {
        ElementEpisodeInfo item = dataList.get(position);
        holder.itemName.setText(item.name.trim());
        // The selected row clears the status view's background and loads live_playing into it;
        // other rows hide the view.
        if (checkSelect == position) {
            ViewVisibility.show(holder.itemStatus);
            holder.itemStatus.setBackground(null);
            ImageLoader.getInstance().loadLocalImage(holder.itemStatus, R.drawable.live_playing, context);
        } else {
            ViewVisibility.hide(holder.itemStatus);
            ImageLoader.getInstance().loadLocalImage(holder.itemStatus, -1, context);
        }

        ImageLoader.getInstance().loadImageWithResource(holder.itemIcon, item.poster, R.drawable.default_hor_poster, context);
        // The click listener captures the layout position at bind time for its selection and range
        // checks.
        bindClickListener(holder, holder.getLayoutPosition());
        // The row id holds the position, and onClick uses it to notify the row and report the
        // click.
        holder.itemView.setId(position);
    }

    @Override
    public void onBindViewHolder(VarietyViewHolder holder, int position, List<Object> payloads) {
        if (payloads == null || payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            // Only the first payload is read. "0" also moves checkSelect here, so later clicks
            // compare against the new selection.
            String flag = (String) payloads.get(0);
            if (flag.equals("0")) {
                checkSelect = position;
                ViewVisibility.show(holder.itemStatus);
                ImageLoader.getInstance().loadLocalImage(holder.itemStatus, R.drawable.live_playing, context);
            } else {
                ViewVisibility.hide(holder.itemStatus);
                ImageLoader.getInstance().loadLocalImage(holder.itemStatus, -1, context);
            }
        }
    }

    private void bindClickListener(final VarietyViewHolder holder, final int position) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Fires only when a listener is set, the row isn't already selected and the
                // position is within the list. For example, with checkSelect 2, clicking row 5
                // repaints row 2 with "1" and row 5 with "0", then reports (5, episode at 5).
                // checkSelect changes only when row 5 is rebound, not inside onClick.
                if (onItemClickListener != null && position != checkSelect && position < dataList.size()) {
                    notifyItemChanged(checkSelect, "1");
                    notifyItemChanged(v.getId(), "0");
                    onItemClickListener.onItemClick(v.getId(), dataList.get(position));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Returns 0 when dataList is null.
        return dataList == null ? 0 : dataList.size();
    }

    public interface OnItemClickListener {
        void onItemClick(int position, ElementEpisodeInfo item);
    }

    public void setOnMyItemClickListener(OnItemClickListener clickListener) {
        this.onItemClickListener = clickListener;
    }
}
