/*
 * Runs account sign-up by phone number or email inside a dialog, then logs the new account in and
 * calls the app restart. A get-code tap starts GetCodeTask, whose success marks the code as sent
 * and starts a countdown: a Timer thread posts ticks to handler, which updates the button on the
 * thread that built the dialog. A submit tap validates the fields, then chains three background
 * tasks: CheckCodeTask verifies the code, RegisterTask creates the account, and LoginTask signs in
 * and saves the session. The submitting flag blocks repeat submits until a step fails, and
 * phoneMode picks hints, checks, messages and the register argument that gets the account.
 */
package app.account.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.AppSettings;
import com.ralvivo.pad.android.utils.DialogManager;
import com.ralvivo.pad.android.utils.ErrorCodeToast;
import com.ralvivo.pad.android.utils.ErrorDialogHandler;
import com.ralvivo.pad.android.utils.FrameAnimationUtils;
import com.ralvivo.pad.android.utils.RateLimiter;
import com.ralvivo.pad.android.utils.TextFieldUtil;
import com.ralvivo.pad.android.utils.ToastHelper;
import com.ralvivo.pad.android.utils.UserSession;
import com.ralvivo.pad.android.utils.ViewVisibility;
import com.tellato.xmedia.acpi.APIXMediaUser;
import com.tellato.xmedia.elements.ReturnDefaultElement;
import dialog.BaseDialog;
import reset.ResetHelper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 注册
 */
public class SignUpDialog extends BaseDialog {

    private TextView phoneTab;
    private TextView emailTab;
    private EditText nameEdit;
    private EditText codeEdit;
    private EditText passwordEdit;
    private EditText confirmPasswordEdit;
    private TextView areaView;
    private TextView getCodeView;
    private ImageView passwordToggle;
    private ImageView confirmPasswordToggle;
    private ImageView loadingView;
    private TextView getCodeTextView;
    private TextView submitView;

    private boolean passwordVisible = false;
    private boolean confirmPasswordVisible = false;
    /**
     * True for phone sign-up, the starting mode; switchMode flips it and resets the form.
     */
    private boolean phoneMode = true;
    /**
     * Changed only through updateCodeButton, apart from the reset in switchMode; while true,
     * get-code taps send no new request.
     */
    private boolean codeSent = false;
    /**
     * Set when submit starts the chain and cleared on every failure path and on a mode switch; the
     * success path leaves it set while the dialog is dismissed.
     */
    private boolean submitting = false;

    private RegisterTask registerTask;
    private GetCodeTask getCodeTask;
    private CheckCodeTask checkCodeTask;
    private LoginTask loginTask;

    /**
     * Two-slot click history handed to RateLimiter for the get-code button.
     */
    private long[] lastClickTimes = new long[2];

    private Timer countdownTimer;
    /**
     * When true, a successful login also finishes the host activity before restartApp is called.
     */
    private boolean finishOnLogin = false;

    @SuppressLint("HandlerLeak")
    private Handler handler;

