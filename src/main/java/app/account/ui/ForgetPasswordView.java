/*
 * Drives a password-recovery dialog with a phone tab and an email tab. The user requests a
 * verification code for the typed account, then submits that code, and a successful check opens
 * ForgotChangePasswordPage. Clicks arrive through onClick: the get-code branch runs SendCodeTask
 * via verifyAccount, and the submit branch runs VerifyCodeTask via sendCode, each on the thread
 * pool with a frame animation shown until onPostExecute. A successful code request starts a Timer
 * whose ticks are posted to uiHandler to count down on the button. The flags phoneMode, counting
 * and verifying are shared by click handling, both tasks and the countdown, and switching tabs
 * resets them.
 */
package app.account.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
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

import java.util.Timer;
import java.util.TimerTask;

import dialog.BaseDialog;

public class ForgetPasswordView extends BaseDialog {

    private TextView phoneTab, emailTab, getCodeButton, submitButton, areaCodeText, getCodeLabel;
    private EditText accountInput, codeInput;

    /**
     * True while the phone tab is active; it picks the input type, max length and hint, and the
     * messages SendCodeTask shows. It starts true to match the phone setup done in initViews.
     */
    private boolean phoneMode = true;
    private Timer countdownTimer;
    /**
     * True from a successful code request until the countdown reaches zero or the tab changes;
     * while true, a valid get-code click does nothing.
     */
    private boolean counting = false;
    /**
     * Set by the submit click before VerifyCodeTask starts and cleared in every onPostExecute
     * branch except the ErrorDialogHandler one, so a second submit is ignored while a check is
     * pending.
     */
    private boolean verifying = false;

    /**
     * Kept for the life of the view and handed to RateLimiter.isTooFrequent on each get-code click
     * with a 1000 ms window.
     */
    private long[] lastClickTimes = new long[2];

    private SendCodeTask sendCodeTask;
    private VerifyCodeTask verifyCodeTask;

    private ForgotChangePasswordPage resetDialog;

    private ImageView loadingView;

    public ForgetPasswordView(Activity context, boolean isFullscreen, int layoutRes) {
        super(context, isFullscreen, layoutRes);
        initViews();
    }

    /**
     * Returns at once when the chosen tab is already active, so repeated taps keep the typed text
     * and any running countdown. Otherwise it stops the countdown, resets the counting and
     * verifying flags, clears both inputs and restyles the two tabs.
     */
    private void switchMode(boolean isTabPhone) {
        if (isTabPhone) {
            if (phoneMode) // no change
            {
                return;
            }
            ViewVisibility.show(areaCodeText);

            // Stopping the timer also drops queued tick messages, so no pending tick relabels the
            // button with seconds after the tab change.
            stopCountdown();
            setCountingState(false);

            // Clearing verifying lets the new mode submit at once; a VerifyCodeTask already
            // running is not cancelled and still delivers its result.
            verifying = false;
            phoneMode = true;
            counting = false;

            accountInput.setText("");
            codeInput.setText("");

            phoneTab.setTextColor(ContextCompat.getColor(context, R.color.color_FFFFFF));
            phoneTab.setBackgroundResource(R.drawable.sign_up_left_gradient_bg);

            emailTab.setTextColor(ContextCompat.getColor(context, R.color.color_44c2d2));
            emailTab.setBackgroundResource(R.drawable.sign_up_right_btn_bg);

            accountInput.setHint(context.getString(R.string.me_phone_number));
            // Phone mode limits the account field to 8 characters of phone input, the same pair
            // initViews applies for the initial phone tab.
            TextFieldUtil.setInputTypeValue(accountInput, InputType.TYPE_CLASS_PHONE);
            TextFieldUtil.setMaxLength(accountInput, 8);

        } else {
            if (!phoneMode) // no change
            {
                return;
            }

            ViewVisibility.hide(areaCodeText);

            stopCountdown();
            setCountingState(false);

            verifying = false;
            phoneMode = false;
            counting = false;

            accountInput.setText("");
            codeInput.setText("");

            phoneTab.setTextColor(ContextCompat.getColor(context, R.color.color_44c2d2));
            phoneTab.setBackgroundResource(R.drawable.sign_up_left_btn_bg);

            emailTab.setTextColor(ContextCompat.getColor(context, R.color.color_FFFFFF));
            emailTab.setBackgroundResource(R.drawable.sign_up_right_gradient_bg);

            accountInput.setHint(context.getString(R.string.me_email_address));
            // Email mode allows free text of up to 60 characters.
            TextFieldUtil.setInputTypeValue(accountInput, InputType.TYPE_CLASS_TEXT);
            TextFieldUtil.setMaxLength(accountInput, 60);
        }
    }

