package app.dialog;

import android.app.Activity;
import android.widget.RatingBar;

import com.ralvivo.pad.android.R;

import dialog.BaseDialog;

/**
 * Lets the user rate a content with the stars of rating_bar: the rating the user sets goes to the
 * listener and the dialog closes.
 */
public class RatingDialog extends BaseDialog {

    private OnRatingListener listener;

    public RatingDialog(Activity activity, boolean cancelable, int layoutRes) {
        super(activity, cancelable, layoutRes);
        RatingBar ratingBar = view.findViewById(R.id.rating_bar);
        ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> {
            if (fromUser && listener != null) {
                listener.onRate(rating);
            }
            dismiss();
        });
    }

    public void setListener(OnRatingListener listener) {
        this.listener = listener;
    }

    public interface OnRatingListener {
        void onRate(float rating);
    }
}