    public SignUpDialog(Activity activity, boolean cancelable, int layoutId) {
        super(activity, cancelable, layoutId);

        // A no-argument Handler binds to the Looper of the thread running the constructor; the
        // Timer thread only posts messages to it and never touches views itself.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                int what = msg.what;
                // 4097 is the countdown tick. Counts arrive as 60, 59 and so on, one per second;
                // the button shows 60 down to 1, and the tick carrying 0 stops the Timer and
                // restores the get-code label.
                if (what == 4097) {
                    int count = (Integer) msg.obj;
                    if (count <= 0) {
                        stopCountdown();
                        updateCodeButton(false);
                    } else {
                        ViewVisibility.show(getCodeTextView);
                        getCodeView.setText(Integer.toString(count));
                    }
                }
            }
        };

        initViews();
    }

    // 切换手机号注册和邮箱注册
    private void switchMode(boolean phone) {
        // Tapping the tab that is already active returns here, so the typed text is kept.
        if (phone) {
            if (phoneMode) {
                return;
            }
            ViewVisibility.show(areaView);
            // A running countdown stops and the code counts as unsent, so the other account type
            // must request its own code.
            stopCountdown();
            updateCodeButton(false);
            submitting = false;
            phoneMode = true;
            codeSent = false;
            nameEdit.setText("");
            codeEdit.setText("");
            passwordEdit.setText("");
            confirmPasswordEdit.setText("");
            phoneTab.setTextColor(ContextCompat.getColor(activity, R.color.color_FFFFFF));
            phoneTab.setBackgroundResource(R.drawable.sign_up_left_gradient_bg);
            emailTab.setTextColor(ContextCompat.getColor(activity, R.color.color_44c2d2));
            emailTab.setBackgroundResource(R.drawable.sign_up_right_btn_bg);
            nameEdit.setHint(activity.getString(R.string.me_phone_number));
            // Same input settings initViews applies, since phone mode is the starting mode.
            TextFieldUtil.setInputTypeValue(nameEdit, 3);
            TextFieldUtil.setMaxLength(nameEdit, 8);
        } else {
            if (!phoneMode) {
                return;
            }
            ViewVisibility.hide(areaView);
            stopCountdown();
            updateCodeButton(false);
            submitting = false;
            phoneMode = false;
            codeSent = false;
            nameEdit.setText("");
            codeEdit.setText("");
            passwordEdit.setText("");
            confirmPasswordEdit.setText("");
            phoneTab.setTextColor(ContextCompat.getColor(activity, R.color.color_44c2d2));
            phoneTab.setBackgroundResource(R.drawable.sign_up_left_btn_bg);
            emailTab.setTextColor(ContextCompat.getColor(activity, R.color.color_FFFFFF));
            emailTab.setBackgroundResource(R.drawable.sign_up_right_gradient_bg);
            nameEdit.setHint(activity.getString(R.string.me_email_address));
            TextFieldUtil.setInputTypeValue(nameEdit, 1);
            TextFieldUtil.setMaxLength(nameEdit, 60);
        }
    }

    // 校验验证码
    private void verifyCode(String account, String code) {
        // The loading animation started here keeps running through RegisterTask and LoginTask;
        // every failure path in the chain stops it.
        FrameAnimationUtils.startFrameAnimation(loadingView);
        // An earlier check still running is cancelled before it is replaced; a cancelled AsyncTask
        // gets onCancelled instead of onPostExecute, so only the newest task acts on the form.
        if (checkCodeTask != null && checkCodeTask.getStatus() == AsyncTask.Status.RUNNING) {
            checkCodeTask.cancel(true);
        }
        checkCodeTask = new CheckCodeTask();
        checkCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { account, code });
    }

    // 获取验证码
    private void requestCode(String account) {
        FrameAnimationUtils.startFrameAnimation(loadingView);
        if (getCodeTask != null && getCodeTask.getStatus() == AsyncTask.Status.RUNNING) {
            getCodeTask.cancel(true);
        }
        getCodeTask = new GetCodeTask();
        getCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { account });
    }

    /**
     * Reuses the held Timer if there is one; stopCountdown drops the reference after cancel
     * because a cancelled Timer rejects new tasks.
     */
    private void startCountdown() {
        if (countdownTimer == null) {
            countdownTimer = new Timer();
        }
        // First run after one second, then once per second, until stopCountdown cancels the Timer.
        countdownTimer.schedule(new TimerTask() {
            int count = 60;

            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 4097;
                // Posts the current value and then decrements, so the first message carries 60 and
                // the sixty-first carries 0.
                msg.obj = count--;
                handler.sendMessage(msg);
            }
        }, 1000L, 1000L);
    }

    private void stopCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
            // Removes ticks already queued so a late one cannot write a number over the restored
            // label.
            handler.removeMessages(4097);
        }
    }

    /**
     * Stores sent in codeSent; false also hides the countdown text view and puts back the get-code
     * label, while true shows the resend label.
     */
    private void updateCodeButton(boolean sent) {
        codeSent = sent;
        if (codeSent) {
            getCodeView.setText(activity.getString(R.string.me_resend_code));
        } else {
            ViewVisibility.hide(getCodeTextView);
            getCodeView.setText(activity.getString(R.string.me_get_verification_code));
        }
    }

    /**
     * Started only from RegisterTask's success path; the loading animation from verifyCode is
     * still running, so none is started here.
     */
    private void login(String account, String password) {
        if (loginTask != null && loginTask.getStatus() == AsyncTask.Status.RUNNING) {
            loginTask.cancel(true);
        }
        loginTask = new LoginTask();
        loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { account, password });
    }

    /**
     * Started from CheckCodeTask with the field text read after the code check, not with the
     * values checked at submit.
     */
    private void register(String account, String password) {
        if (registerTask != null && registerTask.getStatus() == AsyncTask.Status.RUNNING) {
            registerTask.cancel(true);
        }
        registerTask = new RegisterTask();
        registerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { account, password });
    }

    // 与上次登录的用户不同时重置
    public void switchAccount(String newuserid) {
        AppSettings.getInstance();
        String lastUserId = AppSettings.getLastUserId();
        // newuserid must be non-null; a null stored last id just counts as a different user.
        if (! newuserid.equals(lastUserId)) {
            AppSettings.getInstance();
            AppSettings.resetPlayAuthTimestamp();
        }
    }

    public void initViews() {
        phoneTab = dialog.findViewById(R.id.sign_up_phone);
        emailTab = dialog.findViewById(R.id.sign_up_email);
        nameEdit = dialog.findViewById(R.id.sign_up_name);
        codeEdit = dialog.findViewById(R.id.sign_up_code);
        passwordEdit = dialog.findViewById(R.id.sign_up_password);
        confirmPasswordEdit = dialog.findViewById(R.id.sign_up_confirm_password);
        areaView = dialog.findViewById(R.id.sign_up_area);
        // The area code comes from AppSettings and is set once here; its click reaches onClick,
        // which has no branch for it and only hands it to BaseDialog.
        areaView.setText(AppSettings.getInstance().getAreaNum());
        getCodeView = dialog.findViewById(R.id.sign_up_get_code);
        passwordToggle = dialog.findViewById(R.id.sign_up_psw_hide);
        confirmPasswordToggle = dialog.findViewById(R.id.sign_up_confirm_psw_hide);
        loadingView = dialog.findViewById(R.id.loading_view);
        getCodeTextView = dialog.findViewById(R.id.sign_up_get_code_text);
        submitView = dialog.findViewById(R.id.sign_up_submit);
        phoneTab.setOnClickListener(this);
        emailTab.setOnClickListener(this);
        areaView.setOnClickListener(this);
        getCodeView.setOnClickListener(this);
        passwordToggle.setOnClickListener(this);
        confirmPasswordToggle.setOnClickListener(this);
        submitView.setOnClickListener(this);
        // Both password fields start masked to match passwordVisible and confirmPasswordVisible
        // being false, and the name field gets phone-mode input settings to match phoneMode.
        TextFieldUtil.setPasswordVisible(passwordEdit, false);
        TextFieldUtil.setPasswordVisible(confirmPasswordEdit, false);
        TextFieldUtil.setInputTypeValue(nameEdit, 3);
        TextFieldUtil.setMaxLength(nameEdit, 8);
        // Dismissing the dialog cancels the Timer and clears every queued message, so no tick
        // reaches the handler after the dialog is gone.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                stopCountdown();
                handler.removeCallbacksAndMessages(null);
            }
        });
    }

    public void setFinishOnLogin(boolean finishOnLogin) {
        this.finishOnLogin = finishOnLogin;
    }

    @Override
    public void onHide() {
        DialogManager.getInstance().removeDialog(SignUpDialog.class.getName());
    }

    @Override
    public void show() {
        super.show();
        DialogManager.getInstance().addDialog(SignUpDialog.class.getName(), dialog);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.sign_up_phone) {
            switchMode(true);
        } else if (id == R.id.sign_up_email) {
            switchMode(false);
        } else if (id == R.id.sign_up_get_code) {
            // Taps that RateLimiter, given lastClickTimes and 1000, reports as too frequent are
            // dropped before any check or toast.
            if (RateLimiter.isTooFrequent(lastClickTimes, 1000)) {
                return;
            }
            String account = null;
            if (phoneMode) {
                account = nameEdit.getText().toString();
                if (account.isEmpty()) {
                    ToastHelper.showToast(activity.getString(R.string.me_phone_number_empty), activity);
                    return;
                }
                // A non-numeric number only gets an error toast; a numeric one requests a code
                // only while codeSent is false, so taps after a send and during the countdown do
                // nothing.
                if (!UserSession.isNumeric(account)) {
                    ToastHelper.showToast(activity.getString(R.string.me_input_phone_error), activity);
                } else if (!codeSent) {
                    requestCode(account);
                }
            } else {
                account = nameEdit.getText().toString();
                if (account.isEmpty()) {
                    ToastHelper.showToast(activity.getString(R.string.me_email_is_empty), activity);
                    return;
                }
                // Same rule for email: an invalid address gets a toast, and a valid one requests a
                // code only while codeSent is false.
                if (!UserSession.isValidEmail(account)) {
                    ToastHelper.showToast(activity.getString(R.string.me_input_email_error), activity);
                } else if (!codeSent) {
                    requestCode(account);
                }
            }
        } else if (id == R.id.sign_up_psw_hide) {
            // An empty password field ignores the toggle and keeps its current mask state.
            if (passwordEdit.getText().toString().isEmpty()) {
                return;
            }
            if (passwordVisible) {
                passwordVisible = false;
                passwordToggle.setBackgroundResource(R.mipmap.me_password_hide);
                TextFieldUtil.setPasswordVisible(passwordEdit, false);
            } else {
                passwordVisible = true;
                passwordToggle.setBackgroundResource(R.mipmap.me_password_show);
                TextFieldUtil.setPasswordVisible(passwordEdit, true);
            }
        } else if (id == R.id.sign_up_confirm_psw_hide) {
            if (confirmPasswordEdit.getText().toString().isEmpty()) {
                return;
            }
            if (confirmPasswordVisible) {
                confirmPasswordVisible = false;
                confirmPasswordToggle.setBackgroundResource(R.mipmap.me_password_hide);
                TextFieldUtil.setPasswordVisible(confirmPasswordEdit, false);
            } else {
                confirmPasswordVisible = true;
                confirmPasswordToggle.setBackgroundResource(R.mipmap.me_password_show);
                TextFieldUtil.setPasswordVisible(confirmPasswordEdit, true);
            }
        } else if (id == R.id.sign_up_submit) {
            // Checks run in order and stop at the first failure with a toast: account, email
            // format in email mode, code, both passwords, password format, match, then the
            // submitting flag.
            String account = nameEdit.getText().toString();
            String code = codeEdit.getText().toString();
            String password = passwordEdit.getText().toString();
            String confirmPassword = confirmPasswordEdit.getText().toString();
            if (account.isEmpty()) {
                String message = phoneMode ? activity.getString(R.string.me_phone_number_empty)
                        : activity.getString(R.string.me_email_is_empty);
                ToastHelper.showToast(message, activity);
                return;
            }
            // In phone mode this always passes, since the number's format is checked only on the
            // get-code tap.
            if (!(UserSession.isValidEmail(account) || phoneMode)) {
                ToastHelper.showToast(activity.getString(R.string.me_input_email_error), activity);
                return;
            }
            if (code.isEmpty()) {
                ToastHelper.showToast(activity.getString(R.string.me_verify_code_cant_empty), activity);
                return;
            }
            if (password.isEmpty() || confirmPassword.isEmpty()) {
                ToastHelper.showToast(activity.getString(R.string.me_psw_con_not_empty), activity);
                return;
            }
            if (!UserSession.isValidPassword(password)) {
                ToastHelper.showToast(activity.getString(R.string.me_psw_format_error), activity);
                return;
            }
            if (!password.equals(confirmPassword)) {
                ToastHelper.showToast(activity.getString(R.string.me_input_psw_again_different), activity);
                return;
            }
            // Blocks a second submit while the chain from an earlier one has not failed yet.
            if (submitting) {
                return;
            }
            submitting = true;
            // Only code verification starts here; registration and login follow from the tasks'
            // success paths.
            verifyCode(account, code);
        }
        // The early returns above skip this call, so rejected taps never reach BaseDialog.onClick.
        super.onClick(v);
    }

    /**
     * Verifies the account and code on a pool thread and, on success, starts registration.
     */
    private class CheckCodeTask extends AsyncTask<String, String, ReturnDefaultElement> {

        @Override
        protected ReturnDefaultElement doInBackground(String... params) {
            // Skips the network call when the task was cancelled before its body started.
            if (isCancelled()) {
                return null;
            }
            APIXMediaUser apiXmediaUser = new APIXMediaUser();
            return apiXmediaUser.checkPhoneOrEmailCode(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement result) {
            // Codes that ErrorDialogHandler handles stop the animation and call dismissAll on
            // DialogManager, which holds this dialog since show added it.
            if (null != result && ErrorDialogHandler.handleErrorCode(activity, result.resultCode)) {
                FrameAnimationUtils.stopFrameAnimation(loadingView);
                DialogManager.getInstance().dismissAll();
                return;
            }
            // A null result ends the chain quietly: submit is freed and the animation stops, with
            // no toast.
            if (isCancelled() || result == null) {
                submitting = false;
                FrameAnimationUtils.stopFrameAnimation(loadingView);
                return;
            }
            // Any other nonzero code shows its error toast and frees submit for another try.
            if (result.resultCode != 0) {
                submitting = false;
                FrameAnimationUtils.stopFrameAnimation(loadingView);
                ErrorCodeToast.showErrorCode(activity, result.resultCode);
                return;
            }
            // Reads the fields again, so an edit made while the check ran is what gets registered.
            register(nameEdit.getText().toString(), passwordEdit.getText().toString());
            super.onPostExecute(result);
        }
    }

    private class GetCodeTask extends AsyncTask<String, Void, ReturnDefaultElement> {

        @Override
        protected ReturnDefaultElement doInBackground(String... params) {
            if (isCancelled()) {
                return null;
            }
            APIXMediaUser apiXmediaUser = new APIXMediaUser();
            return apiXmediaUser.getPhoneOrEmailCode(params[0], "", 0);
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement result) {
            // The animation stops first on every path here, unlike the submit chain where it must
            // keep running into the next task.
            FrameAnimationUtils.stopFrameAnimation(loadingView);
            if (null != result && ErrorDialogHandler.handleErrorCode(activity, result.resultCode)) {
                DialogManager.getInstance().dismissAll();
                return;
            }
            // A null result resets the button so a new request can be made, without a toast.
            if (isCancelled() || result == null) {
                updateCodeButton(false);
                return;
            }
            if (result.resultCode != 0) {
                updateCodeButton(false);
                String message;
                // Code 1000 gets the invalid-phone or invalid-email message by mode; every other
                // nonzero code gets the general failure message. Both reset the button first.
                if (result.resultCode == 1000) {
                    if (!phoneMode) {
                        message = activity.getString(R.string.me_verify_email_invalid);
                    } else {
                        message = activity.getString(R.string.me_verify_phone_invalid);
                    }
                } else {
                    message = activity.getString(R.string.me_get_code_fail);
                }
                ToastHelper.showToast(message, activity);
                return;
            }
            // Success marks the code sent, which blocks repeat requests, and starts the countdown
            // whose final tick clears that mark.
            updateCodeButton(true);
            startCountdown();
            String message;
            if (phoneMode) {
                message = activity.getString(R.string.me_verify_phone_success_msg);
            } else {
                message = activity.getString(R.string.me_verify_email_success_msg);
            }
            ToastHelper.showToast(message, activity);
            super.onPostExecute(result);
        }
    }

    private class LoginTask extends AsyncTask<String, String, ReturnDefaultElement> {

        /**
         * Kept from doInBackground so onPostExecute can store it as the last account.
         */
        private String account = "";

        @Override
        protected ReturnDefaultElement doInBackground(String... params) {
            if (isCancelled()) {
                return null;
            }
            APIXMediaUser apiXmediaUser = new APIXMediaUser();
            account = params[0];
            return apiXmediaUser.login(params[0], params[1], false, "", "", "");
        }

        // 注册成功，使用返回的用户信息并进入首页
        @Override
        protected void onPostExecute(ReturnDefaultElement result) {
            // A cancelled or null result stops loading and shows no message.
            if (isCancelled() || result == null) {
                submitting = false;
                FrameAnimationUtils.stopFrameAnimation(loadingView);
                return;
            }
            // On success the new user's info, tokens and login-type flags are saved, the dialog
            // closes, the host may finish, and restartApp is called with the activity.
            if (result.resultCode == 0) {
                FrameAnimationUtils.stopFrameAnimation(loadingView);
                AppSettings appSettings = AppSettings.getInstance();
                // Must run before saveLastUserId below, because it compares against the stored
                // last id that call overwrites; reversed, the ids would always match and the reset
                // would never happen.
                switchAccount(result.userInfo.userid);
                //把老的account的用户信息替换以最新的用户信息
                UserSession.saveUserInfo(result.userInfo);
                AppSettings.saveLastUserId(result.userInfo.userid);
                String token = result.token;
                String accessToken = result.accessToken;
                appSettings.setToken(token);
                appSettings.setAccessToken(accessToken);
                // Sign-up always creates a password account, so both external-login flags are set
                // false.
                appSettings.setFacebookLogin(false);
                appSettings.setGoogleLogin(false);
                appSettings.setLastAccount(account);

                SignUpDialog.this.dismiss();
                // finish is called before restartApp, so the host activity is already finishing
                // when the restart call runs.
                if (finishOnLogin) {
                    activity.finish();
                }
                ResetHelper.restartApp(activity);
                super.onPostExecute(result);
            } else {
                // A nonzero code stops the animation, frees submit and shows its error toast.
                FrameAnimationUtils.stopFrameAnimation(loadingView);
                submitting = false;
                ErrorCodeToast.showErrorCode(activity, result.resultCode);
            }
        }
    }

    /**
     * Registers the account with the password on a pool thread and, on success, logs the same
     * account in.
     */
    private class RegisterTask extends AsyncTask<String, Void, ReturnDefaultElement> {

        /**
         * Filled in doInBackground and read in onPostExecute, which passes them to login so the
         * new account signs in with the credentials just registered.
         */
        private String account = "";
        private String password = "";

        @Override
        protected ReturnDefaultElement doInBackground(String... params) {
            if (isCancelled()) {
                return null;
            }
            account = params[0];
            password = params[1];
            APIXMediaUser apiXmediaUser = new APIXMediaUser();
            String phone, email;
            // phoneMode is read when the task body runs, putting the account into the phone or the
            // email argument and leaving the other empty.
            if (phoneMode) {
                phone = params[0];
                email = "";
            } else {
                phone = "";
                email = params[0];
            }
            return apiXmediaUser.register(params[0], params[1], "", "", account, "", phone, email, null, "");
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement result) {
            // A null result frees submit and stops the animation without a toast.
            if (isCancelled() || result == null) {
                submitting = false;
                FrameAnimationUtils.stopFrameAnimation(loadingView);
                return;
            }
            if (result.resultCode != 0) {
                submitting = false;
                ErrorCodeToast.showErrorCode(activity, result.resultCode);
                FrameAnimationUtils.stopFrameAnimation(loadingView);
                return;
            }

            // 登录账号
            login(account, password);
            super.onPostExecute(result);
        }
    }
}
