/*
 * Shows the parental-lock switch from the stored setting and changes it only through the server: a
 * tap sends the opposite state in LockTask, and the switch is redrawn from the stored value once
 * the server's answer is saved. The other two rows open the new-PIN and forgot-PIN dialogs on top.
 * Registration with DialogManager happens in show and removal in onHide.
 */
package app.account.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.AppSettings;
import com.ralvivo.pad.android.utils.DialogManager;
import com.ralvivo.pad.android.utils.ErrorCodeToast;
import com.ralvivo.pad.android.utils.ErrorDialogHandler;
import com.tellato.xmedia.acpi.APIXMediaUser;
import com.tellato.xmedia.elements.ReturnDefaultElement;

import dialog.BaseDialog;

/**
 * Parental lock page (me_parental_lock_layout): the lock switch, change PIN and forgot PIN.
 */
public class ParentalLockDialog extends BaseDialog {

    private ImageView lockSwitch;

    public ParentalLockDialog(Activity activity, boolean cancelable, int layoutId) {
        super(activity, cancelable, layoutId);
        lockSwitch = dialog.findViewById(R.id.parental_lock);
        lockSwitch.setOnClickListener(this);
        dialog.findViewById(R.id.lock_new_pin).setOnClickListener(this);
        dialog.findViewById(R.id.lock_forget_pin).setOnClickListener(this);
        showLock(AppSettings.getInstance().isParentLock());
    }

    private void showLock(boolean on) {
        lockSwitch.setBackgroundResource(on ? R.mipmap.me_open_btn : R.mipmap.me_close_btn);
    }

    @Override
    public void onHide() {
        DialogManager.getInstance().removeDialog(ParentalLockDialog.class.getName());
    }

    @Override
    public void show() {
        super.show();
        DialogManager.getInstance().addDialog(ParentalLockDialog.class.getName(), dialog);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.parental_lock) {
            // "1" asks for the lock on and "0" for off, chosen from the stored state rather than
            // the icon, so taps before an answer arrives all send the same value.
            new LockTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppSettings.getInstance().isParentLock() ? "0" : "1");
        } else if (id == R.id.lock_new_pin) {
            // The PIN dialogs are opened through onShow directly on a new instance each tap.
            new PinDialog(activity, true, R.layout.me_new_pin_layout).onShow();
        } else if (id == R.id.lock_forget_pin) {
            new ForgetPinView(activity, true, R.layout.me_forgot_pin_layout).onShow();
        }
        super.onClick(v);
    }

    /** The lock is the account's: the server keeps it, and the stored setting follows its answer. */
    private class LockTask extends AsyncTask<String, Void, ReturnDefaultElement> {
        @Override
        protected ReturnDefaultElement doInBackground(String... used) {
            // Only the sixth argument carries a value; the others are passed empty or as -1.
            return new APIXMediaUser().update("", "", "", -1, "", used[0], "", "");
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement element) {
            if (ErrorDialogHandler.handleErrorCode(activity, element.resultCode)) {
                DialogManager.getInstance().dismissAll();
            } else if (element.resultCode != 0) {
                ErrorCodeToast.showErrorCode(activity, element.resultCode);
            } else {
                // The stored flag follows userInfo.parentControlUsed in the answer, not the value
                // sent, and only "1" counts as on.
                AppSettings.getInstance().setParentLock("1".equals(element.userInfo.parentControlUsed));
                showLock(AppSettings.getInstance().isParentLock());
            }
        }
    }
}
