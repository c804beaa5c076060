/*
 * Shows one menu's recommendation page: a looping banner pager, a list of recommendation rows and,
 * when a category id is given, a category panel. Two background tasks fetch the menu
 * recommendations and the category list, and their results are drawn on the main thread in
 * onPostExecute. One Handler carries two messages: 1 reloads both tasks after a pull-to-refresh,
 * and 2 advances the banner and schedules itself again every 5000 ms. The pull-to-refresh state is
 * kept in refreshing until showRecommends ends it, and touch, pause, resume and hide events cancel
 * or restart the pending message 2.
 */
package app.ui.menu;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.recycleview_refresh.RVHeaderView;
import com.ralvivo.pad.android.utils.ErrorDialogHandler;
import com.ralvivo.pad.android.utils.Logger;
import com.ralvivo.pad.android.utils.ViewVisibility;
import com.tellato.xmedia.acpi.APIXMediaVod;
import com.tellato.xmedia.elements.ElementMenuInfo;
import com.tellato.xmedia.elements.ReturnDefaultElement;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;

import app.vod.detail.VodCategoryPanel;
import app.vod.detail.VodRecommendInfo;

import java.util.ArrayList;

import app.ui.adapter.RecommendPagerAdapter;
import app.ui.adapter.RecommendAdapter;

public class RecommendFragment extends Fragment {
    private View rootView;
    private TextView emptyView;
    private TwinklingRefreshLayout refreshLayout;
    private RecyclerView flowList;
    private ViewPager bannerPager;
    private RecyclerView contentList;
    private ArrayList<ElementMenuInfo.MenuRecommendContentInfo> bannerItems;
    private ArrayList<VodRecommendInfo> recommendItems;
    private int menuId;
    private String categoryId;
    private boolean refreshing = false;

    private RecommendPagerAdapter bannerAdapter;
    private RecommendAdapter recommendAdapter;

    /**
     * Message 1 is sent by onRefresh. Message 2 is sent by startAutoScroll, onHiddenChanged, the
     * touch listener and by itself, so only one pending copy should exist; each sender that
     * restarts it removes the old copy first. The handler is also passed to RecommendAdapter.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    new RecommendLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    if(!categoryId.isEmpty())
                        new CategoryLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case 2:
                    // Moves one page forward; with 3 banners starting at page 300 the pager shows
                    // 301, 302 and so on, so the adapter must report more pages than the banner
                    // count or setCurrentItem stops at the last page.
                    bannerPager.setCurrentItem(bannerPager.getCurrentItem() + 1);
                    handler.sendEmptyMessageDelayed(2, 5000);
                    break;
            }
        }
    };
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Acts only when a scroll has settled exactly on a page (offset 0), jumping without
            // animation: reaching page 0 jumps to size*100, and reaching page size-1 jumps to page
            // 1.
            if(positionOffset == 0){
                if(position == 0){
                    bannerPager.setCurrentItem(bannerItems.size()*100, false);
                }else if(position == bannerItems.size() - 1){
                    bannerPager.setCurrentItem(1, false);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int value) { }

        @Override
        public void onPageSelected(int value) { }
    };
    /**
     * Returns false so the ViewPager still receives every event and swipes work as usual.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()){
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // When the finger lifts or the gesture is cancelled, the auto-advance restarts
                    // with a full 5000 ms delay, so the banner does not move right after a manual
                    // swipe.
                    handler.removeMessages(2);
                    handler.sendEmptyMessageDelayed(2, 5000);
                    break;
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // While the finger is down or moving, any pending advance is dropped so it
                    // cannot fight the user's drag.
                    handler.removeMessages(2);
                    break;
            }
            return false;
        }
    };
    private RefreshListenerAdapter refreshListener = new RefreshListenerAdapter() {
        @Override
        public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
            // Load-more is disabled in initViews, so this only closes the footer after 2000 ms
            // without loading anything.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    RecommendFragment.this.refreshLayout.finishLoadmore();
                }
            }, 2000);
        }
        @Override
        public void onRefresh(TwinklingRefreshLayout refreshLayout) {
            // Must be set before message 1 so showRecommends clears the old rows instead of
            // appending the new rows after them.
            refreshing = true;
            handler.sendEmptyMessage(1);
        }
    };

    /**
     * The bundle keys written here are the ones onCreateView reads back; categoryId should be
     * non-null, since loadContent and message 1 call isEmpty on it.
     */
    public static RecommendFragment newInstance(int menuId, String categoryId) {
        RecommendFragment fragment = new RecommendFragment();
        Bundle args = new Bundle();
        args.putInt("menu_id", menuId);
        args.putString("category_id", categoryId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept in rootView and reused if the view is created again, so
        // initViews later finds the same widgets.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_vod_all_layout, null);
        }
        if (this.getArguments() != null) {
            this.menuId = getArguments().getInt("menu_id");
            this.categoryId = getArguments().getString("category_id");
        }
        Logger.logDebug("HomeFragment", "MenuId==>" + this.menuId);
        return this.rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views must be looked up before the tasks finish, because both onPostExecute methods use
        // them; listeners are bound after the first load has started.
        this.initViews();
        this.loadContent();
        this.bindListeners();

    }

