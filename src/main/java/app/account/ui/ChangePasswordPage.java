/*
 * Lets a signed-in user change the password. onClick checks the three fields against the stored
 * password and the format rules, then UpdatePasswordTask sends the change to the server. On
 * success it starts LoginTask with the new password, which on a good login stores that password
 * and the returned user info and closes the dialog. The updating flag blocks repeated submits
 * while a change is in progress. Three eye icons switch each field between masked and plain text,
 * and the forget link opens a separate ForgetPasswordView.
 */
package app.account.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.AppSettings;
import com.ralvivo.pad.android.utils.DialogManager;
import com.ralvivo.pad.android.utils.ErrorCodeToast;
import com.ralvivo.pad.android.utils.ErrorDialogHandler;
import com.ralvivo.pad.android.utils.TextFieldUtil;
import com.ralvivo.pad.android.utils.ToastHelper;
import com.ralvivo.pad.android.utils.UserSession;
import com.tellato.xmedia.acpi.APIXMediaUser;
import com.tellato.xmedia.elements.ReturnDefaultElement;

public class ChangePasswordPage extends dialog.BaseDialog {
    private EditText oldPasswordInput;

    private EditText newPasswordInput;

    private EditText confirmPasswordInput;

    private ImageView oldPasswordToggle;

    private ImageView newPasswordToggle;

    private ImageView confirmPasswordToggle;

    private TextView submitButton;

    private TextView forgetPasswordButton;
    /**
     * True from a submit until the update fails or returns null. It stays true after a successful
     * update, so no second change can start while the follow-up login runs.
     */
    private boolean updating = false;
    public ChangePasswordPage(Activity activity, boolean cancelable, int layoutId) {
        super(activity, cancelable, layoutId);
        initViews();
    }

