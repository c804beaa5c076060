/*
 * Gives the load-more footer the centred spinner of RefreshSpinnerView, whose getView returns the
 * footer itself.
 */
package com.ralvivo.pad.android.recycleview_refresh;

import android.content.Context;

import com.lcodecore.tkrefreshlayout.IBottomView;

/**
 * Load-more footer of the lists.
 */
public class RVFooterView extends RefreshSpinnerView implements IBottomView {

    public RVFooterView(Context context) {
        super(context);
    }
}
