package com.lcodecore.tkrefreshlayout;

import android.view.View;

/**
 * Stand-in for TwinklingRefreshLayout's header interface (com.lcodecore:tkrefreshlayout, not
 * served by any registry): the view shown at the top while a refresh runs.
 */
public interface IHeaderView {
    View getView();
}
