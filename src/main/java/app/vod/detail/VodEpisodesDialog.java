/*
 * Dialog listing every episode of a content item, in one of two modes chosen by setContent from
 * templateModel. For "VARIETY" it fills a single vertical list through EpisodeAdapter. Otherwise
 * it splits the episodes into pages of 50, builds one tab per page titled with its range, and
 * shows the chosen page in a five-column grid through EpisodeDialogAdapter, caching each page in
 * pageCache. Choosing an episode other than the selected one sends message code 3 with its index,
 * then code 2 with its content id. setSelectedIndex and setMessageHandler should come before
 * setContent and before any click.
 */
package app.vod.detail;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.Logger;
import com.ralvivo.pad.android.utils.ViewVisibility;
import com.tellato.xmedia.elements.ElementContentInfo;
import com.tellato.xmedia.elements.ElementEpisodeInfo;

import dialog.BaseDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import app.ui.adapter.EpisodeAdapter;
import app.ui.adapter.EpisodeDialogAdapter;

public class VodEpisodesDialog extends BaseDialog {
    /**
     * Page shown in the paged mode, updated as a side effect of currentPageIndex.
     */
    private int currentPage = 0;
    /**
     * Position in episodes of the highlighted episode; changed only through setSelectedIndex,
     * never by the dialog's own clicks.
     */
    private int selectedIndex = 0;
    private int totalEpisodes;
    private int pageCount;
    /**
     * Fixed at 50 by buildTabs, which has to run before selectPage reads it.
     */
    private int pageSize;

    private boolean isVariety = false;

    private ArrayList<ElementEpisodeInfo> episodes;
    private ArrayList<String> tabTitles;
    /**
     * Keyed by page number, so revisiting a tab rebinds the stored items instead of rebuilding
     * them; only initPages replaces the map.
     */
    private HashMap<Integer, ArrayList<VodEpisodesPanel.EpisodeItem>> pageCache;

    private View vodDialogClose;
    private View episodesDialogClose;

    private View varietyDialogItem;
    private RecyclerView varietyRecycler;
    /**
     * Serves the variety list (varietyRecycler) and is created in setupVarietyList.
     */
    private EpisodeAdapter episodesAdapter;

    private View episodesDialogItem;
    private RecyclerView episodesRecycler;
    private TabLayout episodesTabLayout;
    /**
     * Serves the paged grid (episodesRecycler); it is created on the first bindPage and reused
     * afterwards.
     */
    private EpisodeDialogAdapter varietyAdapter;

    /**
     * Must be set through setMessageHandler before any episode is clicked, since both send methods
     * use it directly.
     */
    protected Handler messageHandler;

