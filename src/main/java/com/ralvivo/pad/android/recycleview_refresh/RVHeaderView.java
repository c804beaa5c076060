/*
 * Gives the pull-to-refresh header the centred spinner of RefreshSpinnerView, whose getView
 * returns the header itself.
 */
package com.ralvivo.pad.android.recycleview_refresh;

import android.content.Context;

import com.lcodecore.tkrefreshlayout.IHeaderView;

/**
 * Pull-to-refresh header of the lists.
 */
public class RVHeaderView extends RefreshSpinnerView implements IHeaderView {

    public RVHeaderView(Context context) {
        super(context);
    }
}