    /**
     * Starts VerifyCodeTask, which checks the typed code against the account on a pool thread. A
     * task still running is cancelled first; AsyncTask then calls onCancelled instead of
     * onPostExecute for it, so only the newest request's result is acted on.
     */
    private void sendCode(String accountName, String code) {
        FrameAnimationUtils.startFrameAnimation(loadingView);

        if (verifyCodeTask != null && verifyCodeTask.getStatus() == AsyncTask.Status.RUNNING) {
            verifyCodeTask.cancel(true);
        }

        verifyCodeTask = new VerifyCodeTask();
        verifyCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, accountName, code);
    }

    /**
     * Starts SendCodeTask, which asks the server to send a code to the account, with the same
     * cancel-then-restart handling as sendCode.
     */
    private void verifyAccount(String accountName) {
        FrameAnimationUtils.startFrameAnimation(loadingView);

        if (sendCodeTask != null && sendCodeTask.getStatus() == AsyncTask.Status.RUNNING) {
            sendCodeTask.cancel(true);
        }

        sendCodeTask = new SendCodeTask();
        sendCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, accountName);
    }

    /**
     * Calls checkPhoneOrEmailCode with params[0] as the account and params[1] as the code; a zero
     * resultCode opens the reset-password dialog.
     */
    private class VerifyCodeTask extends AsyncTask<String, String, ReturnDefaultElement> {

        @Override
        protected ReturnDefaultElement doInBackground(String... params) {

            // A task cancelled before it starts skips the network call and yields null.
            if (this.isCancelled()) {
                return null;
            }

            APIXMediaUser userApi = new APIXMediaUser();
            return userApi.checkPhoneOrEmailCode(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement result) {
            FrameAnimationUtils.stopFrameAnimation(loadingView);

            // ErrorDialogHandler gets the first look at any result. When it handles the code,
            // every dialog registered with DialogManager is closed, this one included, and
            // verifying is left set.
            if (result != null && ErrorDialogHandler.handleErrorCode(context, result.resultCode)) {
                DialogManager.getInstance().dismissAll();
                return;
            }

            if (result == null || isCancelled()) {
                verifying = false;
                return;
            }

            // Any other non-zero code is shown as a toast, and the user may submit again.
            if (result.resultCode != 0) {
                verifying = false;

                ErrorCodeToast.showErrorCode(context, result.resultCode);
                return;
            }

            verifying = false;
            showResetDialog();

            super.onPostExecute(result);
        }
    }

    /**
     * Calls getPhoneOrEmailCode with the account, an empty second argument and 1; a zero
     * resultCode starts the resend countdown.
     */
    private class SendCodeTask extends AsyncTask<String, Void, ReturnDefaultElement> {

        @Override
        protected ReturnDefaultElement doInBackground(String... params) {

            if (this.isCancelled()) {
                return null;
            }

            APIXMediaUser userApi = new APIXMediaUser();
            return userApi.getPhoneOrEmailCode(params[0], "", 1);
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement result) {
            FrameAnimationUtils.stopFrameAnimation(loadingView);

            if (result != null && ErrorDialogHandler.handleErrorCode(context, result.resultCode)) {
                DialogManager.getInstance().dismissAll();
                return;
            }

            if (result == null || isCancelled()) {
                setCountingState(false);
                return;
            }

            if (result.resultCode != 0) {
                setCountingState(false);

                // Code 1001 gets a message that depends on the active tab, taken from
                // me_phone_not_registered or me_email_not_registered; every other failure gets the
                // generic me_get_code_fail toast.
                if (result.resultCode == 1001) {
                    String msg;
                    if (phoneMode) {
                        msg = context.getString(R.string.me_phone_not_registered);
                    } else {
                        msg = context.getString(R.string.me_email_not_registered);
                    }
                    ToastHelper.showToast(msg, context);
                } else {
                    ToastHelper.showToast(context.getString(R.string.me_get_code_fail), context);
                }

                return;
            }

            // Marks counting before the first tick arrives, so get-code clicks in the one-second
            // gap already do nothing.
            setCountingState(true);

            startCountdown();

            String msg;
            if (phoneMode) {
                msg = context.getString(R.string.me_verify_phone_success_msg);
            } else {
                msg = context.getString(R.string.me_verify_email_success_msg);
            }
            ToastHelper.showToast(msg, context);

            super.onPostExecute(result);
        }

    }

    /**
     * Schedules a tick every 1000 ms after a 1000 ms delay. Each tick posts the current
     * secondsLeft to uiHandler and then decrements it, so the button shows 60, 59 and on down to 1
     * over about 60 seconds. The 61st tick posts 0, which makes the handler stop the timer. The
     * timer thread never touches views itself.
     */
    private void startCountdown() {
        if (countdownTimer == null) {
            countdownTimer = new Timer();
        }

        countdownTimer.schedule(new TimerTask() {
            // Held in the anonymous task, so each scheduled task counts down from 60 on its own.
            int secondsLeft = 60;

            @Override
            public void run() {
                Message msg = new Message();
                msg.what = WHAT_UPDATE_TIME_UI;
                msg.obj = secondsLeft--;
                uiHandler.sendMessage(msg);
            }
        }, 1000, 1000);
    }

    /**
     * Cancels the Timer and drops the reference so the next startCountdown builds a fresh one,
     * since a cancelled Timer cannot schedule again; tick messages already queued on uiHandler are
     * removed too.
     */
    private void stopCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
            uiHandler.removeMessages(WHAT_UPDATE_TIME_UI);
        }
    }

    /**
     * Builds a new ForgotChangePasswordPage on each successful check, tells it whether the account
     * was a phone number, and shows it.
     */
    private void showResetDialog() {
        if (resetDialog != null) {
            resetDialog = null;
        }

        resetDialog = new ForgotChangePasswordPage(context, true, R.layout.me_forgot_changer_psw_layout);
        resetDialog.onVisibilityChanged(phoneMode);
        resetDialog.onShow();
    }

    /**
     * With true, only the button text changes; the countdown label appears on the first tick. With
     * false, the label is hidden and the original button text is restored.
     */
    private void setCountingState(boolean isCounting) {
        counting = isCounting;

        if (isCounting) {
            getCodeButton.setText(context.getString(R.string.me_resend_code));
        } else {
            ViewVisibility.hide(getCodeLabel);
            getCodeButton.setText(context.getString(R.string.me_get_verification_code));
        }
    }

    /**
     * Called once from the constructor. Every view comes from the dialog built by BaseDialog, so
     * the layout must contain each of these ids.
     */
    public void initViews() {

        phoneTab = (TextView) dialog.findViewById(R.id.forget_psw_phone);
        emailTab = (TextView) dialog.findViewById(R.id.forget_psw_email);
        areaCodeText = (TextView) dialog.findViewById(R.id.phone_area);

        accountInput = (EditText) dialog.findViewById(R.id.forget_psw_name);
        codeInput = (EditText) dialog.findViewById(R.id.forget_psw_code);
        // The area code shown beside the phone field is read from AppSettings only here.
        areaCodeText.setText(AppSettings.getInstance().getAreaNum());

        loadingView = (ImageView) dialog.findViewById(R.id.loading_view);

        getCodeButton = (TextView) dialog.findViewById(R.id.forget_psw_get_code);
        submitButton = (TextView) dialog.findViewById(R.id.forget_psw_submit);
        getCodeLabel = (TextView) dialog.findViewById(R.id.forget_psw_get_code_text);

        TextFieldUtil.setInputTypeValue(accountInput, InputType.TYPE_CLASS_PHONE);
        TextFieldUtil.setMaxLength(accountInput, 8);

        areaCodeText.setOnClickListener(this);
        phoneTab.setOnClickListener(this);
        emailTab.setOnClickListener(this);
        getCodeButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        // On dismissal the timer is stopped and every queued handler message is dropped, so no
        // tick touches the views of a closed dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                stopCountdown();
                uiHandler.removeCallbacksAndMessages(null);
            }
        });
    }

    @Override
    public void onHide() {
        DialogManager.getInstance().removeDialog(ForgetPasswordView.class.getName());
    }

    @Override
    public void onShow() {
        super.onShow();
        // Registering under the class name lets DialogManager.dismissAll, called by the tasks on
        // handled error codes, close this dialog; onHide removes the same key.
        DialogManager.getInstance().addDialog(ForgetPasswordView.class.getName(), dialog);
    }

    /**
     * Paths that end in break reach super.onClick at the end; the early returns skip it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.forget_psw_phone:
                switchMode(true);
                break;
            case R.id.forget_psw_email:
                switchMode(false);
                break;
            case R.id.forget_psw_get_code:
                // A true result from RateLimiter.isTooFrequent ends the click here, before any
                // input is read, and skips super.onClick.
                if (RateLimiter.isTooFrequent(lastClickTimes, 1000)) {
                    return;
                }
                // Only a non-empty numeric phone or a valid email passes. An empty field returns
                // at once, while a malformed one breaks, so only the malformed case reaches
                // super.onClick.
                if (phoneMode) {
                    String phoneName;
                    phoneName = accountInput.getText().toString();
                    if (phoneName.isEmpty()) {
                        ToastHelper.showToast(context.getString(R.string.me_phone_number_empty), context);
                        return;
                    } else if (!UserSession.isNumeric(phoneName)) {
                        ToastHelper.showToast(context.getString(R.string.me_input_phone_error), context);
                        break;
                    }
                    // While a countdown runs, a valid account is not sent again and the stored
                    // username is left unchanged.
                    if(counting) {
                        break;
                    }
                    // The account is saved to AppSettings as the username before the request is
                    // made, whatever its result.
                    AppSettings.getInstance().setUsername(phoneName);
                    verifyAccount(phoneName);
                } else {
                    String emailName;
                    emailName = accountInput.getText().toString();
                    if (emailName.isEmpty()) {
                        ToastHelper.showToast(context.getString(R.string.me_email_is_empty), context);
                        return;
                    } else if (!UserSession.isValidEmail(emailName)) {
                        ToastHelper.showToast(context.getString(R.string.me_input_email_error), context);
                        break;
                    }
                    if(counting) {
                        break;
                    }
                    AppSettings.getInstance().setUsername(emailName);
                    verifyAccount(emailName);
                }
                break;
            case R.id.forget_psw_submit:
                String name = accountInput.getText().toString();
                String code = codeInput.getText().toString();
                if (name.isEmpty()) {
                    if (phoneMode) {
                        ToastHelper.showToast(context.getString(R.string.me_phone_number_empty), context);
                    } else {
                        ToastHelper.showToast(context.getString(R.string.me_email_is_empty), context);
                    }
                    return;
                }

                // An empty code is ignored without any message.
                if (code.isEmpty()) {
                    return;
                }

                if (verifying) {
                    return;
                }

                // Set before the task starts and cleared by its onPostExecute.
                verifying = true;
                sendCode(name, code);

                break;
            default:
                break;
        }

        super.onClick(v);
    }

    /**
     * handler for the background updating
     */
    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler() {
        // Runs on the looper of the thread that constructs the view, so ticks posted from the
        // Timer thread update the button here. A value of 0 or less ends the countdown and
        // restores the button; any positive value shows the label and writes the number as the
        // button text.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_UPDATE_TIME_UI:
                    int secondsLeft = (Integer) msg.obj;
                    if (secondsLeft <= 0) {
                        stopCountdown();
                        setCountingState(false);
                    } else {
                        ViewVisibility.show(getCodeLabel);
                        getCodeButton.setText(Integer.toString(secondsLeft));
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Message id shared by startCountdown, stopCountdown and uiHandler.
     */
    private static final int WHAT_UPDATE_TIME_UI = 0x1001;

}