    /**
     * Reacts to tab changes in the paged mode. setupTabs detaches it while rebuilding the tabs so
     * the rebuild does not call back into it.
     */
    private TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }

        // Highlights the selected tab and shows its page
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Tabs without the custom view set by setupTabs are ignored.
            if(null == tab.getCustomView()){
                return;
            }
            View titleView = tab.getCustomView().findViewById(R.id.tab_text);
            ((TextView)titleView).setTextColor(ContextCompat.getColor(context, R.color.color_44c2d2));
            int position = tab.getPosition();
            Logger.logDebug("TAN", "onTabSelected==>"+position);
            // The tab position equals the page number because setupTabs adds one tab per page in
            // order.
            selectPage(position);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            if(null == tab.getCustomView()){
                return;
            }
            View titleView = tab.getCustomView().findViewById(R.id.tab_text);
            titleView.setSelected(false);
            ((TextView)tab.getCustomView().findViewById(R.id.tab_text)).setTextColor(ContextCompat.getColor(context, R.color.color_FFFFFF));
        }
    };

    private EpisodeAdapter.EpisodeClickListener varietyItemListener = new EpisodeAdapter.EpisodeClickListener() {
        @Override
        public void onEpisodeClicked(int position, ElementEpisodeInfo contentInfo) {
            // Clicking the episode that is already selected sends nothing. The new index is only
            // reported: selectedIndex stays unchanged until the owner calls setSelectedIndex.
            if (position == selectedIndex) {
                return;
            }
            sendEpisodeIndex(position);
            sendContentId(contentInfo.contentId);
        }
    };

    private EpisodeDialogAdapter.OnEpisodeDialogClickListener episodesItemListener = new EpisodeDialogAdapter.OnEpisodeDialogClickListener() {
        @Override
        public void onItemClick(int position, ElementEpisodeInfo info) {
            // Same rule as varietyItemListener, applied to clicks in the paged grid.
            if (position == selectedIndex) {
                return;
            }
           // The index goes out before the content id, so the handler receives code 3 and then
           // code 2.
           sendEpisodeIndex(position);
           sendContentId(info.contentId);
        }
    };

    public VodEpisodesDialog(Activity activity, boolean cancelable, int cancelListener) {
        super(activity, cancelable, cancelListener);
        bindViews();
    }

    private void adjustTabPadding(final TabLayout tabLayout, final int padding) {
        // Posted so it runs after the tab strip has been laid out, when text widths may be known.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The first child of the TabLayout is taken as the strip holding one view per
                    // tab.
                    LinearLayout mTabStrip = (LinearLayout) tabLayout.getChildAt(0);
                    for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                        View tabView = mTabStrip.getChildAt(i);
                        // Reflection reads a private field named textView from each tab view. If
                        // the field is absent, NoSuchFieldException ends the loop and the
                        // remaining tabs keep their default size.
                        Field mTextViewField = tabView.getClass().getDeclaredField("textView");
                        mTextViewField.setAccessible(true);

                        TextView mTextView = (TextView) mTextViewField.get(tabView);

                        tabView.setPadding(0, 0, 0, 0);

                        int width = mTextView.getWidth();
                        if (width == 0) {
                            // 还是为0，手动测量
                            mTextView.measure(0, 0);
                            width = mTextView.getMeasuredWidth();
                        }

                        // 设置tab左右间距
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                        // Each tab becomes exactly as wide as its text, with padding pixels of
                        // margin on each side. With 24, a 60-pixel label takes 108 pixels of the
                        // strip.
                        params.width = width;
                        params.leftMargin = padding;
                        params.rightMargin = padding;
                        tabView.setLayoutParams(params);

                        tabView.invalidate();
                    }

                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void initPages() {
        // Restarts the paged mode from scratch, dropping the tab titles and cached pages of any
        // earlier content.
        tabTitles = new ArrayList<>();
        pageCache = new HashMap<>();
        buildTabs();
    }

    private void setupVarietyList() {
        episodesAdapter = new EpisodeAdapter(episodes, context, selectedIndex);
        varietyRecycler.setAdapter(episodesAdapter);
        episodesAdapter.setOnMyItemClickListener(varietyItemListener);
    }

    private void sendContentId(String id) {
        Message message = new Message();
        // Code 2 carries the content id in obj.
        message.what = 2;
        message.obj = id;
        messageHandler.sendMessage(message);
    }

    private void sendEpisodeIndex(int index) {
        Message message = new Message();
        // Code 3 carries the episode index in arg1.
        message.what = 3;
        message.arg1 = index;
        messageHandler.sendMessage(message);
    }

    // Also stores the result as the current page
    private int currentPageIndex() {
        // Uses the literal 50, which matches pageSize; for example, selectedIndex 73 gives page 1.
        return currentPage = selectedIndex / 50;
    }

    private void selectPage(int targetPage) {
        if (pageCache.containsKey(targetPage)) {
            bindPage(pageCache.get(targetPage));
            return;
        }

        ArrayList<VodEpisodesPanel.EpisodeItem> pageEpisodes = new ArrayList<>();
        // With 120 episodes, page 2 runs from index 100 up to 150, clamped to 120, so it holds 20
        // items. A page past the end gives an empty list.
        int startIndex = targetPage * pageSize;
        int endIndex   = (targetPage + 1) * pageSize;
        if (endIndex >= totalEpisodes) {
            endIndex = totalEpisodes;
        }

        for (int i = startIndex; i < endIndex; i++) {
            VodEpisodesPanel.EpisodeItem item = new VodEpisodesPanel.EpisodeItem();
            ElementEpisodeInfo info = episodes.get(i);
            // index keeps the absolute position in episodes, not the position within the page.
            item.index = i;
            item.info = info;
            pageEpisodes.add(item);
        }

        pageCache.put(targetPage, pageEpisodes);
        bindPage(pageEpisodes);
    }

    private int computePageCount() {
        // This is ceiling division: 120 episodes give 2 full pages plus 1 for the remaining 20, so
        // 3 pages; 100 episodes give exactly 2.
        int totalPage = totalEpisodes / 50;
        if (totalEpisodes % 50 != 0) {
            totalPage++;
        }
        return totalPage;
    }

    private void setupTabs(int page) {
        // Episodes tabs
        episodesTabLayout.removeOnTabSelectedListener(tabListener);
        episodesTabLayout.removeAllTabs();
        episodesTabLayout.addOnTabSelectedListener(tabListener);

        for (int i = 0; i < tabTitles.size(); i++) {
            // Each tab is added unselected so no per-tab callback fires; only the tab for page
            // gets the highlight color here.
            episodesTabLayout.addTab(episodesTabLayout.newTab().setText(tabTitles.get(i)), false);
            TabLayout.Tab tab = episodesTabLayout.getTabAt(i);
            tab.setCustomView(R.layout.vod_menu_item);
            TextView title = (TextView) tab.getCustomView().findViewById(R.id.tab_text);
            if (i == page) {
                title.setTextColor(ContextCompat.getColor(context, R.color.color_44c2d2));
            }
            title.setText(tabTitles.get(i));
        }

        int padding = 24;
        // adjustTabPadding does its work later on the UI thread, after this method returns.
        adjustTabPadding(episodesTabLayout, padding);

        // Make sure the selected page is actually selected
        episodesTabLayout.getTabAt(page).select();
        // If select() has already called onTabSelected, this finds the page in pageCache and only
        // rebinds it.
        selectPage(page);
    }

    private void buildTabs() {
        // computePageCount uses its own literal 50, so it does not depend on pageSize being set
        // first.
        pageCount = computePageCount();
        pageSize  = 50;

        for (int i = 0; i < pageCount; i++) {
            int endOfPage = ((i + 1) * pageSize);
            if (endOfPage >= totalEpisodes) {
                endOfPage = totalEpisodes;
            }
            // Titles are 1-based: with 120 episodes they read 1-50, 51-100 and 101-120.
            tabTitles.add("" + ((i*pageSize) + 1) + "-" + endOfPage);
        }

        // The dialog opens on the page holding the selected episode.
        int targetPage = currentPageIndex();
        setupTabs(targetPage);
    }

    private void bindPage(ArrayList<VodEpisodesPanel.EpisodeItem> episodes) {
        // The grid adapter is created once with the first page and later only given new data, so
        // the click listener stays attached.
        if (varietyAdapter == null) {
            varietyAdapter = new EpisodeDialogAdapter(episodes, context, selectedIndex);
            episodesRecycler.setAdapter(varietyAdapter);
            varietyAdapter.setOnMyItemClickListener(episodesItemListener);
        } else {
            varietyAdapter.setData(context, episodes, selectedIndex);
        }
    }

    @Override
    public void refresh() {
        super.refresh();

        // Relies on setContent having run; isVariety decides which adapter receives the current
        // selectedIndex.
        if (isVariety) {
            ViewVisibility.show(varietyDialogItem);
            episodesAdapter.replaceItems(context, episodes, selectedIndex);
        } else {
            ViewVisibility.show(episodesDialogItem);
            // Compares the tab shown now, which the user may have changed by hand, with the page
            // of the new selection.
            if (episodesTabLayout.getSelectedTabPosition() == currentPageIndex()) {
                // The call to currentPageIndex in the condition has already stored the new page in
                // currentPage.
                selectPage(currentPage);
            } else {
                // Selecting a different tab fires onTabSelected, which binds that page through
                // selectPage.
                episodesTabLayout.getTabAt(currentPageIndex()).select();
            }
        }
    }

    public void setContent(ElementContentInfo info) {
        // Content with no episodes leaves the dialog unchanged, including the previous mode and
        // lists.
        if (info.episodes != null && !info.episodes.isEmpty()) {
            episodes = info.episodes;
            totalEpisodes = episodes.size();
            // Fewer than 50 episodes fit on one page, so the tab bar is hidden while the grid
            // still goes through the paging code.
            if(totalEpisodes < 50){
                ViewVisibility.hide(episodesTabLayout);
            } else {
                ViewVisibility.show(episodesTabLayout);
            }
            // templateModel must be non-null here.
            if (info.templateModel.equals("VARIETY")) {
                isVariety = true;
                ViewVisibility.show(varietyRecycler);
                setupVarietyList();
            } else {
                isVariety = false;
                ViewVisibility.show(episodesRecycler);
                initPages();
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.vod_dialog_close:
                ViewVisibility.hide(varietyDialogItem);
            case R.id.vod_episodes_dialog_close:
                ViewVisibility.hide(episodesDialogItem);
            case R.id.episode_bg:
                ViewVisibility.hide(episodesDialogItem);
            case R.id.variety_bg:
                ViewVisibility.hide(varietyDialogItem);
        }
        // Every click that reaches this method dismisses the dialog, whichever view it came from.
        dismiss();
    }

    public void bindViews() {
        //View Dialog
        vodDialogClose = view.findViewById(R.id.vod_dialog_close);
        episodesDialogClose = view.findViewById(R.id.vod_episodes_dialog_close);

        varietyDialogItem = view.findViewById(R.id.vod_variety_dialog_item);
        varietyRecycler = (RecyclerView) view.findViewById(R.id.variety_dialog_rv_content);
        varietyRecycler.setLayoutManager(new LinearLayoutManager(context));
        episodesDialogItem = view.findViewById(R.id.vod_episodes_dialog_item);
        episodesTabLayout = (TabLayout) view.findViewById(R.id.vod_episodes_tablayout);
        episodesRecycler = (RecyclerView) view.findViewById(R.id.episode_dialog_rv_content);
        episodesRecycler.setLayoutManager(new GridLayoutManager(context, 5));

        // Taps on these background views go to onClick, which dismisses the dialog.
        View  episodeBg = view.findViewById(R.id.episode_bg);
        episodeBg.setOnClickListener(this);
        View varietyBg = view.findViewById(R.id.variety_bg);
        varietyBg.setOnClickListener(this);

        vodDialogClose.setOnClickListener(this);
        episodesDialogClose.setOnClickListener(this);
    }

    public void setSelectedIndex(int index) {
        // Only stores the index; it takes effect on the next setContent or refresh.
        selectedIndex = index;
    }

    public void setMessageHandler(Handler handler) {
        this.messageHandler = handler;
    }
}
