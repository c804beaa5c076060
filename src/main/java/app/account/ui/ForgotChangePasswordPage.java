/*
 * Sets a new password for an account whose recovery code was already checked: both entries are
 * validated locally, then ResetPasswordTask sends the password with the stored username and a
 * verify type picked by phoneMode. phoneMode has to be set through onVisibilityChanged before
 * submit, or e-mail verification is sent. On success a signed-in session's stored password is
 * updated and every registered dialog is closed. The two eye buttons toggle masking of their own
 * field independently.
 */
package app.account.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.AppSettings;
import com.ralvivo.pad.android.utils.DialogManager;
import com.ralvivo.pad.android.utils.ErrorCodeToast;
import com.ralvivo.pad.android.utils.ErrorDialogHandler;
import com.ralvivo.pad.android.utils.FrameAnimationUtils;
import com.ralvivo.pad.android.utils.TextFieldUtil;
import com.ralvivo.pad.android.utils.ToastHelper;
import com.ralvivo.pad.android.utils.UserSession;
import com.tellato.xmedia.acpi.APIXMediaUser;
import com.tellato.xmedia.elements.ReturnDefaultElement;

import dialog.BaseDialog;

/**
 * New password after a forgotten one (me_forgot_changer_psw_layout). ForgetPasswordView opens it
 * once the code sent to the account (stored as the username) has been checked.
 */
public class ForgotChangePasswordPage extends BaseDialog {

    private EditText passwordInput, confirmInput;
    private ImageView loadingView;
    /**
     * False until set, which sends the e-mail verify type.
     */
    private boolean phoneMode;

    public ForgotChangePasswordPage(Activity activity, boolean cancelable, int layoutId) {
        super(activity, cancelable, layoutId);
        passwordInput = dialog.findViewById(R.id.forgot_change_psw_password);
        confirmInput = dialog.findViewById(R.id.forgot_change_psw_confirm_password);
        loadingView = dialog.findViewById(R.id.loading_view);
        dialog.findViewById(R.id.forgot_change_psw_hide).setOnClickListener(this);
        dialog.findViewById(R.id.forgot_change_psw_confirm_psw_hide).setOnClickListener(this);
        dialog.findViewById(R.id.forgot_change_psw_submit).setOnClickListener(this);
    }

    /** Whether the account was verified by phone (else by e-mail). */
    public void onVisibilityChanged(boolean phoneMode) {
        this.phoneMode = phoneMode;
    }

    @Override
    public void onHide() {
        DialogManager.getInstance().removeDialog(ForgotChangePasswordPage.class.getName());
    }

    @Override
    public void onShow() {
        super.onShow();
        DialogManager.getInstance().addDialog(ForgotChangePasswordPage.class.getName(), dialog);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.forgot_change_psw_hide || id == R.id.forgot_change_psw_confirm_psw_hide) {
            EditText field = id == R.id.forgot_change_psw_hide ? passwordInput : confirmInput;
            // A field still masked by PasswordTransformationMethod is revealed and an unmasked one
            // is masked again; the icon shows the new state.
            boolean show = field.getTransformationMethod() instanceof PasswordTransformationMethod;
            TextFieldUtil.setPasswordVisible(field, show);
            v.setBackgroundResource(show ? R.mipmap.me_password_show : R.mipmap.me_password_hide);
        } else if (id == R.id.forgot_change_psw_submit) {
            String password = passwordInput.getText().toString();
            String confirm = confirmInput.getText().toString();
            // Checks run in order and the first failure wins: empty field, then format, then
            // mismatch, e.g. two well-formed but different entries give the mismatch message; 0
            // means all pass.
            int error = password.isEmpty() || confirm.isEmpty() ? R.string.me_psw_con_not_empty
                    : !UserSession.isValidPassword(password) ? R.string.me_psw_format_error
                    : !password.equals(confirm) ? R.string.me_input_new_psw_again_different : 0;
            if (error != 0) {
                ToastHelper.showToast(activity.getString(error), activity);
                // A rejected submit returns before super.onClick.
                return;
            }
            FrameAnimationUtils.startFrameAnimation(loadingView);
            // The password goes in as the task parameter and is kept in the task for
            // onPostExecute.
            new ResetPasswordTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, password);
        }
        super.onClick(v);
    }

    private class ResetPasswordTask extends AsyncTask<String, Void, ReturnDefaultElement> {
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask orders the two, so the
         * main thread sees the value.
         */
        private String password;

        @Override
        protected ReturnDefaultElement doInBackground(String... params) {
            password = params[0];
            // The verify type string is chosen by phoneMode; the third argument is left empty.
            return new APIXMediaUser().updatePswByPhoneOrEmail(AppSettings.getInstance().getUsername(),
                    password, "", phoneMode ? "phoneVerify" : "emailVerify");
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement result) {
            FrameAnimationUtils.stopFrameAnimation(loadingView);
            if (ErrorDialogHandler.handleErrorCode(activity, result.resultCode)) {
                DialogManager.getInstance().dismissAll();
            } else if (result.resultCode != 0) {
                ErrorCodeToast.showErrorCode(activity, result.resultCode);
            } else {
                ToastHelper.showToast(activity.getString(R.string.me_change_psw_success), activity);
                // The new password is kept locally only while the session is active.
                if (AppSettings.getInstance().isActive()) {
                    AppSettings.getInstance().setPassword(password);
                }
                // The code pages under this one are done too.
                DialogManager.getInstance().dismissAll();
            }
        }
    }
}
