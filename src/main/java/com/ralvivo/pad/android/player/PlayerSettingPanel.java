/*
 * Builds the "more settings" panel for video playback: horizontal lists for quality, subtitle,
 * audio track and screen mode, each driven by a SettingAdapter and a selected-index field. The
 * caller first binds the views through the constructor, then supplies qualities with setPlayInfos
 * and captions and tracks with setContent or setContentWithEpisode. Each list position maps to an
 * entry in a parallel list (videoTracks, subtitleTracks, audioTracks, screenArray), so a click can
 * look up the matching object and pass it to the SettingListener. The selected fields are shared
 * by every adapter and decide which row is highlighted.
 */
package com.ralvivo.pad.android.player;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.AppSettings;
import com.ralvivo.pad.android.utils.ViewVisibility;
import com.tellato.xmedia.elements.ElementContentInfo;
import com.tellato.xmedia.elements.ElementEpisodeInfo;
import com.tellato.xmedia.elements.ElementPlayInfo;

import app.ui.base.BaseAdapter;
import app.ui.base.RecyclerViewHolder;

import java.util.ArrayList;
import java.util.List;

/****
 *
 * 视频播放更多设置
 *
 */

public class PlayerSettingPanel {

    private Activity activity;
    private View rootView;

    /**
     * Kept as a field, unlike the other adapters, which are only held by their RecyclerViews.
     */
    private SettingAdapter subtitleAdapter;

    private SettingListener listener;

    private View qualityLayout;
    private View subtitleLayout;
    private View audiosLayout;

    private RecyclerView qualityList;
    private RecyclerView subtitleList;
    private RecyclerView audiosList;
    private RecyclerView screenList;

    /**
     * 当前选中的清晰度
     */
    private int selectedQuality = 0;

    /**
     * 当前选中的声音轨道
     */
    private int selectedAudio = 0;

    /**
     * 当前选中的字幕轨道
     */
    private int selectedSubtitle = 0;

    /**
     * 当前选择的画面
     */
    private int selectedScreen = 2;

    /**
     * Parallel to the screen list: the value at a position is what onScreenClick receives for that
     * row.
     */
    private ArrayList<Integer> screenArray = new ArrayList<>();

    /**
     * Each of these three lists is indexed by list position, so it must stay in step with the
     * items given to its adapter.
     */
    private ArrayList<ElementPlayInfo> videoTracks;
    private ArrayList<ElementContentInfo.VideoInfo> audioTracks;
    private ArrayList<ElementContentInfo.VideoInfo> subtitleTracks;

    private int episodeIndex;
    private boolean isEpisode;
    private ElementContentInfo contentInfo;
    /**
     * Read only inside initSettingList, so it must be set before setContent or
     * setContentWithEpisode to hide the subtitle row.
     */
    private boolean hidedSubtitle;

    public PlayerSettingPanel(Activity activity, View rootview) {
        this.activity = activity;
        this.rootView = rootview;
        findView();
    }

    public void setOnSettingListener(SettingListener listener) {
        this.listener = listener;
    }

    public void setContent(ElementContentInfo contentInfo) {
        this.contentInfo = contentInfo;
        initSettingList();
    }

    /**
     * episodeIndex is treated as one-based and clamped in initSettingList; with isEpisode false,
     * the content-level captions and tracks are used.
     */
    public void setContentWithEpisode(ElementContentInfo contentInfo, boolean isEpisode, int episodeIndex) {
        this.contentInfo = contentInfo;
        this.isEpisode = isEpisode;
        this.episodeIndex = episodeIndex;
        initSettingList();
    }

    public void setHidedSubtitle(boolean hided) {
        hidedSubtitle = hided;
    }

    public int getSelectedQualityIndex() {
        return selectedQuality;
    }

    /**
     * Valid only after setPlayInfos has filled videoTracks and selectedQuality points inside it.
     */
    public ElementPlayInfo getSelectedQualityInfo() {
        return videoTracks.get(selectedQuality);
    }

