/*
 * Shows a series' episodes, each with a poster and title, puts a playing marker on the selected
 * episode, and reports clicks on other episodes to an EpisodeClickListener. The list is copied
 * into the adapter's own list, both on construction and in replaceItems. A click sends two partial
 * updates: payload "1" goes to the old selection and "0" to the clicked row. The payload bind then
 * hides the marker on the old row and shows it on the new one. selectedIndex moves in that payload
 * bind, not in the click handler.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.ImageLoader;
import com.ralvivo.pad.android.utils.ViewVisibility;
import com.tellato.xmedia.elements.ElementEpisodeInfo;

import java.util.ArrayList;
import java.util.List;

import app.util.ScreenUtils;

/**
 * 点播电视剧详情集数选择列表展示的Adapter
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.EpisodeViewHolder>{
    private ArrayList<ElementEpisodeInfo> items = new ArrayList<>();

    /**
     * Row that shows the playing marker; moved by the "0" payload bind and reset by replaceItems.
     */
    private int selectedIndex = 0;

    private Context context;

    private EpisodeClickListener listener;

    public EpisodeAdapter(ArrayList<ElementEpisodeInfo> list, Context context,int selectedIndex) {
        this.context = context;
        // Items are copied into this list, so later changes to the caller's list do not reach the
        // adapter.
        this.items.addAll(list);
        this.selectedIndex = selectedIndex;
    }

    /**
     * pos is the layout position at bind time, while the id read back from the view is the bind
     * position; both name the same row when it was bound.
     */
    private void bindItemClick(final EpisodeViewHolder holder, final int pos) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks on the already selected episode, or clicks made before a listener is set,
                // do nothing.
                if(listener!=null && pos != selectedIndex && pos < items.size()) {
                    // The old row gets "1" to hide its marker and the clicked row gets "0" to show
                    // it; with selection 2 and a click on row 5, row 2 is cleared and row 5 is
                    // marked. The updates run on the next layout pass, so selectedIndex still
                    // holds the old row during the listener call.
                    notifyItemChanged(selectedIndex,"1");
                    notifyItemChanged(view.getId(),"0");
                    listener.onEpisodeClicked(view.getId(),items.get(pos));
                }
            }
        });
    }


    @Override
    public void onBindViewHolder(@NonNull EpisodeViewHolder holder, int position) {
        ElementEpisodeInfo data = items.get(position);
        holder.titleView.setText(data.name);
        if(selectedIndex == position){
            ViewVisibility.show(holder.statusView);
            holder.statusView.setBackground(null);
            ImageLoader.getInstance().loadLocalImage(holder.statusView,R.drawable.live_playing,context);
        }else {
            ViewVisibility.hide(holder.statusView);
            ImageLoader.getInstance().loadLocalImage(holder.statusView,-1,context);
        }
        ImageLoader.getInstance().loadImageWithResource(holder.posterView, data.poster, R.drawable.default_hor_poster, context);
        // Each bind attaches a fresh handler, since the holder may now show a different row.
        bindItemClick(holder,holder.getLayoutPosition());
        // The view id carries the position so the click handler can read it back.
        holder.itemView.setId(position);
    }

    @Override
    public void onBindViewHolder(@NonNull EpisodeViewHolder holder, int position, @NonNull List<Object> payloads) {
        // Full binds go to the two-argument method; partial updates touch only the status icon and
        // leave title and poster as they are.
        if(payloads == null || payloads.isEmpty()){
            onBindViewHolder(holder,position);
        }else {
            // Only the first payload is read, and it must be a String; "0" makes this row the
            // selected one, and any other value clears its marker.
            String param = (String) payloads.get(0);
            if (param.equals("0")) {
                selectedIndex = position;
                ViewVisibility.show(holder.statusView);
                ImageLoader.getInstance().loadLocalImage(holder.statusView, R.drawable.live_playing, context);
            } else {
                ViewVisibility.hide(holder.statusView);
                ImageLoader.getInstance().loadLocalImage(holder.statusView, -1, context);
            }
        }
    }

    @NonNull
    @Override
    public EpisodeViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.vod_variety_dialog_item, viewGroup, false);
        return new EpisodeViewHolder(view);
    }

    /**
     * Refills the same list object and redraws all rows with the new selection.
     */
    public void replaceItems(Context context, ArrayList<ElementEpisodeInfo> list, int selectedIndex) {
        this.context = context;
        this.items.clear();
        this.items.addAll(list);
        this.selectedIndex = selectedIndex;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items==null?0:items.size();
    }

    class EpisodeViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;

        private ImageView posterView;

        private ImageView statusView;

        EpisodeViewHolder(@NonNull View itemView) {
            super(itemView);
            ScreenUtils.adapt(itemView);
            titleView = itemView.findViewById(R.id.variety_dialog_title);
            posterView = itemView.findViewById(R.id.variety_dialog_poster);
            statusView =  itemView.findViewById(R.id.variety_dialog_status);
        }
    }

    public void setOnMyItemClickListener(EpisodeClickListener listener) {
        this.listener = listener;
    }

    public interface EpisodeClickListener {
        void onEpisodeClicked(int position,ElementEpisodeInfo info);
    }

}
