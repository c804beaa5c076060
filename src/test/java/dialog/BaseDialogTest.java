package dialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.DialogManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.account.ui.ConfirmDialog;
import app.account.ui.SignOutDialog;

/**
 * A22, S15: a dialog opened with another verb than the one its class overrides is shown and runs
 * its own show hook (which registers it with DialogManager, so dismissAll closes it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseDialogTest {

    @Test
    public void anyOpeningVerbRunsTheOverriddenShowHook() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // MeAdapter opens the sign-out dialog with onShow(); SignOutDialog overrides show().
        new SignOutDialog(activity, false, R.layout.me_sign_out_dialog_layout).onShow();
        Dialog signOut = ShadowDialog.getLatestDialog();
        // SearchActivity opens ConfirmDialog with show(); ConfirmDialog overrides onShow().
        new ConfirmDialog(activity, false, R.layout.search_delete_history_layout).show();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(signOut.isShowing());
        assertTrue(confirm.isShowing());

        DialogManager.getInstance().dismissAll();
        assertFalse(signOut.isShowing());
        assertFalse(confirm.isShowing());
    }
}
