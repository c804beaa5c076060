/*
 * Fills the main VOD detail section from contentInfo: title with year, star row, credits and
 * description, plus a favourites toggle and a tap-to-rate entry. bind must run after
 * setContentInfo. Taps go to onClick, which starts FavoriteTask or opens a rating dialog that
 * starts RateTask. Each task calls the server on the thread pool and handles the result on the UI
 * thread. A favourite change is applied through favoriteHandler, which updates both
 * contentInfo.isFavorites and the button image.
 */
package app.vod.detail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.AppSettings;
import com.ralvivo.pad.android.utils.ErrorDialogHandler;
import com.ralvivo.pad.android.utils.ViewVisibility;
import com.tellato.xmedia.acpi.APIXMediaRecord;
import com.tellato.xmedia.acpi.APIXMediaVod;
import com.tellato.xmedia.elements.ElementContentInfo;
import com.tellato.xmedia.elements.ReturnDefaultElement;

import app.dialog.RatingDialog;

public class VodDetailView extends BaseDetailView {

    private ImageView favoriteButton;
    /**
     * Last value picked in the rating dialog; RateTask reads it when it runs in the background.
     */
    private float rating;
    private String contentId;

    /**
     * Created on the thread that constructs this view, which is where its messages are handled.
     * Message 0 marks the content as not a favourite and 1 marks it as a favourite; other codes
     * are ignored.
     */
    @SuppressLint("HandlerLeak")
    private Handler favoriteHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    contentInfo.isFavorites = false;
                    favoriteButton.setBackgroundResource(R.mipmap.me_favorites);
                    break;
                case 1:
                    contentInfo.isFavorites = true;
                    favoriteButton.setBackgroundResource(R.mipmap.me_favorites_selected);
                    break;
                default:
                    break;
            }
        }
    };

    private FavoriteTask favoriteTask = null;
    private RateTask rateTask = null;

    public VodDetailView(Activity activity, View view, Handler handler, String contentId) {
        super(activity, view, handler);
        this.contentId = contentId;
    }

    private void bindDetails(View view) {
        TextView nameValue = (TextView) view.findViewById(R.id.vod_detail_name);
        // Example: name "Film" and onlineyear 2010 display as "Film(2010)".
        nameValue.setText(contentInfo.name + "(" + contentInfo.onlineyear + ")");

        LinearLayout starsContainer = (LinearLayout) view.findViewById(R.id.vod_detail_score_layout);
        bindStars(starsContainer);

        TextView rateVal = (TextView) view.findViewById(R.id.grade);
        rateVal.setText(contentInfo.grade);
        LinearLayout.LayoutParams rateParam = new LinearLayout.LayoutParams(25, 25);
        rateParam.setMargins(10, 5, 10, 0);
        ImageView rateIcon = new ImageView(activity);
        rateIcon.setBackgroundResource(R.mipmap.rating_icon);
        // the score layout gets a fixed id so onClick can open the rating dialog
        starsContainer.setId(84);
        starsContainer.addView(rateIcon, rateParam);
        starsContainer.setOnClickListener(this);

        TextView directorsVal = (TextView) view.findViewById(R.id.vod_detail_directors_txt);
        directorsVal.setText(contentInfo.director);
        TextView directorsLabel = (TextView) view.findViewById(R.id.vod_detail_directors);
        // For directors and actors both the label and the value are hidden when the text is empty;
        // for writers and description below, only the label is hidden and the value text is still
        // set.
        if (TextUtils.isEmpty(contentInfo.director)) {
            ViewVisibility.hide(directorsVal);
            ViewVisibility.hide(directorsLabel);
        }

        TextView actorsVal = (TextView) view.findViewById(R.id.vod_detail_stars_txt);
        actorsVal.setText(contentInfo.actor);
        TextView actorsLabel = (TextView) view.findViewById(R.id.vod_detail_stars);
        if (TextUtils.isEmpty(contentInfo.actor)) {
            ViewVisibility.hide(actorsVal);
            ViewVisibility.hide(actorsLabel);
        }

        TextView writerLabel = (TextView) view.findViewById(R.id.vod_detail_writers);
        if (contentInfo.screenwriter.isEmpty()) {
            ViewVisibility.hide(writerLabel);
        }
        TextView writersValue = (TextView) view.findViewById(R.id.vod_detail_writers_txt);
        writersValue.setText(contentInfo.screenwriter);

        TextView descLable = (TextView) view.findViewById(R.id.vod_detail_der);
        if (contentInfo.description.isEmpty()) {
            ViewVisibility.hide(descLable);
        }
        TextView descValue = (TextView) view.findViewById(R.id.vod_detail_der_txt);
        descValue.setText(contentInfo.description);
    }

    private void bindStars(LinearLayout starsContainer) {
        // An empty star value is replaced in the shared contentInfo itself, so other readers see
        // the replacement too.
        if (contentInfo.star.isEmpty()) {
            contentInfo.star = "2";
        }
        float rate = 0;
        if (contentInfo.rate.isEmpty()) {
            rate = 0;
        } else {
            // A non-numeric rate string throws NumberFormatException here; an empty one shows as
            // zero stars filled.
            rate = Float.valueOf(contentInfo.rate).floatValue();
        }
        // Truncation gives the full stars, capped at 5. Example: rate "3.5" gives 3 full stars,
        // and rate "7" gives 5.
        int fullStar = (int) rate;
        fullStar = fullStar >= 5 ? 5 : fullStar;
        int halfStar = 0;
        // Any fractional remainder below the cap adds one half star. Example: 3.5 gives 1 half,
        // 4.0 gives 0, and 5.5 gives 0 because the cap has been reached.
        if (rate > fullStar && fullStar != 5) {
            halfStar = 1;
        }
        // Empty stars fill the row up to five. Example: 3.5 gives 3 full, 1 half and 1 empty.
        int nullStar = 5 - fullStar - halfStar;

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(25, 25);
        lp.setMargins(0, 5, 10, 0);

        for (int i = 0; i < fullStar; i++) {
            ImageView image = new ImageView(activity);
            image.setBackgroundResource(R.mipmap.vod_star_full);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            starsContainer.addView(image, lp);
        }
        if (halfStar != 0) {
            ImageView image = new ImageView(activity);
            image.setBackgroundResource(R.mipmap.vod_star_half);
            starsContainer.addView(image, lp);
        }
        for (int i = 0; i < nullStar; i++) {
            ImageView image = new ImageView(activity);
            image.setBackgroundResource(R.mipmap.vod_star_null);
            starsContainer.addView(image, lp);
        }
    }

    private void toggleFavorite() {
        // Only a task that is running is cancelled; a pending or finished one is just replaced.
        cancelTask(favoriteTask);
        favoriteTask = new FavoriteTask();
        favoriteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Accepts a null task, which is the state before the first toggle or rating.
     */
    private void cancelTask(AsyncTask task) {
        if (task != null) {
            if (task.getStatus() == AsyncTask.Status.RUNNING) {
                task.cancel(true);
            }
        }
    }

    public void bind() {
        ViewVisibility.show(view);
        bindDetails(view);

        favoriteButton = (ImageView) view.findViewById(R.id.vod_detail_favorites);
        favoriteButton.setOnClickListener(this);
        // The initial icon comes from contentInfo; later changes arrive through favoriteHandler.
        if (contentInfo.isFavorites) {
            favoriteButton.setBackgroundResource(R.mipmap.me_favorites_selected);
        } else {
            favoriteButton.setBackgroundResource(R.mipmap.me_favorites);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The star row that bindDetails gave the fixed id 84.
            case 84: {
                RatingDialog ratingDialog = new RatingDialog(activity, true, R.layout.vod_rating_dialog_layout);
                ratingDialog.setListener(new RatingDialog.OnRatingListener() {
                    @Override
                    public void onRate(float rating) {
                        // Stored on the outer view before the task starts, because RateTask reads
                        // the field instead of taking a parameter.
                        VodDetailView.this.rating = rating;
                        cancelTask(rateTask);
                        rateTask = new RateTask();
                        rateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
                ratingDialog.show();
                break;
            }
            case R.id.vod_detail_favorites: {
                // Taps on the favourites button are ignored unless app settings report the account
                // as active.
                if (AppSettings.getInstance().isActive()) {
                    toggleFavorite();
                }
                break;
            }
            default:
                break;
        }
    }

    private class FavoriteTask extends AsyncTask<Void, Void, ReturnDefaultElement> {
        @Override
        protected ReturnDefaultElement doInBackground(Void... params) {
            // The action is the opposite of the current state: 0 when the content is already a
            // favourite, 1 otherwise.
            int action = contentInfo.isFavorites ? 0 : 1;
            APIXMediaRecord apiXMediaRecord = new APIXMediaRecord();
            return apiXMediaRecord.actionFavorites("vod", contentInfo.guid, action);
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement result) {
            // When the error handler takes the code, the task stops there and the favourite state
            // is left unchanged.
            if (result != null && ErrorDialogHandler.handleErrorCode(activity, result.resultCode)) {
                return;
            }
            if ((result != null) && (result.resultCode == 0)) {
                // Sends the opposite of the current flag, which is the same value as the action
                // sent to the server, so the handler flips both the flag and the icon.
                favoriteHandler.sendEmptyMessage(contentInfo.isFavorites ? 0 : 1);
            }
            super.onPostExecute(result);
        }
    }

    private class RateTask extends AsyncTask<Void, Void, ReturnDefaultElement> {
        @Override
        protected ReturnDefaultElement doInBackground(Void... params) {
            APIXMediaVod apiXMediaVod = new APIXMediaVod();
            // The rating is sent as a string. Example: 4.5f becomes "4.5", and a whole number such
            // as 4f becomes "4.0".
            return apiXMediaVod.rate("" + rating, contentId, "vod");
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement result) {
            if (result != null && ErrorDialogHandler.handleErrorCode(activity, result.resultCode)) {
                return;
            }
            super.onPostExecute(result);
        }
    }
}