    /*
     * Recommend Task...
     *
     * */
    private class RecommendLoadTask extends AsyncTask<Void, Void, ReturnDefaultElement> {
        @Override
        protected ReturnDefaultElement doInBackground(Void... params) {
            APIXMediaVod api = new APIXMediaVod();
            ReturnDefaultElement element = api.queryMenuRecommends(menuId);
            return element;
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement element) {
            // A true result from ErrorDialogHandler.handleErrorCode is treated as a failure; on
            // any failure the refresh header is closed and refreshing reset, so a pull-to-refresh
            // never stays open.
            if(element == null || ErrorDialogHandler.handleErrorCode(getActivity(), element.resultCode) || element.menus == null){
                refreshLayout.finishRefreshing();
                refreshing = false;
            }else{
                // The banner is drawn from entry 0 of the menu's recommendations and the rows from
                // entries 1 onward, so both methods search the same menus list for this.menuId.
                showBanner(element);
                showRecommends(element);
                super.onPostExecute(element);
            }
        }
    }

    /*
    * recommend item info(category name, item...)
    *
    * */
    private void showRecommends(ReturnDefaultElement element){
        // Finds the first menu whose menuId equals this fragment's; if none matches, or its list
        // is empty, the refresh is closed and the existing rows stay.
        ArrayList<ElementMenuInfo.MenuRecommendInfo> infos = null;
        for(ElementMenuInfo menuInfo: element.menus){
            if(menuInfo.menuId == this.menuId){
                infos = menuInfo.recommend;
                break;
            }
        }
        if(infos == null || infos.isEmpty()) {
            refreshing = false;
            refreshLayout.finishRefreshing();
            return;
        }

        // On the first load the list is the fresh one made in loadContent; on a refresh it is
        // emptied here, otherwise the new rows would be added after the old ones.
        if(refreshing) {
            if (recommendItems == null)
                recommendItems = new ArrayList<>();
            recommendItems.clear();
        }
        // Starts at 1 because entry 0 is the banner. For example, with entries [banner, A,
        // B(empty), C], only A and C become rows; entries with no content are skipped.
        for (int i = 1 ; i < infos.size() ; i ++) {
            ElementMenuInfo.MenuRecommendInfo info = infos.get(i);
            ArrayList<ElementMenuInfo.MenuRecommendContentInfo> itemDatas = infos.get(i).rContent;
            if(itemDatas == null || itemDatas.isEmpty())
                continue;
            VodRecommendInfo recommend = new VodRecommendInfo();
            recommend.title = info.title;
            recommend.style = info.style;
            recommend.type = info.type;
            recommend.url = info.url;
            recommend.categoryId = info.categoryId;
            recommend.contents = itemDatas;
            recommend.displayTitle = info.isDisplayTitle;
            recommendItems.add(recommend);
        }
        refreshing = false;
        refreshLayout.finishRefreshing();
        // The adapter is created once with the recommendItems list; later loads pass the refilled
        // list through setData.
        if(this.recommendAdapter == null) {
            this.recommendAdapter = new RecommendAdapter(this.recommendItems, this.getActivity(), this.handler);
            this.contentList.setAdapter(this.recommendAdapter);
        }else{
            this.recommendAdapter.setData(this.getActivity(), this.recommendItems);
        }
        // Moving focus to the empty view after the rows are shown keeps focus away from
        // contentList, which initViews makes non-focusable.
        this.emptyView.setFocusableInTouchMode(true);
        this.emptyView.requestFocus();
    }

