/*
 * Runs one keyword search at a time and shows its contents as a six-column poster grid. search()
 * cancels the previous task and starts a SearchTask on the thread pool, and onPostExecute applies
 * a reply only while its query still equals the current keyword. The history list is shared with
 * the history panel through setSearchState, and open() moves the keyword to its front and saves it
 * before opening the details screen.
 */
package search;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.orhanobut.hawk.Hawk;
import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.activity.VodDetailsActivity;
import com.ralvivo.pad.android.utils.ActivityLauncher;
import com.ralvivo.pad.android.utils.ErrorCodeToast;
import com.ralvivo.pad.android.utils.ErrorDialogHandler;
import com.ralvivo.pad.android.utils.FrameAnimationUtils;
import com.ralvivo.pad.android.utils.ViewVisibility;
import com.tellato.xmedia.acpi.APIXMediaVod;
import com.tellato.xmedia.elements.ElementContentInfo;
import com.tellato.xmedia.elements.ReturnGlobalSearchElement;

import java.util.ArrayList;

import app.ui.base.BaseAdapter;
import app.ui.base.RecyclerViewHolder;

/**
 * The search screen's result panel: the contents matching the keyword as a poster grid. Only the
 * newest search shows; opening a result stores its keyword in the search history.
 */
public class SearchResultController {
    /**
     * Passed to globalSearch as the count with start 0; no further page is ever requested.
     */
    static final int PAGE_SIZE = 60;

    private final Activity activity;
    private final View panel;
    private final View noData;
    private final ArrayList<ElementContentInfo> results = new ArrayList<>();
    private final BaseAdapter<ElementContentInfo> adapter;
    private ImageView loadingView;
    /**
     * Replaced by setSearchState with the history panel's list, so both panels see the same
     * entries.
     */
    private ArrayList<String> history = new ArrayList<>();
    private SearchTask task;
    private String keyword = "";

    public SearchResultController(View panel, Activity activity, Handler handler) {
        this.activity = activity;
        this.panel = panel;
        noData = panel.findViewById(R.id.search_no_data);
        RecyclerView list = panel.findViewById(R.id.search_rv_result);
        list.setLayoutManager(new GridLayoutManager(activity, 6));
        adapter = new BaseAdapter<ElementContentInfo>(activity, R.layout.vod_category_vertical_item, results) {
            @Override
            protected void convert(RecyclerViewHolder holder, ElementContentInfo item, int position) {
                holder.setText(R.id.video_name, item.name)
                        .setImage(R.id.video_poster, item.vPosterPad.isEmpty() ? item.poster : item.vPosterPad, R.drawable.default_ver_poster, activity)
                        .setVisible(R.id.video_lock, item.isLock)
                        .setItemClickListener(v -> open(item));
            }
        };
        list.setAdapter(adapter);
    }

    public void setLoadingView(ImageView loadingView) {
        this.loadingView = loadingView;
    }

    public void setSearchState(ArrayList<String> history) {
        this.history = history;
    }

    public void search(String keyword) {
        // Trimming first makes " cat " and "cat" the same keyword, both for the stale-reply check
        // and in the history.
        this.keyword = keyword.trim();
        // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the older reply
        // never reaches the grid.
        if (task != null) {
            task.cancel(true);
        }
        // A blank query stops the animation and leaves the current results on screen.
        if (this.keyword.isEmpty()) {
            FrameAnimationUtils.stopFrameAnimation(loadingView);
            return;
        }
        FrameAnimationUtils.startFrameAnimation(loadingView);
        task = new SearchTask(this.keyword);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void reset() {
        if (task != null) {
            task.cancel(true);
        }
        keyword = "";
        FrameAnimationUtils.stopFrameAnimation(loadingView);
        results.clear();
        adapter.notifyDataSetChanged();
        ViewVisibility.hide(panel);
    }

    private void open(ElementContentInfo item) {
        // Removing and then inserting at 0 keeps each keyword once, newest first; for example,
        // opening b in [a, b, c] gives [b, a, c].
        history.remove(keyword);
        history.add(0, keyword);
        // Drops the oldest entries so that at most 12 remain.
        while (history.size() > SearchNormalController.HISTORY_SIZE) {
            history.remove(history.size() - 1);
        }
        // Saved under the key the history panel reads when it is built, so the entry survives
        // restarts.
        Hawk.put(SearchNormalController.HISTORY_KEY, history);
        ActivityLauncher.startWithContentId(activity, VodDetailsActivity.class, item.contentId);
    }

    private class SearchTask extends AsyncTask<Void, Void, ReturnGlobalSearchElement> {
        private final String query;

        SearchTask(String query) {
            this.query = query;
        }

        @Override
        protected ReturnGlobalSearchElement doInBackground(Void... voids) {
            return new APIXMediaVod().globalSearch(query, 0, PAGE_SIZE);
        }

        @Override
        protected void onPostExecute(ReturnGlobalSearchElement result) {
            // A reply for an older keyword is dropped, and the animation keeps running for the
            // newer search.
            if (!query.equals(keyword)) {
                return;
            }
            FrameAnimationUtils.stopFrameAnimation(loadingView);
            // When handleErrorCode returns true, the reply is dropped and no toast is shown.
            if (ErrorDialogHandler.handleErrorCode(activity, result.resultCode)) {
                return;
            }
            if (result.resultCode != 0) {
                ErrorCodeToast.showErrorCode(activity, result.resultCode);
                return;
            }
            // The list the adapter was built on is refilled in place, so notifyDataSetChanged is
            // enough to update the grid.
            results.clear();
            results.addAll(result.contents);
            adapter.notifyDataSetChanged();
            ViewVisibility.show(panel);
            // The panel shows even with no matches; the no-data view then stands in for the empty
            // grid.
            if (results.isEmpty()) {
                ViewVisibility.show(noData);
            } else {
                ViewVisibility.hide(noData);
            }
        }
    }
}