    /**
     * Rebuilds the quality list from scratch and picks the preselected row through
     * buildQualityNames.
     */
    public void setPlayInfos(ArrayList<ElementPlayInfo> infos) {
        this.videoTracks = new ArrayList<>();
        ArrayList<SettingItem> array = new ArrayList<>();
        for (int i = 0; i < infos.size(); i++) {
            ElementPlayInfo playInfo = infos.get(i);
            // Entries whose playUrl is empty or exactly "lock" are left out of both lists, so row
            // i of the quality list is videoTracks.get(i).
            if ((!playInfo.playUrl.isEmpty()) && (!playInfo.playUrl.equals("lock"))) {
                SettingItem item = new SettingItem();
                item.text = playInfo.qualityName;
                item.locked = playInfo.playUrl.equalsIgnoreCase("lock");
                videoTracks.add(playInfo);
                array.add(item);
            }
        }

        // The row is only ever shown here, never hidden, so an empty list leaves its earlier
        // visibility unchanged.
        if (!videoTracks.isEmpty()) {
            ViewVisibility.show(qualityLayout);
        }
        // Called for its side effect of picking the selected quality
        buildQualityNames(videoTracks);
        SettingAdapter qualityAdapter = new SettingAdapter(activity, R.layout.player_setting_content_item, array);
        qualityAdapter.setCategory("quality");
        qualityList.setAdapter(qualityAdapter);
    }

    public void showPanel() {
        ViewVisibility.show(rootView);
    }

    public void hidePanel() {
        ViewVisibility.hide(rootView);
    }

    /**
     * Sets selectedQuality from the stored quality code and returns the quality names. When the
     * code is empty, the last track flagged isDefault wins. Otherwise the last track whose
     * qualityName (not qualityCode) matches the code, ignoring case, wins. Example: code "HD" with
     * tracks [SD, HD] gives selectedQuality 1. If nothing matches, the previous value is kept.
     */
    private ArrayList<String> buildQualityNames(ArrayList<ElementPlayInfo> infos) {
        ArrayList<String> result = new ArrayList<>();
        String code = AppSettings.getInstance().getQualityCode();
        for (int i = 0; i < infos.size(); i++) {
            ElementPlayInfo info = infos.get(i);
            String qualityName = info.qualityName;
            // The empty-playUrl branches below fall back first to the default track and then to
            // the last track whose qualityCode is "480P".
            if (code.isEmpty()) {
                if (info.isDefault) {
                    if (info.playUrl.isEmpty()) {
                        for (int j = 0; j < infos.size(); j++) {
                            ElementPlayInfo playInfo1 = infos.get(j);
                            if (playInfo1.qualityCode.equalsIgnoreCase("480P")) {
                                selectedQuality = j;
                            }
                        }
                    } else {
                        selectedQuality = i;
                    }
                }
            } else {
                if (info.qualityName.equalsIgnoreCase(code)) {
                    if (info.playUrl.isEmpty()) {
                        for (int j = 0; j < infos.size(); j++) {
                            ElementPlayInfo playInfo1 = infos.get(j);
                            if (playInfo1.isDefault) {
                                if (playInfo1.playUrl.isEmpty()) {
                                    for (int k = 0; k < infos.size(); k++) {
                                        ElementPlayInfo playInfo2 = infos.get(k);
                                        if (playInfo2.qualityCode.equalsIgnoreCase("480P")) {
                                            selectedQuality = k;
                                        }
                                    }
                                } else {
                                    selectedQuality = j;
                                }
                            }
                        }
                    } else {
                        selectedQuality = i;
                    }
                }
            }
            result.add(qualityName);
        }
        // The old index can fall outside a shorter new list, for example index 3 against 2 tracks.
        // It is then moved to the last "480P" track, or left unchanged if there is none.
        if (selectedQuality >= result.size()) {
            for (int i = 0; i < infos.size(); i++) {
                ElementPlayInfo playInfo2 = infos.get(i);
                if (playInfo2.qualityCode.equalsIgnoreCase("480P")) {
                    selectedQuality = i;
                }
            }
        }
        return result;
    }