    private UpdatePasswordTask updatePasswordTask;
    private LoginTask loginTask;
    /**
     * Cancels a running update before starting a new one. The argument order (username, old, new)
     * is the order doInBackground reads by index.
     */
    private void startUpdatePassword(String username, String oldPsw, String newPsw) {
        if (updatePasswordTask != null) {
            if (updatePasswordTask.getStatus() == AsyncTask.Status.RUNNING) {
                updatePasswordTask.cancel(true);
            }
        }
        updatePasswordTask = new UpdatePasswordTask();
        updatePasswordTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, username, oldPsw, newPsw);
    }

    /**
     * Uses the same cancel-then-restart pattern as startUpdatePassword, for the login that follows
     * a successful change.
     */
    private void startLogin(String username, String newPsw) {
        if (loginTask != null) {
            if (loginTask.getStatus() == AsyncTask.Status.RUNNING) {
                loginTask.cancel(true);
            }
        }
        loginTask = new LoginTask();
        loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, username, newPsw);
    }

    @Override
    public void unregisterPage() {
        // Removes the entry that registerPage added under this class name, so the key must be the
        // same in both methods.
        DialogManager.getInstance().removeDialog(ChangePasswordPage.class.getName());
    }

    @Override
    public void registerPage() {
        super.registerPage();
        DialogManager.getInstance().addDialog(ChangePasswordPage.class.getName(), dialog);
    }



    public void initViews() {
        oldPasswordInput = (EditText) dialog.findViewById(R.id.change_psw_old_password);
        newPasswordInput = (EditText) dialog.findViewById(R.id.change_psw_password);
        confirmPasswordInput = (EditText) dialog.findViewById(R.id.change_psw_confirm_password);
        oldPasswordToggle = (ImageView) dialog.findViewById(R.id.change_psw_old_hide);
        newPasswordToggle = (ImageView) dialog.findViewById(R.id.change_psw_hide);
        confirmPasswordToggle = (ImageView) dialog.findViewById(R.id.change_psw_confirm_psw_hide);
        submitButton = (TextView) dialog.findViewById(R.id.change_psw_submit);
        forgetPasswordButton = (TextView) dialog.findViewById(R.id.change_psw_forget_psw);
        submitButton.setOnClickListener(this);
        forgetPasswordButton.setOnClickListener(this);
        oldPasswordToggle.setOnClickListener(this);
        newPasswordToggle.setOnClickListener(this);
        confirmPasswordToggle.setOnClickListener(this);

        // Every field starts masked, which matches the false starting value of the three
        // visibility flags below.
        TextFieldUtil.setPasswordVisible(oldPasswordInput, false);
        TextFieldUtil.setPasswordVisible(newPasswordInput, false);
        TextFieldUtil.setPasswordVisible(confirmPasswordInput, false);
    }

    /**
     * Each flag records whether its field shows plain text. The toggle case flips the flag
     * together with the icon and the field's masking.
     */
    private boolean oldPasswordVisible = false;
    private boolean newPasswordVisible = false;
    private boolean confirmPasswordVisible = false;

    @Override
    public void onClick(View v) {
        String psw = "";
        switch (v.getId()) {
            case R.id.change_psw_submit:
                String oldPsw = oldPasswordInput.getText().toString();
                String newPsw = newPasswordInput.getText().toString();
                String confirmPsw = confirmPasswordInput.getText().toString();
                String username = AppSettings.getInstance().getUsername();
                // The checks run in this order and stop at the first failure with a toast: any
                // field empty, old password different from the one stored in AppSettings, new or
                // confirm failing UserSession.isValidPassword, then new and confirm not matching.
                if (oldPsw.isEmpty() || newPsw.isEmpty() || confirmPsw.isEmpty()) {
                    ToastHelper.showToast(activity.getString(R.string.me_psw_con_not_empty), activity);
                    return;
                }
                String localPsw = AppSettings.getInstance().getPassword();
                if (!oldPsw.equals(localPsw)) {
                    ToastHelper.showToast(activity.getString(R.string.USER_PASSWORD_FAIL), activity);
                    return;
                }
                if (!(UserSession.isValidPassword(newPsw) && UserSession.isValidPassword(confirmPsw))) {
                    ToastHelper.showToast(activity.getString(R.string.me_psw_format_error), activity);
                    return;
                }
                if (!newPsw.equals(confirmPsw)) {
                    ToastHelper.showToast(activity.getString(R.string.me_input_new_psw_again_different), activity);
                    return;
                }
                // A tap while a change is in progress passes the checks but starts nothing.
                if (!updating) {
                    updating = true;
                    startUpdatePassword(username, oldPsw, newPsw);
                }
                break;
            case R.id.change_psw_forget_psw:


                if (forgetDialog != null) {
                    forgetDialog = null;
                }
                // Each tap builds and registers a fresh ForgetPasswordView, which replaces the
                // previous reference.
                forgetDialog = new ForgetPasswordView(activity, true, R.layout.me_forget_psw_layout);
                forgetDialog.registerPage();
                break;
            case R.id.change_psw_hide:
                psw = newPasswordInput.getText().toString();
                // Tapping the eye on an empty field does nothing and returns before super.onClick
                // runs.
                if (psw.isEmpty()) {
                    return;
                }
                if (newPasswordVisible) {
                    newPasswordVisible = false;
                    newPasswordToggle.setBackgroundResource(R.mipmap.me_password_hide);
                    TextFieldUtil.setPasswordVisible(newPasswordInput, false);

                } else {
                    newPasswordVisible = true;
                    newPasswordToggle.setBackgroundResource(R.mipmap.me_password_show);
                    TextFieldUtil.setPasswordVisible(newPasswordInput, true);
                }
                break;
            case R.id.change_psw_confirm_psw_hide:
                psw = confirmPasswordInput.getText().toString();
                if (psw.isEmpty()) {
                    return;
                }
                if (confirmPasswordVisible) {
                    confirmPasswordVisible = false;
                    confirmPasswordToggle.setBackgroundResource(R.mipmap.me_password_hide);
                    TextFieldUtil.setPasswordVisible(confirmPasswordInput, false);
                } else {
                    confirmPasswordVisible = true;
                    confirmPasswordToggle.setBackgroundResource(R.mipmap.me_password_show);
                    TextFieldUtil.setPasswordVisible(confirmPasswordInput, true);
                }
                break;
            case R.id.change_psw_old_hide:
                psw = oldPasswordInput.getText().toString();
                if (psw.isEmpty()) {
                    return;
                }
                if (oldPasswordVisible) {
                    oldPasswordVisible = false;
                    oldPasswordToggle.setBackgroundResource(R.mipmap.me_password_hide);
                    TextFieldUtil.setPasswordVisible(oldPasswordInput, false);
                } else {
                    oldPasswordVisible = true;
                    oldPasswordToggle.setBackgroundResource(R.mipmap.me_password_show);
                    TextFieldUtil.setPasswordVisible(oldPasswordInput, true);
                }
                break;
        }
        super.onClick(v);
    }

    private class LoginTask extends AsyncTask<String,String,ReturnDefaultElement> {

        /**
         * Holds the password this task logged in with, so onPostExecute saves exactly that value.
         */
        private String lastPsw = "";
        @Nullable
        @Override
        protected ReturnDefaultElement doInBackground(String... prams) {
            // Returns early, without calling the server, if the task was already cancelled.
            if (isCancelled()) {
                return null;
            }
            APIXMediaUser api = new APIXMediaUser();
            String username = prams[0];
            String password = prams[1];
            lastPsw = password;
            return api.login(username, password, false, "", "", "");
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement returnDefaultElement) {
            // Ignores cancelled tasks and null results. On code 0, the new password replaces the
            // stored one before the dialog closes. Any other code is shown as a toast.
            if (!isCancelled() && returnDefaultElement != null) {
                int code = returnDefaultElement.resultCode;
                if (code == 0) {
                    AppSettings.getInstance().setPassword(lastPsw);
                    UserSession.saveUserInfo(returnDefaultElement.userInfo);

                    dismiss();
                    super.onPostExecute(returnDefaultElement);
                } else {
                    ErrorCodeToast.showErrorCode(activity, code);
                }
            }
        }
    }
    private class UpdatePasswordTask extends AsyncTask<String,String,ReturnDefaultElement> {

        @Nullable
        @Override
        protected ReturnDefaultElement doInBackground(String... prams) {
            APIXMediaUser api = new APIXMediaUser();
            // Index 1 is the old password and index 2 the new one, matching the order
            // startUpdatePassword passes them in. The old password goes in as the verification
            // value, with the literal "oldPasswordVerify" as the fourth argument.
            String account = prams[0];
            String newPsw = prams[2];
            String oldPasswordVerify = prams[1];
            return api.updatePswByPhoneOrEmail(account, newPsw, oldPasswordVerify, "oldPasswordVerify");
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement returnDefaultElement) {
            // If ErrorDialogHandler takes over the result code, every managed dialog is dismissed
            // and processing stops here.
            if (returnDefaultElement != null && ErrorDialogHandler.handleErrorCode(activity, returnDefaultElement.resultCode)) {
                DialogManager.getInstance().dismissAll();
                return;
            }
            // A null result clears updating so the user can submit again.
            if (returnDefaultElement == null) {
                updating = false;
                return;
            }
            int code = returnDefaultElement.resultCode;
            if (code == 0) {
                ToastHelper.showToast(activity.getString(R.string.me_change_psw_success),activity);
                // Logs in again using the new password as read from the field when the response
                // arrives. updating stays true during this login.
                startLogin(AppSettings.getInstance().getUsername(),newPasswordInput.getText().toString());
                super.onPostExecute(returnDefaultElement);
            } else {
                // Non-zero codes clear updating and show the matching error message.
                updating = false;
                ErrorCodeToast.showErrorCode(activity, code);
            }
        }
    }

    /**
     * Kept so that a forget-password dialog opened from here is replaced on the next tap.
     */
    private ForgetPasswordView forgetDialog;

}
