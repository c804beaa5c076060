/*
 * Lists one channel's schedule, marks which program is playing or can be watched as catch-up, and
 * passes clicks to a ProgramClickListener. updateData replaces the list and sets the current
 * program index, which also becomes the selected index. It also records whether the channel
 * supports catch-up, and setPlaying toggles the playing highlight. onBindViewHolder styles each
 * row from displayMode, catchUpEnabled, the program's expiry and isCatchUp flag, and the selected
 * index, and attaches the click handler to rows that accept clicks. That handler reports the
 * current program separately; for any other program it selects it, redraws the list, and reports
 * it as locked or clicked.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.epg.ScheduleTimeUtils;
import app.util.ScreenUtils;
import com.ralvivo.pad.android.MainApplication;
import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.AppSettings;
import com.ralvivo.pad.android.utils.DateUtils;
import com.ralvivo.pad.android.utils.ImageLoader;
import com.ralvivo.pad.android.utils.ViewVisibility;
import com.tellato.xmedia.elements.ElementScheduleInfo;

import java.util.ArrayList;
import java.util.Date;

/**
 * 直播节目表列表展示的Adapter
 */
public class ChannelProgramAdapter extends RecyclerView.Adapter<ChannelProgramAdapter.ProgramViewHolder>{
    private ArrayList<ElementScheduleInfo> programs = new ArrayList<>();

    private Context context;

    /**
     * Program the caller marks as current; clicks on it go to onCurrentClicked, and it never gets
     * the catch-up icon during bind. Stays 0 until updateData runs.
     */
    private int currentIndex;

    /**
     * -1 until updateData runs; after that, the row that gets the highlight while playing is true.
     */
    private int selectedIndex = -1;


    // 显示模式：大于0时不响应点击并隐藏节目状态图标
    private int displayMode;

    // 频道是否支持时移
    private boolean catchUpEnabled = false;

    private ProgramClickListener listener;

    /**
     * Turned on by updateData for any selected index other than -1, turned off when the first
     * program has not started, and set directly by setPlaying.
     */
    private boolean playing;

    /**
     * The list is kept as passed, not copied; a null context falls back to the application
     * context. catchUpEnabled stays false until updateData.
     */
    public ChannelProgramAdapter(ArrayList<ElementScheduleInfo> programs,
                                 Context context,
                                 int displayMode
                                 ) {
        this.programs = programs;
        this.context = context;
        this.displayMode = displayMode;
        if (this.context == null) {
            this.context = MainApplication.appContext;
        }
    }