    /**
     * Chooses captions and tracks for the current episode or the whole content, then rebuilds the
     * subtitle, audio and screen adapters.
     */
    private void initSettingList() {
        int episodeSize = 0;
        // Clamps the one-based episodeIndex into 0..size-1. With 3 episodes, index 0 gives 0 and
        // index 5 gives 2. With no episodes idx becomes -1, but it is then never used because the
        // episode branches need episodeSize > 0.
        int idx = episodeIndex - 1;
        if (idx < 0) {
            idx = 0;
        }
        if (contentInfo.episodes != null) {
            episodeSize = contentInfo.episodes.size();
        }
        if (idx >= episodeSize) {
            idx = episodeSize - 1;
        }

        ArrayList<ElementContentInfo.VideoInfo> captions;
        if (isEpisode && episodeSize > 0) {
            captions = contentInfo.episodes.get(idx).captions;
        } else {
            captions = contentInfo.captions;
        }

        ArrayList<ElementContentInfo.VideoInfo> tracks;
        if (isEpisode && episodeSize > 0) {
            tracks = contentInfo.episodes.get(idx).tracks;
        } else {
            tracks = contentInfo.tracks;
        }

        // Clearing captions skips the whole subtitle block, so neither subtitleLayout nor
        // subtitleAdapter is touched.
        if (hidedSubtitle) {
            captions = null;
        }

        if (captions != null) {
            if (captions.size() > 0) {
                subtitleTracks = new ArrayList<>();
                subtitleTracks.addAll(captions);

                // A synthetic first entry, labelled with the vod_default string and an empty
                // language, takes row 0. The initial selectedSubtitle of 0 therefore highlights
                // it, and onSubtitleClick receives it when chosen.
                ElementContentInfo.VideoInfo info = new ElementContentInfo.VideoInfo();
                info.languageCode = activity.getString(R.string.vod_default);
                info.language = "";
                subtitleTracks.add(0, info);

                ArrayList<SettingItem> array = new ArrayList();
                for (int i = 0; i < subtitleTracks.size(); i++) {
                    // Entries with an empty languageCode get no list item and are dropped from
                    // subtitleTracks, so clicks can index subtitleTracks by list position.
                    if (!TextUtils.isEmpty(subtitleTracks.get(i).languageCode)) {
                        SettingItem item = new SettingItem();
                        item.text = subtitleTracks.get(i).languageCode;
                        item.locked = false;
                        array.add(item);
                    } else {
                        subtitleTracks.remove(i);
                        i--;
                    }
                }
                ViewVisibility.show(subtitleLayout);
                subtitleAdapter = new SettingAdapter(activity, R.layout.player_setting_content_item, array);
                subtitleAdapter.setCategory("subtitle");
                subtitleList.setAdapter(subtitleAdapter);
            }
        }


        // Tracks without a description are skipped. The audio row is shown whenever tracks is
        // non-empty, even if all of them are skipped.
        if (tracks != null) {
            if (tracks.size() > 0) {
                audioTracks = new ArrayList<>();
                // audioTracks holds only the tracks that get a list item, in list order.
                ArrayList<SettingItem> array = new ArrayList();
                for (int i = 0; i < tracks.size(); i++) {
                    if (!TextUtils.isEmpty(tracks.get(i).description)) {
                        SettingItem item = new SettingItem();
                        item.text = tracks.get(i).description;
                        item.locked = false;
                        audioTracks.add(tracks.get(i));
                        array.add(item);
                    }
                }
                ViewVisibility.show(audiosLayout);
                SettingAdapter audioAdapter = new SettingAdapter(activity, R.layout.player_setting_content_item, array);
                audioAdapter.setCategory("vol");
                audiosList.setAdapter(audioAdapter);
            }
        }

        // Four fixed screen options. In order, the labels and the values passed to onScreenClick
        // are: original 4, full 3, 16:9 1, 4:3 2. The default selectedScreen of 2 highlights the
        // 16:9 row.
        ArrayList<SettingItem> array = new ArrayList();
        SettingItem item;
        item = new SettingItem();
        item.locked = false;
        item.text = activity.getString(R.string.screen_original);
        array.add(item);
        screenArray.add(4);
        item = new SettingItem();
        item.locked = false;
        item.text = activity.getString(R.string.screen_full);
        array.add(item);
        screenArray.add(3);
        item = new SettingItem();
        item.locked = false;
        item.text = activity.getString(R.string.screen_16_9);
        array.add(item);
        screenArray.add(1);
        item = new SettingItem();
        item.locked = false;
        item.text = activity.getString(R.string.screen_4_3);
        array.add(item);
        screenArray.add(2);

        SettingAdapter screenAdapter = new SettingAdapter(activity, R.layout.player_setting_content_item, array);
        screenAdapter.setCategory("screen");
        screenList.setAdapter(screenAdapter);
    }