    /*
    * slide banner
    *
    * */
    private void showBanner(ReturnDefaultElement element){
        ArrayList<ElementMenuInfo.MenuRecommendInfo> infos = null;
        for(ElementMenuInfo menuInfo: element.menus){
            if(menuInfo.menuId == this.menuId){
                infos = menuInfo.recommend;
                break;
            }
        }
        // The banner is hidden when the menu is missing, has no entries, or its entry 0 is null,
        // and also later when entry 0 has no content.
        if(infos == null || infos.isEmpty()) {
            ViewVisibility.hide(bannerPager);
            return;
        }
        ElementMenuInfo.MenuRecommendInfo info = infos.get(0);
        if(info == null){
            ViewVisibility.hide(bannerPager);
            return;
        }
        if(this.bannerItems == null)
            this.bannerItems = new ArrayList<>();
        this.bannerItems.clear();
        this.bannerItems.addAll(info.rContent);
        if(this.bannerItems.isEmpty())
            ViewVisibility.hide(bannerPager);
        else
            ViewVisibility.show(bannerPager);
        // The pager starts far from page 0; with 4 banners it starts at page 400.
        int startPage = this.bannerItems.size()*100;
        if(this.bannerAdapter == null){
            this.bannerAdapter = new RecommendPagerAdapter(this.bannerItems, this.getContext());
            this.bannerPager.setAdapter(this.bannerAdapter);
        }else{
            bannerAdapter.setItems(this.bannerItems);
        }
        // Keeps up to 5 pages on each side of the current one alive, so nearby banners are not
        // rebuilt while they scroll.
        this.bannerPager.setOffscreenPageLimit(5);
        this.bannerPager.addOnPageChangeListener(this.pageChangeListener);
        this.bannerPager.setCurrentItem(startPage);
    }

    private void loadContent() {
        // A fresh list is made here so showRecommends can add rows on the first load even though
        // refreshing is false.
        this.recommendItems = new ArrayList<>();
        new RecommendLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The category panel is only fetched when a category id was given; an empty id leaves
        // flowList untouched.
        if(!categoryId.isEmpty())
            new CategoryLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void bindListeners(){
        this.refreshLayout.setOnRefreshListener(this.refreshListener);
        this.bannerPager.setOnTouchListener(this.touchListener);
    }

    private void initViews() {
        NestedScrollView scrollView = (NestedScrollView) rootView.findViewById(R.id.pad_vod_scrollview);
        this.emptyView = (TextView) rootView.findViewById(R.id.pad_vod_empty);
        this.refreshLayout = (TwinklingRefreshLayout) rootView.findViewById(R.id.pad_vod_refresh);
        this.flowList = (RecyclerView) rootView.findViewById(R.id.pad_vod_flowLayout);
        this.bannerPager = (ViewPager) rootView.findViewById(R.id.pad_vod_viewpager_container);
        this.contentList = (RecyclerView) rootView.findViewById(R.id.pad_vod_content_rv);
        this.contentList.setHasFixedSize(true);
        // Turned off so that scrolling is handled by the surrounding scroll container rather than
        // by this list.
        this.contentList.setNestedScrollingEnabled(false);
        this.contentList.setLayoutManager(new LinearLayoutManager(this.getActivity()));
        // Only pull-down refresh is used: load-more is off and no footer view is set.
        this.refreshLayout.setEnableLoadmore(false);
        this.refreshLayout.setHeaderView(new RVHeaderView(this.getContext()));
        this.refreshLayout.setBottomView(null);
        this.contentList.setFocusable(false);
    }

    private void startAutoScroll(){
        this.handler.sendEmptyMessageDelayed(2, 5000);
    }

    private void stopAutoScroll(){
        handler.removeMessages(2);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if(hidden)
            handler.removeMessages(2);
        else{
            // Removing first keeps a single pending advance even if the fragment is shown twice in
            // a row.
            handler.removeMessages(2);
            handler.sendEmptyMessageDelayed(2, 5000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Auto-advance runs only while the fragment is resumed; onResume schedules it again with
        // the full delay.
        this.stopAutoScroll();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.startAutoScroll();
    }

    private class CategoryLoadTask extends AsyncTask<Void, Void ,ReturnDefaultElement> {
        @Override
        protected ReturnDefaultElement doInBackground(Void... params) {
            APIXMediaVod api = new APIXMediaVod();
            // Asks for the "vod" category list of this.categoryId; the result is drawn into
            // flowList by a VodCategoryPanel.
            ReturnDefaultElement element = api.queryCategoryListByID("vod", categoryId);
            return element;
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement element) {
            // On failure nothing is drawn and no refresh state is touched, because the
            // recommendation task is the one that closes the refresh header.
            if(element == null ||ErrorDialogHandler.handleErrorCode(getActivity(), element.resultCode) || element.categorys == null)
                return;
            VodCategoryPanel panel = new VodCategoryPanel(getActivity(), flowList, element.categorys);
            panel.showCategories();
            super.onPostExecute(element);
        }
    }
}
