package common;

import android.content.Context;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * The theme's list divider between the rows of a list, along the layout manager's orientation.
 */
public class ListItemDecoration extends DividerItemDecoration {

    public ListItemDecoration(Context context, LinearLayoutManager layoutManager) {
        super(context, layoutManager.getOrientation());
    }
}