    /**
     * Binds every view once from rootView. A tap on the background view closes the panel, and all
     * four lists scroll horizontally.
     */
    private void findView() {
        qualityLayout = rootView.findViewById(R.id.quality_layout);
        qualityList = rootView.findViewById(R.id.quality);

        subtitleLayout = rootView.findViewById(R.id.subtitle_layout);
        subtitleList = rootView.findViewById(R.id.subtitle);

        audiosLayout = rootView.findViewById(R.id.audios_layout);
        audiosList = rootView.findViewById(R.id.audios);

        screenList = rootView.findViewById(R.id.screen);

        View mBgView = rootView.findViewById(R.id.setting_bg);
        mBgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePanel();
            }
        });

        qualityList.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        subtitleList.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        audiosList.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        screenList.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));

    }

    /**
     * Each method is called only after a row other than the current selection is tapped, and never
     * while no listener is set.
     */
    public interface SettingListener {
        void onQualityClick(ElementPlayInfo info);

        void onSubtitleClick(ElementContentInfo.VideoInfo info);

        void onAudioClick(ElementContentInfo.VideoInfo info);

        void onScreenClick(int which);
    }

    /**
     * Fields are private but still readable by the enclosing panel and its adapter as members of
     * the same top-level class.
     */
    public static class SettingItem {
        private boolean locked;
        private String text;
    }

    /**
     * Non-static inner class, so it reads and writes the panel's selected indices, track lists and
     * listener directly. The category string chooses which of them a row uses.
     */
    public class SettingAdapter extends BaseAdapter<SettingItem> {

        private String category;

        public void setCategory(String category) {
            this.category = category;
        }

        public SettingAdapter(Activity context, int viewId, List<SettingItem> datas) {
            super(context, viewId, datas);
        }

        /**
         * Colours the row with the accent colour when its position equals the category's selected
         * index, and white otherwise. Any category other than "quality", "subtitle" or "vol" is
         * treated as screen.
         */
        @Override
        protected void bindItem(RecyclerViewHolder holder, SettingItem item, int position) {
            holder.setText(R.id.content, item.text);
            holder.setVisible(R.id.content_lock, item.locked);
            boolean check;
            if (category.equals("quality")) {
                check = position == selectedQuality;
            } else if (category.equals("subtitle")) {
                check = position == selectedSubtitle;
            } else if (category.equals("vol")) {
                check = position == selectedAudio;
            } else {
                check = position == selectedScreen;
            }
            holder.setTextColor(R.id.content, check ? ContextCompat.getColor(activity, R.color.color_44c2d2) : ContextCompat.getColor(activity, R.color.color_FFFFFF));
            holder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (category.equals("quality")) {
                        if (null != listener) {
                            // Taps on the current row, and on locked quality rows, change nothing.
                            // With no listener set, the selection does not move either.
                            if (position == selectedQuality || item.locked) {
                                return;
                            }
                            // Payload "1" repaints the old row white and "0" paints the new row in
                            // the accent colour, through bindItemPayload, without a full rebind.
                            notifyItemChanged(selectedQuality, "1");
                            selectedQuality = position;
                            notifyItemChanged(selectedQuality, "0");
                            ElementPlayInfo info = videoTracks.get(position);
                            listener.onQualityClick(info);
                        }
                    } else if (category.equals("subtitle")) {
                        if (null != listener) {
                            if (position == selectedSubtitle) {
                                return;
                            }
                            notifyItemChanged(selectedSubtitle, "1");
                            selectedSubtitle = position;
                            notifyItemChanged(selectedSubtitle, "0");
                            listener.onSubtitleClick(subtitleTracks.get(position));
                        }
                    } else if (category.equals("vol")) {
                        if (null != listener) {
                            if (position == selectedAudio) {
                                return;
                            }
                            notifyItemChanged(selectedAudio, "1");
                            selectedAudio = position;
                            notifyItemChanged(selectedAudio, "0");
                            listener.onAudioClick(audioTracks.get(position));
                        }
                    } else {
                        if (null != listener) {
                            if (position == selectedScreen) {
                                return;
                            }
                            notifyItemChanged(selectedScreen, "1");
                            selectedScreen = position;
                            notifyItemChanged(selectedScreen, "0");
                            // Sends the mapped value from screenArray, not the row position. For
                            // example, row 0 sends 4.
                            listener.onScreenClick(screenArray.get(position));
                        }
                    }
                }
            });
        }

        /**
         * Reads only the first payload, which is the "0" or "1" flag posted by the click handlers,
         * and recolours the text without touching the label or the lock icon.
         */
        @Override
        protected void bindItemPayload(RecyclerViewHolder holder, SettingItem item, int position, List<Object> payloads) {
            String flag = (String) payloads.get(0);
            holder.setTextColor(R.id.content, flag.equals("0") ? ContextCompat.getColor(activity, R.color.color_44c2d2) : ContextCompat.getColor(activity, R.color.color_FFFFFF));
        }

    }


}
