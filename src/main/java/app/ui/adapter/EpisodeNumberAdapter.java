/*
 * Lists episodes as numbered cells; the cell at selectedPosition shows a playing image instead of
 * its number. Here selectPos is taken directly as an adapter position, and the label is position
 * plus one. Clicking another cell sends payload "1" to the previous cell and "0" to the clicked
 * one. The partial bind swaps their images and moves selectedPosition, and the listener then gets
 * the position and that episode's info.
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

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.ImageLoader;
import com.ralvivo.pad.android.utils.ViewVisibility;
import com.tellato.xmedia.elements.ElementEpisodeInfo;

import java.util.ArrayList;
import java.util.List;

public class EpisodeNumberAdapter extends RecyclerView.Adapter<EpisodeNumberAdapter.EpisodeViewHolder> {

    private ArrayList<ElementEpisodeInfo> episodes = new ArrayList<>();
    /**
     * Adapter position of the playing episode; it starts at 0 and is replaced by the constructor
     * and refreshData.
     */
    private int selectedPosition = 0;
    private OnEpisodeClickListener listener;
    private Context context;

    public EpisodeNumberAdapter(ArrayList<ElementEpisodeInfo> episodes, Context context, int selectPos) {
        this.context = context;
        this.episodes.addAll(episodes);
        this.selectedPosition = selectPos;
    }

    /**
     * A payload-free bind lands here and redraws from selectedPosition, so that field must already
     * hold the current choice.
     */
    @Override
    public void onBindViewHolder(final EpisodeViewHolder holder, int position) {

        holder.titleView.setText("" + (position + 1));
        if (selectedPosition == position) {
            ViewVisibility.hide(holder.titleView);
            ViewVisibility.show(holder.statusView);
            holder.statusView.setBackground(null);
            ImageLoader.getInstance()
                    .loadLocalImage(holder.statusView, R.drawable.live_playing, context);
        } else {
            ViewVisibility.show(holder.titleView);
            ViewVisibility.hide(holder.statusView);
            ImageLoader.getInstance()
                    .loadLocalImage(holder.statusView, -1, context);
        }
        // The position is captured at bind time and also stored as the item view's id, which
        // onClick reads back for the refresh and for the listener.
        this.bindClickListener(holder, holder.getLayoutPosition());
        holder.itemView.setId(position);
    }

    @Override public void onBindViewHolder(EpisodeViewHolder holder, int position,
            List<Object> payloads) {
        // 如果有局部刷新
        if (payloads != null && !payloads.isEmpty()) {
            // Only the first payload counts, and it must be a String. "0" selects this cell;
            // anything else shows its number again.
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
    public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.context)
                .inflate(R.layout.vod_episode_item, parent,false);
        return new EpisodeViewHolder(view);
    }

    /**
     * Replaces the copied list and the selection, then a full rebind redraws every cell.
     */
    public void refreshData(Context context,ArrayList<ElementEpisodeInfo> episodes, int selectPos) {
        this.context = context;
        this.episodes.clear();
        this.episodes.addAll(episodes);
        this.selectedPosition = selectPos;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {

        return episodes == null ? 0 : episodes.size();
    }

    class EpisodeViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private ImageView statusView;

        EpisodeViewHolder(View itemView) {
            super(itemView);
            ScreenUtils.adaptView(itemView);
            titleView = itemView.findViewById(R.id.episodes_title);
            statusView = itemView.findViewById(R.id.episodes_status);
        }
    }

    private void bindClickListener(final EpisodeViewHolder holder, final int position) {

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Skips clicks when no listener is set, on the current selection, or at a position
                // no longer inside the list.
                if (null != listener && position != selectedPosition && position < episodes.size()) {
                    notifyItemChanged(selectedPosition, "1");
                    notifyItemChanged(v.getId(), "0");
                    // v.getId() is the position set during the last full bind; for example, the
                    // third cell reports 2.
                    listener.onItemClick(v.getId(), episodes.get(position));
                }
            }
        });
    }

    public void setOnMyItemClickListener(OnEpisodeClickListener listener) {
        this.listener = listener;
    }

    public interface OnEpisodeClickListener {
        void onItemClick(int index, ElementEpisodeInfo episodeInfo);
    }
}
