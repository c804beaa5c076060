package app.account.ui;

import android.app.Activity;

import dialog.BaseDialog;

/**
 * Help text (me_help_layout), opened from the home help icon and the Me help row.
 */
public class HelpPage extends BaseDialog {

    public HelpPage(Activity activity, boolean cancelable, int layoutId) {
        super(activity, cancelable, layoutId);
    }
}
