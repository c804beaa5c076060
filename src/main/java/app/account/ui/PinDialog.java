/*
 * Runs a PIN change that needs the current PIN, a new PIN typed twice, and a verification code
 * requested for the mobile number stored in AppSettings. Tapping the get-code view validates the
 * PINs and starts SendCodeTask; on success a 60-second countdown runs through a Timer that posts
 * ticks to countdownHandler. Tapping submit validates again, stores the new PIN in pendingPin and
 * sets verifying before CheckCodeTask checks the code. Only an accepted code starts UpdatePinTask,
 * which saves the new PIN to AppSettings and dismisses the dialog. Each task launcher cancels a
 * still-running task of its own kind before starting a new one.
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
import android.widget.TextView;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.AppSettings;
import com.ralvivo.pad.android.utils.DialogManager;
import com.ralvivo.pad.android.utils.ErrorCodeToast;
import com.ralvivo.pad.android.utils.ErrorDialogHandler;
import com.ralvivo.pad.android.utils.RateLimiter;
import com.ralvivo.pad.android.utils.ToastHelper;
import com.ralvivo.pad.android.utils.ViewVisibility;
import com.ralvivo.pad.android.view.VerifyCodeView;
import com.tellato.xmedia.acpi.APIXMediaUser;
import com.tellato.xmedia.elements.ReturnDefaultElement;

import dialog.BaseDialog;

import java.util.Timer;
import java.util.TimerTask;

public class PinDialog extends BaseDialog {

    private VerifyCodeView newPinView;
    private VerifyCodeView confirmPinView;
    private VerifyCodeView oldPinView;
    private TextView getCodeText;
    private TextView getCodeLabel;
    private TextView submitText;
    private TextView phoneNumberText;
    private TextView forgetPinText;
    private EditText codeEdit;
    private SendCodeTask sendCodeTask;
    private CheckCodeTask checkCodeTask;
    private UpdatePinTask updatePinTask;
    /**
     * Set by a submit that passes validation; cleared when CheckCodeTask gets null, is cancelled
     * or gets a non-zero code, and at the start of UpdatePinTask's result handling. While it is
     * set, further submit taps start nothing.
     */
    private boolean verifying = false;
    /**
     * Captured at submit time so that edits made to the PIN fields while the check runs do not
     * change what is saved.
     */
    private String pendingPin;
    private Timer countdownTimer;
    /**
     * State array handed to RateLimiter.isTooFrequent to throttle get-code taps.
     */
    private long[] clickTimes = new long[2];
    private ForgetPinView forgotPinDialog;

    public PinDialog(Activity activity, boolean needDismiss, int layoutId) {
        super(activity, needDismiss, layoutId);
        initView();
    }

    private void verifyCode(String account, String code) {
        // cancel(true) may interrupt the old doInBackground, and a cancelled AsyncTask gets
        // onCancelled instead of onPostExecute, so only the newest check reaches the UI.
        if (checkCodeTask != null && checkCodeTask.getStatus() == AsyncTask.Status.RUNNING) {
            checkCodeTask.cancel(true);
        }
        checkCodeTask = new CheckCodeTask();
        checkCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, account, code);
    }

    private void sendCode(String phonenumber) {
        if (sendCodeTask != null && sendCodeTask.getStatus() == AsyncTask.Status.RUNNING) {
            sendCodeTask.cancel(true);
        }
        sendCodeTask = new SendCodeTask();
        sendCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, phonenumber);
    }

    private void startCountdown() {

        // Stopping first cancels any earlier timer and drops its queued ticks, so only one
        // countdown writes the label. A cancelled Timer cannot be scheduled again, which is why a
        // fresh one is created here.
        stopCountdown();
        if (countdownTimer == null) {
            countdownTimer = new Timer();
        }
        // Posts one tick per second with the remaining seconds, starting at 60
        countdownTimer.schedule(new TimerTask() {
            // The first run comes after one second and the ticks go 60, 59 … 1; the 61st run, at
            // about 61 s, posts 0, and the handler then stops the timer and restores the button.
            int i = 60;

            @Override
            public void run() {
                Message message = new Message();
                message.what = 0x1001;
                message.obj = i--;
                countdownHandler.sendMessage(message);
            }
        }, 1000, 1000);
    }

    private void stopCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
            // Drops ticks the timer thread has already queued; without this, one could show a
            // number after the button has been reset.
            countdownHandler.removeMessages(0x1001);
        }
    }

    /**
     * With true, only the button text changes to the resend wording, which is used right after a
     * code is sent. With false, the countdown label is hidden, the button is shown and the
     * get-code text comes back.
     */
    private void resetGetCodeButton(boolean refresh) {
        if (refresh) {
            getCodeText.setText(activity.getString(R.string.me_resend_code));
        } else {
            ViewVisibility.hide(getCodeLabel);
            ViewVisibility.show(getCodeText);
            getCodeText.setText(activity.getString(R.string.me_get_verification_code));
        }
    }

    private void updatePin(String pin) {
        if (updatePinTask != null && updatePinTask.getStatus() == AsyncTask.Status.RUNNING) {
            updatePinTask.cancel(true);
        }
        updatePinTask = new UpdatePinTask();
        updatePinTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pin);
    }

    @SuppressLint("HandlerLeak")
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0x1001) {
                // obj holds the boxed int from the TimerTask. Zero or below ends the countdown;
                // any positive value replaces the button text.
                int count = (int) msg.obj;
                if (count <= 0) {
                    stopCountdown();
                    resetGetCodeButton(false);
                } else {
                    ViewVisibility.show(getCodeLabel);
                    getCodeText.setText(Integer.toString(count));
                }
            }
        }
    };

    public void initView() {
        oldPinView = dialog.findViewById(R.id.new_pin_now_pin);
        forgetPinText = dialog.findViewById(R.id.new_pin_forget_pin);
        newPinView = dialog.findViewById(R.id.new_pin);
        confirmPinView = dialog.findViewById(R.id.new_pin_again);
        phoneNumberText = dialog.findViewById(R.id.new_pin_phone_number);
        getCodeText = dialog.findViewById(R.id.new_pin_get_code);
        codeEdit = dialog.findViewById(R.id.new_pin_code);
        getCodeLabel = dialog.findViewById(R.id.new_pin_get_code_text);
        submitText = dialog.findViewById(R.id.new_pin_submit);
        // Both get-code and submit read the account from this view, so the number shown is the one
        // sent to the server.
        phoneNumberText.setText(AppSettings.getInstance().getUserMobile());
        getCodeText.setOnClickListener(this);
        submitText.setOnClickListener(this);
        forgetPinText.setOnClickListener(this);
        oldPinView.setIsShowText(true);

        // On every dismiss, including the one after a successful update, the timer and all pending
        // handler messages are cleared so no tick touches a closed dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                stopCountdown();
                countdownHandler.removeCallbacksAndMessages(null);
            }
        });
    }

    @Override
    public void onHide() {
        DialogManager.getInstance().removeDialog(PinDialog.class.getName());
    }

    @Override
    public void onShow() {
        super.onShow();
        // Registered under the class name while shown; onHide removes the same key.
        DialogManager.getInstance().addDialog(PinDialog.class.getName(), dialog);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.new_pin_get_code:
                // Ignore repeated taps within one second
                if (RateLimiter.isTooFrequent(clickTimes, 1000)) {
                    return;
                }
                String phoneNumber = phoneNumberText.getText().toString();
                String oldPin = oldPinView.getEditContent();
                String newPin = newPinView.getEditContent();
                String confirmPin = confirmPinView.getEditContent();
                // The old PIN must match the one stored in AppSettings before a code is requested,
                // so a code is sent only for a user who knows the current PIN.
                if (oldPin.isEmpty()) {
                    String msg = activity.getString(R.string.me_pin_is_empty);
                    ToastHelper.showToast(msg, activity);
                    return;
                }
                if (!oldPin.equals(AppSettings.getInstance().getPin())) {
                    String msg = activity.getString(R.string.me_input_pin_code_error);
                    ToastHelper.showToast(msg, activity);
                    return;
                }
                if (oldPin.isEmpty() || newPin.isEmpty() || confirmPin.isEmpty()) {
                    String msg = activity.getString(R.string.me_pin_is_empty);
                    ToastHelper.showToast(msg, activity);
                    return;
                }
                if (!newPin.equals(confirmPin)) {
                    String msg = activity.getString(R.string.me_inconsistent_pin_entered);
                    ToastHelper.showToast(msg, activity);
                    return;
                }
                // The button is not disabled here; repeat requests are held back only by the rate
                // limit and by sendCode cancelling a running request.
                sendCode(phoneNumber);
                break;
            case R.id.new_pin_forget_pin:
                if (forgotPinDialog != null) {
                    forgotPinDialog = null;
                }
                forgotPinDialog = new ForgetPinView(activity, true, R.layout.me_forgot_pin_layout);
                forgotPinDialog.onShow();
                dismiss();
                break;

            case R.id.new_pin_submit:
                String phoneNum = phoneNumberText.getText().toString();
                String pin = oldPinView.getEditContent();
                newPin = newPinView.getEditContent();
                confirmPin = confirmPinView.getEditContent();
                // The code field is not checked for emptiness, so an empty code still goes to the
                // server check.
                String code = codeEdit.getText().toString();
                if (pin.isEmpty() || newPin.isEmpty() || confirmPin.isEmpty()) {
                    String msg = activity.getString(R.string.me_pin_is_empty);
                    ToastHelper.showToast(msg, activity);
                    return;
                }

                if (!pin.equals(AppSettings.getInstance().getPin())) {
                    String msg = activity.getString(R.string.me_input_pin_code_error);
                    ToastHelper.showToast(msg, activity);
                    return;
                }

                if (!newPin.equals(confirmPin)) {
                    String msg = activity.getString(R.string.me_inconsistent_pin_entered);
                    ToastHelper.showToast(msg, activity);
                    return;
                }
                if (!verifying) {
                    verifying = true;
                    pendingPin = newPin;
                    verifyCode(phoneNum, code);
                }
                break;
            default:
                break;
        }
        // Reached only when no validation returned early, so BaseDialog's click handling is
        // skipped for taps that fail validation.
        super.onClick(v);
    }


    private class UpdatePinTask extends AsyncTask<String, Void, ReturnDefaultElement> {
        private String phone;

        @Override
        protected ReturnDefaultElement doInBackground(String... strings) {
            APIXMediaUser userImp = new APIXMediaUser();
            // phone receives the argument from updatePin, which is the new PIN, and it is the
            // value setPin stores on success.
            phone = strings[0];
            return userImp.update("", "", "", -1, "", "", "", strings[0]);
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement element) {
            // Cleared first so that a later submit can start a new check whatever this result is.
            verifying = false;
            // When handleErrorCode returns true, DialogManager.dismissAll is called and nothing
            // else in the result is handled.
            if (element != null && ErrorDialogHandler.handleErrorCode(activity, element.resultCode)) {
                DialogManager.getInstance().dismissAll();
                return;
            }
            if (element == null) {
                return;
            }
            if (element != null && element.resultCode != 0) {
                ErrorCodeToast.showErrorCode(activity, element.resultCode);
                return;
            }
            ToastHelper.showToast(activity.getString(R.string.me_change_success), activity);
            AppSettings.getInstance().setPin(phone);
            dismiss();
            super.onPostExecute(element);
        }
    }

    private class CheckCodeTask extends AsyncTask<String, String, ReturnDefaultElement> {

        @Override
        protected ReturnDefaultElement doInBackground(String... strings) {
            // Skips the request when the task is already cancelled before its background work
            // starts.
            if (isCancelled()) {
                return null;
            }
            APIXMediaUser userImp = new APIXMediaUser();
            return userImp.checkPhoneOrEmailCode(strings[0], strings[1]);
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement element) {
            if (element != null && ErrorDialogHandler.handleErrorCode(activity, element.resultCode)) {
                DialogManager.getInstance().dismissAll();
                return;
            }
            // A null element or a cancelled task clears verifying, so submit works again without
            // any message.
            if (element == null || isCancelled()) {
                verifying = false;
                return;
            } else if (element.resultCode != 0) {
                verifying = false;
                if (element.resultCode == 1021) {
                    ToastHelper.showToast(activity.getString(R.string.me_verify_error_title), activity);
                }

                if (element.resultCode == 1036) {
                    ToastHelper.showToast(activity.getString(R.string.VERIFY_CODE_INVALID), activity);
                }

                if (element.resultCode == 1035) {
                    ToastHelper.showToast(activity.getString(R.string.VERIFY_CODE_EXPIRE), activity);
                }
                return;
            }
            // The new PIN is the value captured when submit was tapped.
            updatePin(pendingPin);
            super.onPostExecute(element);
        }
    }

    private class SendCodeTask extends AsyncTask<String, Void, ReturnDefaultElement> {
        @Override
        protected ReturnDefaultElement doInBackground(String... strings) {
            if (isCancelled()) {
                return null;
            }
            APIXMediaUser userImp = new APIXMediaUser();
            return userImp.getPhoneOrEmailCode(strings[0], "", 1);
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement element) {
            if (element != null && ErrorDialogHandler.handleErrorCode(activity, element.resultCode)) {
                DialogManager.getInstance().dismissAll();
                return;
            }
            // Code 0 switches to the resend text, starts the countdown and shows a toast. A
            // non-zero code restores the get-code button with a failure toast. A null element or a
            // cancelled task only restores the button.
            if (!isCancelled()&&element != null) {
                if (element.resultCode != 0) {
                    resetGetCodeButton(false);
                    String msg = activity.getString(R.string.me_get_code_fail);
                    ToastHelper.showToast(msg, activity);
                    return;
                }
                resetGetCodeButton(true);
                startCountdown();
                String msg = activity.getString(R.string.me_verify_phone_success_msg);
                ToastHelper.showToast(msg, activity);
                super.onPostExecute(element);
                return;
            }
            resetGetCodeButton(false);
        }
    }
}
