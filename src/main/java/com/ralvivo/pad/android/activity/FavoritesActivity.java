/*
 * Shows the user's saved vod favorites in a five-column grid and lets the user select and delete
 * them. Loading runs through a Handler: message 101 restarts from page 0 and message 102 fetches
 * the next page. Both start a LoadFavoritesTask that fetches 150 items on the thread pool and
 * merges them on the main thread according to the refreshing and appending flags. The adapter
 * reports the selected count back with message 105, and the edit-mode buttons switch the header
 * and pass the mode to the adapter.
 */
package com.ralvivo.pad.android.activity;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.adapter.FavoritesAdapter;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.ErrorDialogHandler;
import com.ralvivo.pad.android.utils.FrameAnimationUtils;
import com.ralvivo.pad.android.utils.ViewVisibility;
import com.tellato.xmedia.acpi.APIXMediaRecord;
import com.tellato.xmedia.elements.ElementContentInfo;
import com.tellato.xmedia.elements.ReturnDefaultElement;

import java.util.ArrayList;

public class FavoritesActivity extends BaseActivity {
    /**
     * This is the list given to the adapter. A refresh replaces this reference with the fetched
     * list, so the adapter must be handed the new one each time.
     */
    private ArrayList<ElementContentInfo> favorites = new ArrayList<>();

    private RecyclerView recyclerView;
    private FavoritesAdapter adapter;
    private View clearNormalView;
    private View clearSelectedView;
    private TextView selectAllView;
    private TextView cancelView;
    private TextView deleteView;
    private ImageView loadingView;
    private View deleteParentView;
    /**
     * Zero-based page index sent with each request; it is incremented before an append and rolled
     * back if the append gets no data.
     */
    private int page = 0;
    private int pageCount;
    /**
     * These flags tell onPostExecute whether to replace or extend the list; each is reset once its
     * result is merged.
     */
    private boolean appending = false;
    private boolean refreshing = false;
    private boolean editMode = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_favorites_layout;
    }

    @Override
    protected void initViews() {
        applyBackground();

        clearNormalView = findViewById(R.id.favorites_clear_normal);
        clearSelectedView = findViewById(R.id.favorites_clear_selected);
        selectAllView = (TextView) findViewById(R.id.favorites_all);
        deleteView = (TextView) findViewById(R.id.favorites_delete);
        cancelView = (TextView) findViewById(R.id.favorites_cancel);

        loadingView = (ImageView) findViewById(R.id.loading_view);
        deleteParentView = findViewById(R.id.favorites_delete_parent);

        // 添加列表
        recyclerView = (RecyclerView) findViewById(R.id.favorites_rv_content);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 5));
        // The handler field is already set here because field initializers run before onCreate, so
        // the adapter can post message 105 to it.
        adapter = new FavoritesAdapter(favorites, this, handler);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void initListeners() {
        clearNormalView.setOnClickListener(this);
        selectAllView.setOnClickListener(this);
        deleteView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        deleteParentView.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        // The first load is a refresh, so the grid starts from page 0.
        handler.sendEmptyMessage(101);
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 101: // 刷新
                    page = 0;
                    refreshing = true;
                    loadFavorites();
                    break;
                case 102: // 追加
                    page++;
                    appending = true;
                    loadFavorites();
                    break;
                case 105: // 选中数量更新
                    // obj carries the selected count as a boxed Integer. For example, 3 shows the
                    // delete button labelled 3, and 0 hides it.
                    int count = (int) msg.obj;
                    if (count == 0) {
                        deleteView.setVisibility(View.GONE);
                    } else {
                        deleteView.setVisibility(View.VISIBLE);
                        deleteView.setText(count + "");
                    }

                    return;
            }
        }
    };

    private void loadFavorites() {
        FrameAnimationUtils.startFrameAnimation(loadingView);
        // Only a still-running task is cancelled. A cancelled AsyncTask does not reach
        // onPostExecute, so its stale page cannot overwrite the newer one.
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
        }
        loadTask = new LoadFavoritesTask();
        // Runs on the shared thread pool rather than the default serial executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.favorites_clear_normal:
                // Entering edit mode twice is ignored, so the header is not toggled again.
                if (editMode) {
                    return;
                }
                editMode = true;

                ViewVisibility.show(clearSelectedView);
                ViewVisibility.hide(clearNormalView);

                adapter.setEditMode(editMode);
                break;
            case R.id.favorites_cancel:
                editMode = false;

                ViewVisibility.hide(clearSelectedView);
                ViewVisibility.show(clearNormalView);

                adapter.setEditMode(editMode);
                break;
            case R.id.favorites_all:
                adapter.selectAll();
                break;
            case R.id.favorites_delete:
            // The delete button and its surrounding container trigger the same deletion.
            case R.id.favorites_delete_parent:
                adapter.deleteSelected();
                break;
        }
    }

    private LoadFavoritesTask loadTask;

    private class LoadFavoritesTask extends AsyncTask<Void, Void, ReturnDefaultElement> {

        @Override
        protected ReturnDefaultElement doInBackground(Void... params) {
            APIXMediaRecord record = new APIXMediaRecord();
            // Reads page when the task runs, so it fetches whichever page the last 101 or 102
            // message set.
            ReturnDefaultElement result = record.getFavorites("vod", page, 150);
            return result;
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement result) {
            FrameAnimationUtils.stopFrameAnimation(loadingView);

            // 处理错误码
            if (result != null) {
                // When the error handler reports that it handled the code, nothing else is
                // updated.
                if (ErrorDialogHandler.handleErrorCode(activity, result.resultCode)) {
                    return;
                }
            }
            if (result == null || result.contents == null) {
                // A failed refresh empties the list and hides the clear button.
                if (refreshing) {
                    favorites.clear();
                    handler.sendEmptyMessage(104);
                    refreshing = false;
                    clearNormalView.setVisibility(View.GONE);
                    adapter.setFavorites(favorites);
                } else {
                    // A failed append undoes its increment. If page 2 returns nothing, page goes
                    // back to 1, so the next 102 asks for page 2 again.
                    appending = false;
                    page--;
                }
            } else {
                if (result.contents.isEmpty()) {
                    handler.sendEmptyMessage(104);
                }
                // 总共的页面数
                pageCount = result.pageCount;

                if (refreshing) {
                    favorites = result.contents;
                    refreshing = false;
                } else if (appending) {
                    favorites.addAll(result.contents);
                    appending = false;
                } else {
                    favorites = result.contents;
                }

                // The clear button shows only when there is at least one favorite to delete.
                clearNormalView.setVisibility(favorites.size() > 0 ? View.VISIBLE : View.GONE);
                adapter.setFavorites(favorites);
                super.onPostExecute(result);
            }
        }
    }
}
