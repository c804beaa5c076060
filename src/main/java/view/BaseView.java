package view;

import android.app.Activity;

/**
 * A screen that a presenter reports to.
 */
public interface BaseView {

    Activity getActivity();
}
