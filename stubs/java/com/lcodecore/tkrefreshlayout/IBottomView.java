package com.lcodecore.tkrefreshlayout;

import android.view.View;

/**
 * Stand-in for TwinklingRefreshLayout's footer interface (com.lcodecore:tkrefreshlayout, not
 * served by any registry): the view shown at the bottom while more items load.
 */
public interface IBottomView {
    View getView();
}
