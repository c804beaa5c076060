/*
 * Shows the account menu dialog and opens a separate page dialog for each row tapped: profile
 * edit, parental lock, password change, the account_notification row and device management. The
 * constructor wires every row to onClick through initViews, and onClick builds a fresh dialog for
 * the tapped row, shows it, then hands the click to BaseDialog. The parental lock row has two
 * gates: a bound mobile number, then, while the lock is already on, a PIN check whose success
 * opens the lock page. show and onHide register and unregister this dialog with DialogManager
 * under the class name.
 */
package app.account.ui;

import android.app.Activity;
import android.view.View;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.AppSettings;
import com.ralvivo.pad.android.utils.DialogManager;
import com.ralvivo.pad.android.utils.ToastHelper;
import com.ralvivo.pad.android.utils.ViewVisibility;
import app.vod.detail.PinCodeDialog;
import dialog.BaseDialog;

public class AccountDialog extends BaseDialog {
    private View editView;
    private View parentalLockView;
    private View changePswView;
    private View notificationView;
    private View deviceManagementView;
    /**
     * Rebuilt on every showPinDialog call and kept in a field so the listener's onCancel can
     * dismiss the instance it belongs to.
     */
    private PinCodeDialog pinDialog;
    private ParentalLockDialog parentalLockDialog;
    private ProfileEditView editDialog;
    private ChangePasswordPage changePswDialog;
    private IntentExtras notificationDialog;
    private LoginDevicePage deviceDialog;

    /**
     * BaseDialog's constructor must have built dialog before initViews runs, because initViews
     * looks up every row inside it.
     */
    public AccountDialog(Activity activity, boolean cancelable, int layoutId) {
        super(activity, cancelable, layoutId);
        initViews();
    }

    // 家长模式密码校验窗口
    private void showPinDialog() {
        if (pinDialog != null) {
            pinDialog = null;
        }
        // A new PIN dialog is built on each call, so nothing from an earlier instance is reused.
        pinDialog = new PinCodeDialog(activity, true, R.layout.vod_input_pin_layout);
        pinDialog.hideBackground();
        pinDialog.setOnListener(new PinCodeDialog.PinCodeListener() {

            // 取消
            @Override
            public void onCancel() {
                pinDialog.dismiss();
            }

            // 校验通过
            @Override
            public void onSuccess() {
                // Passing the PIN opens the parental lock page; cancelling only closes the PIN
                // dialog and opens nothing.
                showParentalLock();
            }
        });
        pinDialog.show();
    }

    // 家长模式窗口
    private void showParentalLock() {
        if (parentalLockDialog != null) {
            parentalLockDialog = null;
        }
        parentalLockDialog = new ParentalLockDialog(activity, true, R.layout.me_parental_lock_layout);
        parentalLockDialog.show();
    }

    @Override
    public void onHide() {
        DialogManager.getInstance().removeDialog(AccountDialog.class.getName());
    }

    @Override
    public void show() {
        super.show();
        // Registered after super.show so DialogManager holds the dialog once it is showing; onHide
        // removes the same class-name key.
        DialogManager.getInstance().addDialog(AccountDialog.class.getName(), dialog);
    }

    public void initViews() {
        editView = dialog.findViewById(R.id.account_edit);
        parentalLockView = dialog.findViewById(R.id.account_parental_lock);
        changePswView = dialog.findViewById(R.id.account_change_psw);
        notificationView = dialog.findViewById(R.id.account_notification);
        deviceManagementView = dialog.findViewById(R.id.account_device_management);
        // Accounts whose isGoogleLogin or isFacebookLogin flag is set get the change-password row
        // hidden; onClick repeats the same test.
        boolean socialLogin = AppSettings.getInstance().isGoogleLogin()
                || AppSettings.getInstance().isFacebookLogin();
        if (socialLogin) {
            ViewVisibility.hide(changePswView);
        } else {
            ViewVisibility.show(changePswView);
        }
        editView.setOnClickListener(this);
        parentalLockView.setOnClickListener(this);
        changePswView.setOnClickListener(this);
        notificationView.setOnClickListener(this);
        deviceManagementView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.account_edit) {
            if (editDialog != null) {
                editDialog = null;
            }
            editDialog = new ProfileEditView(activity, true, R.layout.me_edit_layout);
            editDialog.show();
        } else if (id == R.id.account_parental_lock) {
            // With an empty mobile number a toast asks the user to bind one and no parental lock
            // page or PIN check opens.
            if (AppSettings.getInstance().getUserMobile().isEmpty()) {
                ToastHelper.showToast(activity.getString(R.string.bind_phone), activity);
                return;
            }
            boolean parentalLock = AppSettings.getInstance().isParentLock();
            // While the lock is on, the PIN must be passed first; while it is off, the lock page
            // opens directly.
            if (parentalLock) {
                // show pin
                showPinDialog();
            } else {
                showParentalLock();
            }
        } else if (id == R.id.account_change_psw) {
            // Same flag test as initViews, so such accounts get no password page even if the row
            // receives a click.
            if (AppSettings.getInstance().isGoogleLogin()
                    || AppSettings.getInstance().isFacebookLogin()) {
                return;
            }
            // change pw
            if (changePswDialog != null) {
                changePswDialog = null;
            }
            changePswDialog = new ChangePasswordPage(activity, true, R.layout.me_change_psw_layout);
            changePswDialog.show();
        } else if (id == R.id.account_notification) {
            // notification
            if (notificationDialog != null) {
                notificationDialog = null;
            }
            notificationDialog = new IntentExtras(activity, true, R.layout.me_notifications_layout);
            notificationDialog.show();
        } else if (id == R.id.account_device_management) {
            // device
            if (deviceDialog != null) {
                deviceDialog = null;
            }
            deviceDialog = new LoginDevicePage(activity, true, R.layout.me_device_management_layout);
            deviceDialog.show();
        }
        // The two early returns above skip this call, so those taps never reach
        // BaseDialog.onClick.
        super.onClick(v);
    }
}
