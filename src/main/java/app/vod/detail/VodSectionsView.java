/*
 * Drives the lower half of the detail page: four horizontal lists, of which this code fills the
 * trailers and the similar-content recommendations. The constructor wires the layout managers.
 * Each bind shows the trailers of the given content at once and starts SimilarContentTask to load
 * recommendations. The task checks that its id still matches the latest bind before touching the
 * list, so a result that arrives late for an earlier content is dropped.
 */
package app.vod.detail;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.adapter.RecommendContentAdapter;
import app.ui.adapter.TrailerAdapter;
import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.ErrorDialogHandler;
import com.ralvivo.pad.android.utils.ViewVisibility;
import com.tellato.xmedia.acpi.APIXMediaVod;
import com.tellato.xmedia.elements.ElementContentInfo;
import com.tellato.xmedia.elements.ReturnDefaultElement;

import java.util.ArrayList;

public class VodSectionsView {
    private String contentId;

    private RecyclerView recommendList;
    private RecyclerView clipsList;
    private RecyclerView trailerList;
    private RecyclerView screenshotList;

    private TrailerAdapter trailerAdapter;

    private View view;
    private Activity activity;
    private View trailerTitle;
    private View recommendTitle;

    public VodSectionsView(Activity activity, View view, Handler handler) {
        this.activity = activity;
        this.view = view;
        initViews();
    }

    private void bindTrailers(ElementContentInfo contentInfo) {
        ArrayList<ElementContentInfo.ScreenShotInfo> thumbs = contentInfo.screenShot;
        ArrayList<ElementContentInfo.TrailerInfo> trailers = contentInfo.trailers;
        // The trailer title and adapter are set only when trailers exist; with none, the view is
        // left as it was.
        if (trailers != null && !trailers.isEmpty()) {
            ViewVisibility.show(trailerTitle);
            trailerAdapter = new TrailerAdapter(activity, R.layout.vod_details_bottom_recommend_item, trailers);
            trailerList.setAdapter(trailerAdapter);
        }
    }

    private void initViews() {
        recommendTitle = view.findViewById(R.id.vod_recommend_title);
        view.findViewById(R.id.vod_clips_title);
        trailerTitle = view.findViewById(R.id.vod_trailer_title);
        view.findViewById(R.id.vod_screenshots_title);

        // The recommendation title is shown from the start, before any similar content has been
        // loaded.
        ViewVisibility.show(recommendTitle);

        recommendList = (RecyclerView) view.findViewById(R.id.vod_recommend_content);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recommendList.setLayoutManager(linearLayoutManager);

        clipsList = (RecyclerView) view.findViewById(R.id.vod_clips_content);
        linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        clipsList.setLayoutManager(linearLayoutManager);

        trailerList = (RecyclerView) view.findViewById(R.id.vod_trailer_content);
        linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        trailerList.setLayoutManager(linearLayoutManager);

        screenshotList = (RecyclerView) view.findViewById(R.id.vod_screenshots_content);
        linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        screenshotList.setLayoutManager(linearLayoutManager);
    }

    public void bind(String contentId, ElementContentInfo contentInfo) {
        // Stored before the task is created, because SimilarContentTask captures contentId when
        // it is constructed.
        this.contentId = contentId;
        bindTrailers(contentInfo);
        new SimilarContentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Does nothing until a bind has found trailers and created the adapter.
     */
    public void stopTrailers() {
        if (trailerAdapter != null) {
            trailerAdapter.disableClicks();
        }
    }

    private class SimilarContentTask extends AsyncTask<Void, Void, ReturnDefaultElement> {
        /**
         * Captured when the task is built, so the id it asks for stays fixed even if bind is
         * called again while it runs.
         */
        private final String requestedId = contentId;

        @Override
        protected ReturnDefaultElement doInBackground(Void... params) {
            APIXMediaVod apiXMediaVOD = new APIXMediaVod();
            return apiXMediaVOD.querySimilarContentList(requestedId, 30, 0);
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement result) {
            // A newer bind has changed contentId, so this result belongs to an older content and
            // is discarded.
            if (!TextUtils.equals(requestedId, contentId)) {
                return;
            }
            // When the error handler takes the result code, the list stays unchanged.
            if (result != null && ErrorDialogHandler.handleErrorCode(activity, result.resultCode)) {
                return;
            }
            if (result != null) {
                // A null or empty content list leaves any earlier recommendation adapter in place.
                if (result.contents != null && !result.contents.isEmpty()) {
                    RecommendContentAdapter adapter = new RecommendContentAdapter(activity, R.layout.vod_details_bottom_recommend_item, result.contents);
                    recommendList.setAdapter(adapter);
                    super.onPostExecute(result);
                }
            }
        }
    }
}