    /**
     * pos is captured when the row is bound, so the handler acts on the bind-time position.
     */
    private void setItemClick(final ProgramViewHolder holder, final int pos) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rows in a positive display mode ignore every click.
                if (displayMode > 0) {
                    return;
                }
                ElementScheduleInfo info = programs.get(pos);
                if (listener == null)
                    return;
                // Clicking the current program only reports it and never moves the selection.
                if (currentIndex == pos) {
                    listener.onCurrentClicked();
                    return;
                }
                // Other programs react only in a negative display mode or once their schedule has
                // expired; a future program in mode 0 does nothing.
                if (displayMode < 0 || ScheduleTimeUtils.isExpired(info)) {
                    if(pos == currentIndex){
                        listener.onCurrentClicked();
                    }else {
                        // A status icon whose visibility is GONE stops the click here, before the
                        // selection changes.
                        if (holder.statusView.getVisibility() == View.GONE) {
                            return;
                        }
                        if(pos < programs.size()) {
                            // The selection moves and all rows redraw before the listener is
                            // called, so the highlight follows the click even when the program is
                            // reported as locked.
                            selectedIndex = pos;
                            notifyDataSetChanged();
                            // A program with isCatchUp "0" on a catch-up channel goes to onLocked
                            // unless AppSettings reports time shift on; every other case goes to
                            // onItemClicked, with displayMode as the third argument.
                            if (programs.get(pos).isCatchUp.equals("0") && catchUpEnabled && !AppSettings.getInstance().isTimeShift()) {
                                listener.onLocked();
                            }else {
                                listener.onItemClicked(view, info, displayMode);
                            }
                        }
                    }
                }
            }
        });
    }


    @Override
    public void onBindViewHolder(@NonNull ProgramViewHolder holder, int position) {
        ElementScheduleInfo data = programs.get(position);
        holder.titleView.setText(data.scheduleName);
        holder.descView.setText(data.description);
        holder.timeView.setText(data.startTime);
        // Each bind first resets the background and the status image, because a recycled holder
        // still shows the previous row's state.
        holder.itemView.setBackgroundColor(ContextCompat.getColor(context,android.R.color.transparent));
        ImageLoader.getInstance().loadLocalImage(holder.statusView,-1,context);
        // The catch-up icon appears only on a catch-up channel, for an expired program that is not
        // the current one. It is removed again when the program itself has isCatchUp "0".
        if(catchUpEnabled && ScheduleTimeUtils.isExpired(data) && currentIndex != position) {
            holder.statusView.setBackgroundResource(R.mipmap.live_catch_up);
            ViewVisibility.show(holder.statusView);
            setItemClick(holder,holder.getAdapterPosition());
            if(data.isCatchUp.equals("0")){
                holder.statusView.setBackground(null);
                ViewVisibility.hide(holder.statusView);
            }
        }else {
            ViewVisibility.hide(holder.statusView);
        }
        /**
         * selectedIndex 点击选中的节目，playing 为 true 时显示播放状态
         */
        if(displayMode == 0){
            // In mode 0 the selected row gets the highlight colour and the playing image only
            // while playing is true; other rows lose the item background and the status image.
            if(selectedIndex == position && playing){
                holder.itemView.setBackgroundColor(ContextCompat.getColor(context,R.color.color_44c2d2));
                ViewVisibility.show(holder.statusView);
                holder.statusView.setBackground(null);
                ImageLoader.getInstance().loadLocalImage(holder.statusView,R.drawable.live_playing,context);
            }else {
                holder.itemView.setBackground(null);
                ImageLoader.getInstance().loadLocalImage(holder.statusView,-1,context);
            }
            // Mode 0 attaches the handler on every row, so every row reaches the click checks.
            setItemClick(holder,holder.getAdapterPosition());
        }else if(displayMode > 0){
            // Positive modes keep the status icon's space but make it invisible; any handler set
            // above returns at once in this mode.
            ViewVisibility.makeInvisible(holder.statusView);
        }else {
            // On a catch-up channel, negative modes show the catch-up icon or the playing
            // highlight on every row, expired or not, and attach the click handler.
            if(catchUpEnabled){
                holder.statusView.setBackgroundResource(R.mipmap.live_catch_up);
                if(selectedIndex == position && playing){
                    holder.itemView.setBackgroundColor(ContextCompat.getColor(context,R.color.color_44c2d2));
                    ViewVisibility.show(holder.statusView);
                    holder.statusView.setBackground(null);
                    ImageLoader.getInstance().loadLocalImage(holder.statusView,R.drawable.live_playing,context);
                }else {
                    holder.statusView.setBackgroundResource(R.mipmap.live_catch_up);
                    ViewVisibility.show(holder.statusView);
                }
                setItemClick(holder,holder.getAdapterPosition());
            }
            // In negative modes a program with isCatchUp "0" always ends with its icon hidden,
            // whatever the branch above showed.
            if(data.isCatchUp.equals("0")){
                holder.statusView.setBackground(null);
                ViewVisibility.hide(holder.statusView);
            }
        }
    }

    @Override
    public int getItemCount() {
        return programs==null?0:programs.size();
    }

    @Override
    public int getItemViewType(int position) {
        // View type 1 marks programs with hasAd and 0 marks the rest; onCreateViewHolder inflates
        // the same layout for both.
        boolean hasAd = programs.get(position).hasAd;
        return hasAd?1:0;
    }

    @NonNull
    @Override
    public ProgramViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.channel_program_item,viewGroup,false);
        return new ProgramViewHolder(view);
    }

    /**
     * The current index doubles as the new selection: current 5 highlights row 5 and sets playing,
     * while -1 leaves playing as it was.
     */
    public void updateData(Context context, ArrayList<ElementScheduleInfo> data, int current,boolean isCatchUp) {
        this.context = context;
        this.programs = data;
        this.currentIndex = current;
        this.catchUpEnabled = isCatchUp;
        this.selectedIndex = current;
        if(selectedIndex != -1)
            playing = true;
        /**
         * 第一个节目尚未开始时不显示播放状态
         */
        if(programs != null && !programs.isEmpty() && new Date().getTime() < DateUtils.parseTimeToday(programs.get(0).startTime)){
            // DateUtils.parseTimeToday turns the first program's start time into a timestamp for
            // today, and playing is switched off while that moment is still in the future.
            playing = false;
        }
        this.notifyDataSetChanged();
        if (this.context == null) {
            this.context = MainApplication.appContext;
        }
    }

    class ProgramViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;

        private TextView descView;

        private ImageView statusView;

        private TextView timeView;

        ProgramViewHolder(@NonNull View itemView) {
            super(itemView);
            ScreenUtils.adapt(itemView);
            titleView = itemView.findViewById(R.id.tv_program_title);
            descView = itemView.findViewById(R.id.tv_program_des);
            statusView = itemView.findViewById(R.id.iv_program_status);
            timeView = itemView.findViewById(R.id.tv_program_time);
        }
    }
    public interface ProgramClickListener {
        void onCurrentClicked();
        void onItemClicked(View view, ElementScheduleInfo program, int displayDateIndex);
        void onLocked();
    }

    /**
     * Redraws every row, since each bind reads playing to decide the highlight.
     */
    public void setPlaying(boolean playing){
        this.playing = playing;
        notifyDataSetChanged();
    }

    public void setOnMyItemClickListener(ProgramClickListener listener) {
        this.listener = listener;
    }
}
