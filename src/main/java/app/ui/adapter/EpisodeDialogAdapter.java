/*
 * Shows episode numbers for a dialog, one cell per VodEpisodesPanel.EpisodeItem, with the selected
 * cell showing a playing image instead of its number. The constructor and setData copy the list
 * and turn the caller's episode index into an adapter position through updateSelection. A click
 * sends payload "1" to the old cell and "0" to the new one. The partial bind then swaps the two
 * images and moves selectedPosition without a full rebind, and the listener receives the episode's
 * own index and info.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.ScreenUtils;
import app.vod.detail.VodEpisodesPanel;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.ImageLoader;
import com.ralvivo.pad.android.utils.ViewVisibility;
import com.tellato.xmedia.elements.ElementEpisodeInfo;

import java.util.ArrayList;
import java.util.List;

public class EpisodeDialogAdapter extends RecyclerView.Adapter<EpisodeDialogAdapter.EpisodeDialogViewHolder> {

    /**
     * A copy, so later changes to the caller's list do not reach the adapter until setData.
     */
    private ArrayList<VodEpisodesPanel.EpisodeItem> episodes = new ArrayList<>();
    private int selectedPosition = -1;
    private OnEpisodeDialogClickListener listener;
    private Context context;

    public EpisodeDialogAdapter(ArrayList<VodEpisodesPanel.EpisodeItem> episodes, Context context, int selectPos) {
        this.context = context;
        this.episodes.addAll(episodes);
        updateSelection(selectPos);
    }

    /**
     * Matches on each item's index field, not its list position: with indexes 4,5,6 and index 5,
     * selectedPosition becomes 1. No match leaves it unchanged, and with duplicates the last match
     * wins.
     */
    private void updateSelection(int index) {
        for (int i = 0; i < this.episodes.size(); i++) {
            if (index == this.episodes.get(i).index) {
                this.selectedPosition = i;
            }
        }
    }

    @Override
    public void onBindViewHolder(final EpisodeDialogViewHolder holder, int position) {

        // The label is the item's index plus one, so index 0 shows as 1.
        holder.titleView.setText("" + (episodes.get(position).index + 1));
        if (selectedPosition == position) {
            ViewVisibility.hide(holder.titleView);
            ViewVisibility.show(holder.statusView);
            holder.statusView.setBackground(null);
            ImageLoader.getInstance()
                    .loadLocalImage(holder.statusView, R.drawable.live_playing, context);
        } else {
            ViewVisibility.hide(holder.statusView);
            ViewVisibility.show(holder.titleView);
            ImageLoader.getInstance()
                    .loadLocalImage(holder.statusView, -1, context);
        }
        // The position is captured at bind time. The item view's id stores the same position, so
        // the click handler can name the cell to refresh.
        this.bindClickListener(holder, holder.getLayoutPosition());
        holder.itemView.setId(position);
    }

    @Override public void onBindViewHolder(EpisodeDialogViewHolder holder, int position,
            List<Object> payloads) {

        // 如果有局部刷新
        if (payloads != null && !payloads.isEmpty()) {
            // Only the first payload is read, and it must be a String. "0" marks the newly
            // selected cell and records it; any other value restores the number.
            String payload = (String) payloads.get(0);
            if (payload.equals("0")) {
                selectedPosition = position;
                ViewVisibility.hide(holder.titleView);
                ViewVisibility.show(holder.statusView);
                ImageLoader.getInstance()
                        .loadLocalImage(holder.statusView, R.drawable.live_playing, context);
            } else {
                ViewVisibility.show(holder.titleView);
                ViewVisibility.hide(holder.statusView);
                ImageLoader.getInstance()
                        .loadLocalImage(holder.statusView, -1, context);
            }
        } else {
            onBindViewHolder(holder, position);
        }
    }
    
    @Override
    public EpisodeDialogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.context)
                .inflate(R.layout.vod_episode_dialog_item, parent, false);
        return new EpisodeDialogViewHolder(view);
    }

    @Override
    public int getItemCount() {

        return episodes == null ? 0 : episodes.size();
    }

    public void setData(Context context,ArrayList<VodEpisodesPanel.EpisodeItem> episodes, int selectPos) {
        this.context = context;
        this.episodes.clear();
        this.episodes.addAll(episodes);
        // Cleared first, so a selectPos that matches no item leaves nothing highlighted.
        this.selectedPosition = -1;
        updateSelection(selectPos);
        this.notifyDataSetChanged();
    }

    class EpisodeDialogViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private ImageView statusView;

        EpisodeDialogViewHolder(View itemView) {
            super(itemView);
            ScreenUtils.adaptView(itemView);
            titleView = itemView.findViewById(R.id.episodes_title);
            statusView = itemView.findViewById(R.id.episodes_status);
        }
    }

    private void bindClickListener(final EpisodeDialogViewHolder holder, final int position) {

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Ignores clicks when no listener is set, on the cell already selected, or at a
                // stale position past the end of the list.
                if (null != listener && position != selectedPosition && position < episodes.size()) {
                    notifyItemChanged(selectedPosition, "1");
                    notifyItemChanged(v.getId(), "0");
                    // The listener gets the episode's index field, not the adapter position.
                    listener.onItemClick(episodes.get(position).index, episodes.get(position).info);
                }
            }
        });
    }

    public void setOnMyItemClickListener(OnEpisodeDialogClickListener listener) {
        this.listener = listener;
    }

    public interface OnEpisodeDialogClickListener {
        void onItemClick(int index, ElementEpisodeInfo episodeInfo);
    }
}
