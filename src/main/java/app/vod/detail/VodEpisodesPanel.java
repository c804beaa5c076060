/*
 * Shows the episode row on the content detail page, either as a variety list or as a numbered
 * strip depending on templateModel, and tracks the selected episode. Tapping another episode
 * updates selectedIndex and sends message code 2 with its content id through handler. The
 * all-episodes button sends code 4. Callers move the highlight with setSelectedIndex, or record an
 * index without redrawing with setIndexSilently. bindViews must run before setContentInfo, which
 * attaches adapters to the two lists it looks up.
 */
package app.vod.detail;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.ViewVisibility;
import com.tellato.xmedia.elements.ElementContentInfo;
import com.tellato.xmedia.elements.ElementEpisodeInfo;

import java.util.ArrayList;

import app.ui.adapter.EpisodeNumberAdapter;
import app.ui.adapter.VodVarietyAdapter;

public class VodEpisodesPanel extends BaseDetailView {
    private boolean isVariety = false;

    private TextView episodesAllButton;
    /**
     * Position in episodes of the highlighted episode.
     */
    private int selectedIndex = 0;

    private ArrayList<ElementEpisodeInfo> episodes;

    private RecyclerView varietyList;
    private VodVarietyAdapter varietyAdapter;

    private RecyclerView episodesList;
    private EpisodeNumberAdapter episodesAdapter;

    private VodVarietyAdapter.OnItemClickListener varietyItemListener = new VodVarietyAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int position, ElementEpisodeInfo info) {
            // Tapping the current episode is ignored. Otherwise the index is recorded before the
            // play message goes out, so the panel updates itself, unlike VodEpisodesDialog.
            if (position == selectedIndex) {
                return;
            }
            selectedIndex = position;
            sendPlayMessage(info.contentId);
        }
    };

    private EpisodeNumberAdapter.OnEpisodeClickListener episodesItemListener = new EpisodeNumberAdapter.OnEpisodeClickListener() {
        @Override
        public void onItemClick(int position, ElementEpisodeInfo info) {
            // Same handling for taps in the numbered strip.
            if (position == selectedIndex) {
                return;
            }
            selectedIndex = position;
            sendPlayMessage(info.contentId);
        }
    };

    public VodEpisodesPanel(Activity activity, View view, Handler handler) {
        super(activity, view, handler);
    }

    private void sendPlayMessage(String id) {
        Message message = new Message();
        // Code 2 with the content id in obj, the same code VodEpisodesDialog uses for a content
        // id.
        message.what = 2;
        message.obj = id;
        handler.sendMessage(message);
    }

    @Override
    public void setContentInfo(ElementContentInfo info) {
        super.setContentInfo(info);

        // Without episodes nothing changes here: the panel is not made visible and any earlier
        // adapters stay in place.
        if (info.episodes != null && !info.episodes.isEmpty()) {
            episodes = contentInfo.episodes;
            ViewVisibility.show(view);
            if (contentInfo.templateModel.equals("VARIETY")) {
                isVariety = true;
                ViewVisibility.show(varietyList);
                // A new adapter is made on each call, starting from the current selectedIndex.
                varietyAdapter = new VodVarietyAdapter(episodes,activity,selectedIndex);
                varietyList.setAdapter(varietyAdapter);
                varietyAdapter.setOnMyItemClickListener(varietyItemListener);
            } else {
                isVariety = false;
                ViewVisibility.show(episodesList);
                episodesAdapter = new EpisodeNumberAdapter(episodes, activity, selectedIndex);
                episodesList.setAdapter(episodesAdapter);
                episodesAdapter.setOnMyItemClickListener(episodesItemListener);
            }
        }
    }

    public void bindViews() {
        episodesAllButton = (TextView) view.findViewById(R.id.episodes_all);
        episodesAllButton.setOnClickListener(this);

        varietyList = (RecyclerView) view.findViewById(R.id.variety_rv_content);
        // Both lists scroll horizontally; only the one matching the content type is made visible.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        varietyList.setLayoutManager(linearLayoutManager);

        episodesList = (RecyclerView) view.findViewById(R.id.episodes_rv_content);
        LinearLayoutManager episodesLinearLayoutManager = new LinearLayoutManager(activity);
        episodesLinearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        episodesList.setLayoutManager(episodesLinearLayoutManager);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Requires episodes from setContentInfo. At the last episode nothing is sent. Otherwise the
     * next episode's id goes out while selectedIndex stays as it was: index 4 of 5 stops, and
     * index 2 sends the id at index 3.
     */
    public void playNext(){
        int currentIndex = getSelectedIndex();
        int count = episodes.size();
        if(currentIndex + 1 >= count){
            return;
        }
        String contentId = episodes.get(currentIndex+1).contentId;
        sendPlayMessage(contentId);
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        // Uses the adapter built for the current mode, so setContentInfo must have created it. The
        // list then scrolls to keep the selection in view.
        if (isVariety) {
            varietyAdapter.setEpisodes(activity,episodes,index);
            varietyList.scrollToPosition(selectedIndex);
        } else {
            episodesAdapter.refreshData(activity,episodes,index);
            episodesList.scrollToPosition(selectedIndex);
        }
    }

    public void setIndexSilently(int index) {
        // Updates the index without refreshing any adapter or scrolling.
        selectedIndex = index;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.episodes_all) {
            // Code 4 carries no data.
            handler.sendEmptyMessage(4);
        }
    }

    /**
     * Pairs an episode with its absolute index in the full list; VodEpisodesDialog builds its
     * pages from these.
     */
    public static class EpisodeItem {
        public int index;
        public ElementEpisodeInfo info;
    }
}
