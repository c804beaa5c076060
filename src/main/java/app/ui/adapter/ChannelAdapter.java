/*
 * Shows TV channels as RecyclerView rows, each with logo, name, lock mark and the name of the
 * programme airing now, and keeps one row highlighted as the current channel. The caller sets the
 * current channel and the list. Each full bind finds the current channel's index by id, then zooms
 * that row in and shows its background. A click or selectPosition moves the highlight by sending
 * partial updates with payload "1" to the old row and "0" to the new one, then reports the channel
 * to the listener. Each row view carries its adapter position as its view id, and onClick reads it
 * back as the list index.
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
import com.ralvivo.pad.android.utils.AnimationUtil;
import com.ralvivo.pad.android.utils.DateUtils;
import com.ralvivo.pad.android.utils.ImageLoader;
import com.ralvivo.pad.android.utils.ViewVisibility;
import com.tellato.xmedia.elements.ElementChannelInfo;
import com.tellato.xmedia.elements.ElementScheduleInfo;
import app.util.ScreenUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder> implements View.OnClickListener {
    /**
     * The adapter's own copy of the channels; the constructor and setChannels copy into it, so
     * later changes to the caller's list do not show here.
     */
    private ArrayList<ElementChannelInfo> channels;
    private Context context;
    private ChannelClickListener clickListener;
    /**
     * Index of the highlighted row, set by findSelectedPosition, onClick and selectPosition;
     * setChannels resets it to -1 before searching.
     */
    private int selectedPosition;
    /**
     * Row that was highlighted before the latest change; a full bind zooms that row out so it does
     * not stay enlarged.
     */
    private int lastSelectedPosition = -1;
    private ElementChannelInfo currentChannel;
    /**
     * Item view last zoomed in; views are recycled, so a full bind that meets this view at another
     * position zooms it back out.
     */
    private View selectedView;

    public ChannelAdapter(Context context, ArrayList<ElementChannelInfo> channels) {
        this.context = context;
        this.channels = new ArrayList<ElementChannelInfo>();
        this.channels.addAll(channels);
    }

    public interface ChannelClickListener {
        public void onChannelClick(ElementChannelInfo channel, int position);
    }


    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.channel_bottom_item, null);
        ChannelViewHolder viewHolder = new ChannelViewHolder(view);
        return viewHolder;
    }

    /**
     * Linear scan comparing channelId with the current channel's; the first match is stored and
     * returned, and with no match selectedPosition keeps its earlier value.
     */
    private int findSelectedPosition() {
        for (int i = 0; i < channels.size(); i++) {
            if (channels.get(i).channelId.equals(currentChannel.channelId)) {
                selectedPosition = i;
                break;
            }
        }
        return selectedPosition;
    }

    @Override
    public void onBindViewHolder(final ChannelViewHolder holder, final int position) {

        final ElementChannelInfo channel = channels.get(position);
        ImageLoader.getInstance().loadImageWithResource(holder.channelPoster, channel.logo, R.drawable.default_hor_poster, context);
        holder.channelName.setText(channel.channelName);
        boolean isLock = channels.get(position).isLock;
        holder.isLock.setVisibility(isLock ? View.VISIBLE : View.GONE);
        // The highlight is worked out only once a current channel is set; before that, rows keep
        // whatever background and zoom their recycled view had.
        if (null != currentChannel) {
            // Recomputed on every full bind, so a new current channel or a new list moves the
            // highlight.
            findSelectedPosition();
            if (selectedPosition == position) {
                ViewVisibility.show(holder.channelBackground);
                holder.itemView.invalidate();
                selectedView = holder.itemView;
                AnimationUtil.zoomIn(selectedView, 1.15f);
            } else if ((null != selectedView && holder.itemView == selectedView) || position == lastSelectedPosition) {
                AnimationUtil.zoomOut(holder.itemView, 1.15f);
                ViewVisibility.hide(holder.channelBackground);
            } else {
                ViewVisibility.hide(holder.channelBackground);
            }
        }
        ArrayList<ElementScheduleInfo> todayProgram = channels.get(position).todayProgram;
        // The text is cleared first, so a recycled row does not keep an older programme name when
        // nothing today is on air; the first schedule found on air wins.
        if (todayProgram != null && todayProgram.size() > 0) {
            holder.content.setText("");
            for (int i = 0; i < todayProgram.size(); i++) {
                if (isScheduleOnAir(todayProgram.get(i))) {
                    holder.content.setText(todayProgram.get(i).scheduleName);
                    break;
                }
            }
        } else {
            holder.content.setText("");
        }
        holder.itemView.setOnClickListener(this);
        // The position is stored as the view id; onClick reads it back as the index into channels.
        holder.itemView.setId(position);
    }

    @Override
    public void onBindViewHolder(@NonNull ChannelViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            // payload "0" marks the newly selected item, "1" the previously selected one
            String str = (String) payloads.get(0);
            if (str.equals("0")) {
                ViewVisibility.show(holder.channelBackground);
                holder.itemView.invalidate();
                AnimationUtil.zoomIn(holder.itemView, 1.15f);
            } else {
                ViewVisibility.hide(holder.channelBackground);
                AnimationUtil.zoomOut(holder.itemView, 1.15f);
            }
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    class ChannelViewHolder extends RecyclerView.ViewHolder {
        private ImageView channelPoster;
        private TextView channelName;
        private ImageView channelBackground;
        private ImageView isLock;
        private TextView content;

        ChannelViewHolder(View view) {
            super(view);
            ScreenUtils.scaleView(view);
            channelPoster = (ImageView) view.findViewById(R.id.channel_poster);
            channelBackground = (ImageView) view.findViewById(R.id.channel_bg);
            channelName = (TextView) view.findViewById(R.id.channel_name);
            content = (TextView) view.findViewById(R.id.content);
            isLock = (ImageView) view.findViewById(R.id.isLock);
        }

    }

    @Override
    public int getItemCount() {
        return channels.size();
    }


    /**
     * Replaces the list and clears the highlight; findSelectedPosition then sets both
     * selectedPosition and lastSelectedPosition to the current channel's index, or leaves -1 when
     * it is absent.
     */
    public void setChannels(Context context, ArrayList<ElementChannelInfo> channels) {
        this.selectedPosition = -1;
        this.selectedView = null;
        this.context = context;
        this.channels.clear();
        this.channels.addAll(channels);
        this.lastSelectedPosition = findSelectedPosition();
        notifyDataSetChanged();
    }

    /**
     * Only stores the channel; the highlight moves when rows are next fully bound.
     */
    public void setCurrentChannel(ElementChannelInfo currentChannel) {
        this.currentChannel = currentChannel;
    }

    public boolean isScheduleOnAir(ElementScheduleInfo elementScheduleInfo) {
        return isTimeInRange(elementScheduleInfo.startTime, elementScheduleInfo.endTime);
    }

    /**
     * All three times are parsed with the same "HH:mm" pattern, so each becomes that clock time on
     * the same day and only hours and minutes are compared. Start is inclusive and end exclusive:
     * for 20:00 to 21:00, a current time of 20:30 matches and 21:00 does not. Any unparsable time
     * gives false.
     */
    public static boolean isTimeInRange(String startTime, String endTime) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            String currentTime = DateUtils.formatNow("HH:mm");
            Date start = sdf.parse(startTime);
            Date end = sdf.parse(endTime);
            Date now = sdf.parse(currentTime);

            return now.getTime() >= start.getTime() && now.getTime() < end.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }

    }

    @Override
    public void onClick(View v) {
        int position = v.getId();
        final ElementChannelInfo channel = channels.get(position);
        if (clickListener != null) {
            // Clicking the highlighted row does nothing. Otherwise the old row gets payload "1"
            // and the new one "0", and the listener is told. With no listener set, the highlight
            // does not move.
            if (selectedPosition != position) {
                lastSelectedPosition = selectedPosition;
                notifyItemChanged(selectedPosition, "1");
                selectedPosition = position;
                notifyItemChanged(selectedPosition, "0");
                clickListener.onChannelClick(channel, v.getId());
            }
        }
    }

    public void setOnChannelClick(ChannelClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Works like a click on the row at this index, for callers that choose a channel by position;
     * the channel is read first, so an index outside the list throws.
     */
    public void selectPosition(int position) {
        final ElementChannelInfo channel = channels.get(position);
        if (clickListener != null) {
            if (selectedPosition != position) {
                lastSelectedPosition = selectedPosition;
                notifyItemChanged(selectedPosition, "1");
                selectedPosition = position;
                notifyItemChanged(selectedPosition, "0");
                clickListener.onChannelClick(channel, position);
            }
        }
    }
}
