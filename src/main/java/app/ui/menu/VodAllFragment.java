/*
 * Shows one video-on-demand menu page: an endlessly looping banner pager, a vertical list of
 * recommendation sections and an optional category panel. MenuRecommendTask fetches
 * recommendations for menuId on the thread pool; the first recommend entry fills the banners and
 * the rest become sections. CategoryListTask fetches categories only when categoryId is non-empty.
 * autoScrollHandler carries both the banner timer, which advances a page every 10 s and pauses on
 * touch, pause or hide, and the refresh trigger used by pull-to-refresh. Arguments are read in
 * onCreateView, then onActivityCreated sets up views, starts loading and attaches listeners in
 * that order.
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
import com.tellato.xmedia.elements.ElementMenuInfo.MenuRecommendContentInfo;
import com.tellato.xmedia.elements.ElementMenuInfo.MenuRecommendInfo;
import com.tellato.xmedia.elements.ReturnDefaultElement;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;

import app.vod.detail.VodCategoryPanel;
import app.vod.detail.VodRecommendInfo;

import app.ui.adapter.RecommendAdapter;
import app.ui.adapter.RecommendPagerAdapter;

import java.util.ArrayList;

public class VodAllFragment extends Fragment{
    /**
     * Message codes for autoScrollHandler; the two delays are in milliseconds.
     */
    private static final int MSG_MOVE_PAGE = 2;
    private static final int MSG_START_PRE_SYNC = 1;
    private static final int PAGE_MOVE_DELAY_LONG = 10000;
    private static final int PAGE_MOVE_DELAY_SHORT = 5000;

    private View rootView;

    private TextView emptyView;
    private ViewPager bannerPager;

    private TwinklingRefreshLayout refreshLayout;
    private RecyclerView categoryRecycler;
    private RecyclerView recommendRecycler;

    private RecommendAdapter recommendAdapter;
    private RecommendPagerAdapter bannerAdapter;

    private ArrayList<VodRecommendInfo> recommendSections;
    private ArrayList<MenuRecommendContentInfo> bannerContents;

    private int menuId;
    private String categoryId;

    private boolean isRefreshing;

    @SuppressLint("HandlerLeak")
    private Handler autoScrollHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            int waitingMsg = msg.what;
            switch (waitingMsg){
                // Each page move posts the next one after 10 s, so a single message keeps the loop
                // going until removeMessages clears it.
                case MSG_MOVE_PAGE:
                    int page = bannerPager.getCurrentItem();
                    page++;
                    bannerPager.setCurrentItem(page);
                    autoScrollHandler.sendEmptyMessageDelayed(MSG_MOVE_PAGE, PAGE_MOVE_DELAY_LONG);
                    break;
                // Unlike loadData, this always queries recommendations again, even when sections
                // already exist.
                case MSG_START_PRE_SYNC:
                    new MenuRecommendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    if(!categoryId.isEmpty()){
                        new CategoryListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    break;
            }
        }
    };

    /**
     * A zero offset means the pager has settled on position. With 4 banners, settling on page 0
     * jumps without animation to 400, the same start bindBanners uses, and settling on page 3
     * jumps to 0.
     */
    private ViewPager.OnPageChangeListener bannerPageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if(positionOffset == 0){
                if(position == 0){
                    bannerPager.setCurrentItem(bannerContents.size()*100, false);
                }
                else if(position == bannerContents.size()-1){
                    bannerPager.setCurrentItem(0, false);
                }
            }
        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Stops the timer while a finger is down, and restarts it 5 s after release or cancel.
     */
    private View.OnTouchListener bannerTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            switch (action){
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    autoScrollHandler.removeMessages(MSG_MOVE_PAGE);
                    // Returning false leaves the event to the pager, so swiping still works.
                    return false;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    autoScrollHandler.removeMessages(MSG_MOVE_PAGE);
                    autoScrollHandler.sendEmptyMessageDelayed(MSG_MOVE_PAGE, PAGE_MOVE_DELAY_SHORT);
                    return false;
            }
            return false;
        }
    };

    private RefreshListenerAdapter refreshListener = new RefreshListenerAdapter() {
        @Override
        public void onLoadMore(TwinklingRefreshLayout layout) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.finishLoadmore();
                }
            }, 2000);
        }

        @Override
        public void onRefresh(TwinklingRefreshLayout refreshLayout) {
            // The refresh indicator is closed later in MenuRecommendTask.onPostExecute.
            isRefreshing = true;
            autoScrollHandler.sendEmptyMessage(MSG_START_PRE_SYNC);
        }
    };

    /**
     * Uses the first menu whose menuId matches; if none matches or its list is empty, the previous
     * sections stay as they were.
     */
    private void bindRecommendSections(ReturnDefaultElement result){
        ArrayList<MenuRecommendInfo> recommendInfo = null;
        for(ElementMenuInfo info : result.menus){
            if(info.menuId == menuId){
                recommendInfo = info.recommend;
                break;
            }
        }

        if(recommendInfo == null || recommendInfo.isEmpty()) {
            return;
        }

        if(recommendSections == null){
            recommendSections = new ArrayList<>();
        }
        recommendSections.clear();
        //Ignore first content item, because it is used for banner display
        for(int i=1;i<recommendInfo.size();i++){
            MenuRecommendInfo testInfo = recommendInfo.get(i);
            ArrayList<MenuRecommendContentInfo> tempList = recommendInfo.get(i).rContent;
            if(tempList == null || tempList.isEmpty()){
                continue;
            }

            VodRecommendInfo section = new VodRecommendInfo();
            section.title = testInfo.title;
            section.style = testInfo.style;
            section.type = testInfo.type;
            section.url = testInfo.url;
            section.categoryId = testInfo.categoryId;
            section.displayTitle = testInfo.isDisplayTitle;
            section.contents = tempList;
            recommendSections.add(section);
        }
        // The adapter is made once and holds this same list; later results go through setData.
        if(recommendAdapter == null){
            recommendAdapter = new RecommendAdapter(recommendSections, getActivity(), autoScrollHandler);
            recommendRecycler.setAdapter(recommendAdapter);
        }
        else{
            recommendAdapter.setData(getActivity(), recommendSections);
        }
        // requestFocus only succeeds in touch mode on a view that is focusable in touch mode, so
        // that is set first.
        emptyView.setFocusableInTouchMode(true);
        emptyView.requestFocus();
    }

    /**
     * Hides the pager when no menu matches, the list is empty, or the first entry or its content
     * is null.
     */
    private void bindBanners(ReturnDefaultElement result){
        ArrayList<MenuRecommendInfo> recommendInfo = null;
        for(ElementMenuInfo info : result.menus){
            if(info.menuId == menuId){
                recommendInfo = info.recommend;
                break;
            }
        }

        if(recommendInfo == null || recommendInfo.isEmpty()) {
            ViewVisibility.hide(bannerPager);
            return;
        }

        MenuRecommendInfo bannerRecommend = recommendInfo.get(0);
        if(bannerRecommend == null || bannerRecommend.rContent == null){
            ViewVisibility.hide(bannerPager);
            return;
        }
        if(bannerContents == null){
            bannerContents = new ArrayList<>();
        }
        bannerContents.clear();
        // Copied into the list the pager adapter holds, so setItems and the wrap logic see the
        // same items.
        bannerContents.addAll(bannerRecommend.rContent);

        if(bannerContents.isEmpty())
            ViewVisibility.hide(bannerPager);
        else
            ViewVisibility.show(bannerPager);

        // Starts far from page 0: 5 banners give 500.
        int initPos = bannerContents.size()*100;
        if(bannerAdapter == null){
            bannerAdapter = new RecommendPagerAdapter(bannerContents, getContext());
            bannerPager.setAdapter(bannerAdapter);
        }
        else{
            bannerAdapter.setItems(bannerContents);
        }
        // Keeps up to 5 pages built on each side of the current one.
        bannerPager.setOffscreenPageLimit(5);
        bannerPager.addOnPageChangeListener(bannerPageListener);
        bannerPager.setCurrentItem(initPos);
    }

    private void loadData(){
        // Recommendations are fetched only while no sections exist; categories are fetched each
        // time when categoryId is non-empty.
        if(recommendSections == null || recommendSections.size()==0){
            new MenuRecommendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        if(!categoryId.isEmpty()){
            new CategoryListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void setListeners(){
        refreshLayout.setOnRefreshListener(refreshListener);
        bannerPager.setOnTouchListener(bannerTouchListener);
    }

    private void initViews(){
        NestedScrollView scrollView = (NestedScrollView)rootView.findViewById(R.id.pad_vod_scrollview);
        emptyView = (TextView)rootView.findViewById(R.id.pad_vod_empty);
        refreshLayout = (TwinklingRefreshLayout)rootView.findViewById(R.id.pad_vod_refresh);
        bannerPager = (ViewPager)rootView.findViewById(R.id.pad_vod_viewpager_container);
        categoryRecycler = (RecyclerView)rootView.findViewById(R.id.pad_vod_flowLayout);
        recommendRecycler = (RecyclerView)rootView.findViewById(R.id.pad_vod_content_rv);

        recommendRecycler.setHasFixedSize(true);
        // Disabling nested scrolling lets the enclosing NestedScrollView do the scrolling.
        recommendRecycler.setNestedScrollingEnabled(false);

        LinearLayoutManager contentLayoutManager = new LinearLayoutManager(getActivity());
        recommendRecycler.setLayoutManager(contentLayoutManager);

        refreshLayout.setEnableLoadmore(false);
        // Pull-down uses RVHeaderView; there is no footer, as load-more is off.
        refreshLayout.setHeaderView(new RVHeaderView(getContext()));
        refreshLayout.setBottomView(null);
        recommendRecycler.setFocusable(false);
    }

    @SuppressWarnings("unused")
    public static VodAllFragment newInstance(int menuId, String categoryId) {
        VodAllFragment f = new VodAllFragment();
        Bundle b = new Bundle();
        b.putInt("menu_id",menuId);
        b.putString("category_id",categoryId);
        f.setArguments(b);
        return f;
    }

    private void startAutoScroll() {
        autoScrollHandler.sendEmptyMessageDelayed(MSG_MOVE_PAGE, PAGE_MOVE_DELAY_LONG);
    }

    private void stopAutoScroll() {
        autoScrollHandler.removeMessages(MSG_MOVE_PAGE);
    }

    /**
     * Messages are removed before posting so that no more than one page move is queued.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if(hidden){
            autoScrollHandler.removeMessages(MSG_MOVE_PAGE);
        }
        else {
            autoScrollHandler.removeMessages(MSG_MOVE_PAGE);
            autoScrollHandler.sendEmptyMessageDelayed(MSG_MOVE_PAGE, PAGE_MOVE_DELAY_SHORT);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopAutoScroll();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause, so the banner only moves while the fragment is resumed.
        startAutoScroll();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        loadData();
        setListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept across view re-creation, so the same view instances are
        // returned.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_vod_all_layout, null);
        }

        if(getArguments() != null){
            menuId = getArguments().getInt("menu_id");
            categoryId = getArguments().getString("category_id");
        }

        Logger.logDebug("VodAllFragment","MenuId==>"+menuId);
        return rootView;
    }

    /**
     * Fetches in the background; onPostExecute runs on the main thread and closes the refresh
     * indicator whatever the outcome.
     */
    private class MenuRecommendTask extends AsyncTask<Void, Void, ReturnDefaultElement>{

        @Override
        protected ReturnDefaultElement doInBackground(Void... params) {
            return new APIXMediaVod().queryMenuRecommends(menuId);
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement result) {
            // A true result from handleErrorCode ends the update, as does a null result or null
            // menus.
            if(result == null || ErrorDialogHandler.handleErrorCode(getActivity(), result.resultCode) || result.menus == null){
                refreshLayout.finishRefreshing();
                isRefreshing = false;
                return;
            }
            isRefreshing = false;
            refreshLayout.finishRefreshing();
            // Banners are bound before sections; each finds its menu in result.menus on its own.
            bindBanners(result);
            bindRecommendSections(result);
            super.onPostExecute(result);
        }
    }

    /**
     * Queries the "vod" categories for categoryId and shows them through a VodCategoryPanel built
     * over categoryRecycler.
     */
    private class CategoryListTask extends AsyncTask<Void, Void, ReturnDefaultElement>{

        @Override
        protected ReturnDefaultElement doInBackground(Void... params) {
            return new APIXMediaVod().queryCategoryListByID("vod", categoryId);
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement result) {
            // On a null result, a true result from handleErrorCode or a null category list, the
            // panel is left unchanged.
            if(result == null || ErrorDialogHandler.handleErrorCode(getActivity(), result.resultCode) || result.categorys == null){
                return;
            }
            VodCategoryPanel vodCategoryPanel = new VodCategoryPanel(getActivity(), categoryRecycler, result.categorys);
            vodCategoryPanel.showCategories();
            super.onPostExecute(result);
        }
    }
}
