/*
 * Shows a paged grid of VOD items for one category, with an optional filter panel that changes
 * which items are fetched. A pull-to-refresh layout drives loading: its refresh and load-more
 * callbacks post messages to a Handler, which starts a ContentLoadTask for the current contentId
 * and keyword at the current pageIndex. The task's result replaces the grid on refresh or is
 * appended on load-more, and it sets totalCount, which hasNextPage uses to decide whether
 * load-more fetches another page. A separate FilterLoadTask fetches the filter groups once; its
 * adapter reports changes that reset paging and start a new refresh.
 */
package com.ralvivo.pad.android.activity;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.recycleview_refresh.RVFooterView;
import com.ralvivo.pad.android.recycleview_refresh.RVHeaderView;
import com.ralvivo.pad.android.utils.ErrorDialogHandler;
import com.ralvivo.pad.android.utils.ViewVisibility;
import com.tellato.xmedia.acpi.APIXMediaVod;
import com.tellato.xmedia.elements.ElementContentInfo;
import com.tellato.xmedia.elements.ElementFilterGroup;
import com.tellato.xmedia.elements.ReturnDefaultElement;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;

import java.util.ArrayList;

import app.ui.adapter.CategoryFilterAdapter;
import app.ui.adapter.VodCategoryAdapter;

public class VodCategoryActivity extends BaseActivity {

    // The adapters take an AppCompatActivity; BaseActivity's field is a plain Activity.
    private final VodCategoryActivity activity = this;

    private TwinklingRefreshLayout refreshLayout;
    private TextView titleView;
    private RecyclerView moreContentList;
    private View filterLayout;
    private RecyclerView filterList;
    private View filterButton;
    private String contentId;
    private String categoryName;
    private VodCategoryAdapter contentAdapter;
    private ArrayList<ElementContentInfo> contents;
    private ArrayList<ElementFilterGroup> filterGroups;
    private CategoryFilterAdapter filterAdapter;
    private String keyword = "";
    private boolean horizontalStyle = false;
    private boolean refreshing, loadingMore = false;
    private boolean filterShown = false;
    private int pageIndex = 0;
    private int totalCount;
    private ContentLoadTask contentLoadTask;

    // Pages hold 30 items; pageIndex is zero-based.
    private boolean hasNextPage(int pageIndex) {
        // Page count is the ceiling of totalCount / 30, and the last index is one less. For
        // example, totalCount 90 gives 3 pages, so hasNextPage(1) is true and hasNextPage(2) is
        // false. With 95 the count rounds up to 4 pages, so index 2 still has a next page.
        return pageIndex < (totalCount / 30) + ((totalCount % 30) == 0 ? 0 : 1) - 1;
    }

