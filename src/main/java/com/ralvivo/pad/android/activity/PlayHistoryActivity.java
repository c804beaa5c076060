/*
 * Lists the user's play history in a five-column grid. Reloads and next-page loads both go through
 * the Handler, which sets the page index and a mode flag and then starts a background load. The
 * adapter gets the same Handler and sends selection counts back through it. When a load finishes,
 * the mode flag decides whether the result replaces or extends the shared contents list. onClick
 * toggles an edit mode in which items can be selected and deleted.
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

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.ErrorDialogHandler;
import com.ralvivo.pad.android.utils.FrameAnimationUtils;
import com.ralvivo.pad.android.utils.ViewVisibility;
import com.tellato.xmedia.acpi.APIXMediaRecord;
import com.tellato.xmedia.elements.ElementContentInfo;
import com.tellato.xmedia.elements.ReturnDefaultElement;

import java.util.ArrayList;

import app.ui.adapter.PlayHistoryAdapter;

public class PlayHistoryActivity extends BaseActivity {

    private LoadHistoryTask loadTask;
    private RecyclerView historyList;
    private PlayHistoryAdapter adapter;
    private TextView cancelButton;
    private TextView selectAllButton;
    private TextView deleteButton;
    private ImageView loadingView;
    private View clearSelectedView;
    private View clearNormalView;
    private View deleteParentView;

    private ArrayList<ElementContentInfo> contents = new ArrayList<ElementContentInfo>();

    /**
     * Zero-based index of the page last requested; it is rolled back when a next-page load comes
     * back with nothing.
     */
    private int page = 0;
    private int pageCount;
    /**
     * These two flags tell onPostExecute how to merge a result, and each is cleared once that
     * result is used.
     */
    private boolean appendMode = false;
    private boolean refreshMode = false;
    private boolean selectMode = false;

    // 101: reload from scratch, 102: append next page, 105: update the selected count
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages come from initData and from the adapter, which holds this Handler. Case 102
            // moves to the next page, for example from page 2 to 3. Case 101 restarts at page 0.
            // Case 105 carries the selected count as an Integer in obj.
            int what = msg.what;
            switch (what) {
                case 102:
                    page++;
                    appendMode = true;
                    reloadHistory();
                    break;
                case 101:
                    page = 0;
                    refreshMode = true;
                    reloadHistory();
                    break;
                case 105: {
                    int number = (Integer) msg.obj;
                    // No selection hides the delete button; otherwise the button shows the count,
                    // so three selected items show "3".
                    if (number == 0) {
                        deleteButton.setVisibility(View.GONE);
                    } else {
                        deleteButton.setVisibility(View.VISIBLE);
                        deleteButton.setText(number + "");
                    }
                    break;
                }
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_play_history_layout;
    }

    @Override
    protected void initViews() {
        applyBackground();
        clearNormalView = findViewById(R.id.play_history_clear_normal);
        clearSelectedView = findViewById(R.id.play_history_clear_selected);
        selectAllButton = (TextView) findViewById(R.id.play_history_all);
        deleteButton = (TextView) findViewById(R.id.play_history_delete);
        deleteParentView = findViewById(R.id.play_history_delete_parent);
        cancelButton = (TextView) findViewById(R.id.play_history_cancel);
        loadingView = (ImageView) findViewById(R.id.loading_view);

        historyList = (RecyclerView) findViewById(R.id.play_history_rv_content);
        historyList.setHasFixedSize(true);

        GridLayoutManager layoutManager = new GridLayoutManager(this, 5);
        historyList.setLayoutManager(layoutManager);
        // The adapter gets the same list instance as the activity, along with the Handler it
        // reports through.
        adapter = new PlayHistoryAdapter(contents, this, handler);
        historyList.setAdapter(adapter);
    }

    @Override
    protected void initData() {
        // Going through the Handler sets refreshMode, so the first result replaces the list.
        handler.sendEmptyMessage(101);
    }

    @Override
    protected void initListeners() {
        clearNormalView.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        deleteParentView.setOnClickListener(this);
    }

    private void reloadHistory() {
        FrameAnimationUtils.startFrameAnimation(loadingView);
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so only the newest
        // request updates the list.
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
        }
        loadTask = new LoadHistoryTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class LoadHistoryTask extends AsyncTask<Void, Void, ReturnDefaultElement> {

        @Override
        protected ReturnDefaultElement doInBackground(Void... voids) {
            APIXMediaRecord apixMediaRecord = new APIXMediaRecord();
            // The page index is read when the task runs, after the Handler has already changed it.
            ReturnDefaultElement result = apixMediaRecord.getPlayHistorys("vod", page, 150);
            return result;
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement result) {
            FrameAnimationUtils.stopFrameAnimation(loadingView);
            if (result != null) {
                // When the error handler takes over the result code, the list and the flags are
                // left as they were.
                if (ErrorDialogHandler.handleErrorCode(activity, result.resultCode)) {
                    return;
                }
            }
            if (result == null || result.contents == null) {
                // A failed reload empties the list. A failed next-page load instead undoes the
                // page++ done in case 102, so a later request asks for the same page again.
                if (refreshMode) {
                    contents.clear();
                    handler.sendEmptyMessage(104);
                    refreshMode = false;
                    adapter.replaceItems(contents);
                } else {
                    appendMode = false;
                    page--;
                }
                return;
            }

            if (result.contents.isEmpty()) {
                handler.sendEmptyMessage(104);
            }

            pageCount = result.pageCount;
            if (refreshMode) {
                // A reload takes over the result's list object, so later appends add to that list.
                contents = result.contents;
                refreshMode = false;
            } else if (appendMode) {
                contents.addAll(result.contents);
                appendMode = false;
            } else {
                contents = result.contents;
            }
            // With nothing listed, the entry into select mode is hidden.
            clearNormalView.setVisibility(contents.size() <= 0 ? View.GONE : View.VISIBLE);
            adapter.replaceItems(contents);
            super.onPostExecute(result);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Entering select mode once swaps the clear controls and puts the adapter into edit
            // mode; further taps while in that mode do nothing.
            case R.id.play_history_clear_normal:
                if (!selectMode) {
                    selectMode = true;
                    ViewVisibility.show(clearSelectedView);
                    ViewVisibility.hide(clearNormalView);
                    adapter.setEditMode(true);
                }
                break;
            case R.id.play_history_all:
                adapter.selectAll();
                break;
            case R.id.play_history_delete:
            // The delete button and the view around it do the same thing.
            case R.id.play_history_delete_parent:
                adapter.deleteSelected();
                break;
            case R.id.play_history_cancel:
                selectMode = false;
                ViewVisibility.hide(clearSelectedView);
                ViewVisibility.show(clearNormalView);
                adapter.setEditMode(false);
                break;
        }
    }


}
