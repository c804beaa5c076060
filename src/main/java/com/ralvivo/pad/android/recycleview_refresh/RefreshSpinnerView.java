package com.ralvivo.pad.android.recycleview_refresh;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A spinner in the middle of a strip; what the pull-to-refresh header and the load-more footer
 * show while the refresh or the load runs.
 */
abstract class RefreshSpinnerView extends FrameLayout {

    RefreshSpinnerView(Context context) {
        super(context);
        addView(new ProgressBar(context),
                new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public View getView() {
        return this;
    }
}