    /**
     * 刷新Handler
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                case 101:
                    loadContents(contentId, keyword);
                    break;
            }
        }
    };

    private CategoryFilterAdapter.FilterChangeListener filterListener = new CategoryFilterAdapter.FilterChangeListener() {
        @Override
        public void onFilterChanged(String contentId, String filters) {
            pageIndex = 0;
            VodCategoryActivity.this.contentId = contentId;
            VodCategoryActivity.this.keyword = filters;
            contents.clear();
            refreshLayout.startRefresh();
        }
    };

    private void loadContents(String contentId, String filters) {
        // Only a task in the RUNNING state is cancelled, so a task that is still pending is left
        // to finish.
        cancelContentLoad();
        contentLoadTask = new ContentLoadTask();
        contentLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contentId, filters);
    }

    private void cancelContentLoad() {
        if (contentLoadTask != null && contentLoadTask.getStatus() == AsyncTask.Status.RUNNING) {
            contentLoadTask.cancel(true);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_vod_category_layout;
    }

    @Override
    protected void initData() {
        contents = new ArrayList<>();
        // startRefresh fires onRefresh, which posts message 100 and so performs the first content
        // load. The contents list must exist before that load's result arrives.
        refreshLayout.startRefresh();
        new FilterLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void initListeners() {
        filterButton.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                loadingMore = true;
                // The page is advanced here, before the delayed message, because ContentLoadTask
                // reads pageIndex when it runs. On the last page the footer is closed at once and
                // nothing is fetched.
                if (hasNextPage(pageIndex)) {
                    pageIndex++;
                    // The 1000 ms delay is applied only to load-more, not to refresh.
                    handler.sendEmptyMessageDelayed(101, 1000);
                } else {
                    VodCategoryActivity.this.refreshLayout.finishLoadmore();
                    loadingMore = false;
                }
            }

            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                pageIndex = 0;
                refreshing = true;
                // Removing a pending 100 first means refresh requests made in quick succession
                // collapse into one load.
                handler.removeMessages(100);
                handler.sendEmptyMessage(100);
            }
        });

        moreContentList.setOnFlingListener(new RecyclerView.OnFlingListener() {
            @Override
            public boolean onFling(int velocityX, int velocityY) {
                // A positive vertical velocity hides the filter panel. Returning false lets
                // RecyclerView carry out its normal fling.
                if (velocityY > 0) {
                    ViewVisibility.hide(filterLayout);
                }
                return false;
            }
        });
    }

    @Override
    protected void initViews() {
        applyBackground();
        contentId = getIntent().getStringExtra("contentId");
        categoryName = getIntent().getStringExtra("cagetoryname");
        horizontalStyle = !getIntent().getStringExtra("style").equals("vertical");
        horizontalStyle = false;
        titleView = findViewById(R.id.category_title);
        filterButton = findViewById(R.id.category_filter);
        titleView.setText(categoryName);

        filterLayout = findViewById(R.id.category_filter_layout);
        filterList = findViewById(R.id.category_filter_content);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        filterList.setLayoutManager(linearLayoutManager);

        refreshLayout = findViewById(R.id.more_refresh_layout);
        moreContentList = findViewById(R.id.more_content_container);

        refreshLayout.setHeaderView(new RVHeaderView(this));
        refreshLayout.setBottomView(new RVFooterView(this));
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.category_filter:
                // The toggle does nothing until FilterLoadTask has delivered at least one group.
                if (filterGroups != null && !filterGroups.isEmpty()) {
                    if (filterShown) {
                        ViewVisibility.hide(filterLayout);
                    } else {
                        ViewVisibility.show(filterLayout);
                    }
                    filterShown = !filterShown;
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending refresh and load-more messages so that none runs after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    private class FilterLoadTask extends AsyncTask<Integer, Void, ReturnDefaultElement> {

        @Override
        protected ReturnDefaultElement doInBackground(Integer... integers) {
            return new APIXMediaVod().getFilterGroup();
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement result) {
            // When handleErrorCode returns true, or there is no result, the filter panel is never
            // set up, and the filter button stays inert.
            if (result == null || ErrorDialogHandler.handleErrorCode(activity, result.resultCode)) {
                return;
            }
            if (result.groups != null && !result.groups.isEmpty()) {
                filterGroups = new ArrayList<>();
                filterGroups.addAll(result.groups);
                // The adapter starts from this category's contentId. The listener is attached
                // after the adapter is set on the list.
                filterAdapter = new CategoryFilterAdapter(activity, filterGroups, contentId);
                filterList.setAdapter(filterAdapter);
                filterAdapter.setListener(filterListener);
                super.onPostExecute(result);
            }
        }
    }

    private class ContentLoadTask extends AsyncTask<String, Void, ReturnDefaultElement> {

        @Override
        protected ReturnDefaultElement doInBackground(String... strings) {
            return new APIXMediaVod().getFilterContents(strings[0], strings[1], pageIndex, 30);
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement result) {
            // For a result that handleErrorCode handles, both indicators are closed and the list
            // is left as it was.
            if (result != null && ErrorDialogHandler.handleErrorCode(activity, result.resultCode)) {
                refreshLayout.finishRefreshing();
                refreshLayout.finishLoadmore();
                loadingMore = false;
                return;
            }
            // With no result or no contents, the shown grid is emptied if an adapter already
            // exists.
            if (result == null || result.contents == null) {
                refreshLayout.finishRefreshing();
                refreshLayout.finishLoadmore();
                contents.clear();
                if (contentAdapter != null) {
                    contentAdapter.replaceItems(activity, contents, horizontalStyle);
                }
                return;
            }

            // contents holds only the page just fetched. result.pageCount counts pages of 30;
            // totalCount, the item count that drives hasNextPage, is taken from it.
            contents.clear();
            // For example, pageCount 4 gives totalCount 120, and hasNextPage is then true for
            // indices 0 to 2.
            totalCount = result.pageCount * 30;
            contents.addAll(result.contents);

            // Load-more appends only the page just fetched, so the adapter keeps the earlier
            // pages. It relies on an adapter from an earlier load.
            if (loadingMore) {
                contentAdapter.appendItems(activity, contents, horizontalStyle);
                refreshLayout.finishLoadmore();
                loadingMore = false;
                return;
            }

            if (contentAdapter != null && contents != null) {
                // A refresh with an existing adapter replaces its items with the first page.
                refreshing = false;
                contentAdapter.replaceItems(activity, contents, horizontalStyle);
                refreshLayout.finishRefreshing();
            } else {
                // The first successful load creates the adapter and the grid, with 5 columns when
                // horizontalStyle is set and 6 otherwise.
                contentAdapter = new VodCategoryAdapter(activity, contents, horizontalStyle);
                refreshLayout.finishRefreshing();
                if (horizontalStyle) {
                    moreContentList.setLayoutManager(new GridLayoutManager(VodCategoryActivity.this, 5));
                } else {
                    moreContentList.setLayoutManager(new GridLayoutManager(VodCategoryActivity.this, 6));
                }

                moreContentList.setAdapter(contentAdapter);
            }
            super.onPostExecute(result);
        }
    }
}
