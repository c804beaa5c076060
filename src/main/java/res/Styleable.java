package res;

import com.ralvivo.pad.android.R;

/**
 * Styleable attribute arrays by name, with the index of each attribute in its array.
 */
public final class Styleable {
    /** The system-window-insets padding flags, in ascending id order as obtainStyledAttributes needs. */
    public static final int[] Insets = {
            R.attr.paddingBottomSystemWindowInsets,
            R.attr.paddingLeftSystemWindowInsets,
            R.attr.paddingRightSystemWindowInsets,
    };
    public static final int Insets_paddingBottomSystemWindowInsets = 0;
    public static final int Insets_paddingLeftSystemWindowInsets = 1;
    public static final int Insets_paddingRightSystemWindowInsets = 2;
}
