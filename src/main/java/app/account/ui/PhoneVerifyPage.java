/*
 * Verifies a new phone number with a verification code and saves it to the account. Tapping
 * get-code checks the number and runs SendCodeTask. On success, a Timer posts a countdown from 60
 * to 0 to countdownHandler, which shows it on the button until it reaches zero. Tapping submit
 * runs CheckCodeTask on the entered code; if the code is accepted, UpdatePhoneTask saves
 * phoneNumber and passes the field's text to the AccountEditListener before closing. sending
 * blocks new code requests during the countdown, submitting blocks a second check while one is
 * running, and a dismiss listener stops the countdown.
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

import androidx.annotation.Nullable;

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

import listener.AccountEditListener;

import java.util.Timer;
import java.util.TimerTask;

public class PhoneVerifyPage extends dialog.BaseDialog {
    private EditText phoneInput;

    private TextView areaText;

    private EditText codeInput;


    private TextView getCodeButton;

    private TextView submitButton;
    private TextView getCodeHintText;


    /**
     * Set only by setCountdownState. It is true from a successful code send until the countdown
     * ends or a later send fails.
     */
    private boolean sending = false;
    private boolean submitting = false;
    /**
     * State array passed to RateLimiter.isTooFrequent for the get-code button.
     */
    private long[] lastClickTime = new long[2];
    private AccountEditListener listener;
    public PhoneVerifyPage(Activity activity, boolean cancelable, int layoutId) {
        super(activity, cancelable, layoutId);
        initViews();
    }

    @Override
    public void unregisterPage() {
        DialogManager.getInstance().removeDialog(PhoneVerifyPage.class.getName());
    }

    @Override
    public void registerPage() {
        super.registerPage();
        DialogManager.getInstance().addDialog(PhoneVerifyPage.class.getName(), dialog);
    }


    public void initViews() {
        phoneInput = (EditText) dialog.findViewById(R.id.phone_name);
        codeInput = (EditText) dialog.findViewById(R.id.phone_code);
        areaText = (TextView) dialog.findViewById(R.id.phone_area);

        getCodeButton = (TextView) dialog.findViewById(R.id.phone_get_code);
        submitButton = (TextView) dialog.findViewById(R.id.phone_submit);
        getCodeHintText = (TextView) dialog.findViewById(R.id.phone_get_code_text);
        loadingView = (ImageView) dialog.findViewById(R.id.loading_view);
        areaText.setText(AppSettings.getInstance().getAreaNum());
        // The phone field accepts at most 8 characters and uses the phone keypad input type.
        TextFieldUtil.setMaxLength(phoneInput, 8);
        TextFieldUtil.setInputTypeValue(phoneInput, InputType.TYPE_CLASS_PHONE);
        getCodeButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        areaText.setOnClickListener(this);
        // Closing the dialog stops the Timer and drops queued ticks, so no countdown message
        // updates the views after dismissal.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                stopCountdown();
                countdownHandler.removeCallbacksAndMessages(null);
            }
        });
    }

    /**
     * Starts the loading animation before the request, and the result handlers stop it. A running
     * check is cancelled and replaced.
     */
    private void checkCode(String phone, String code) {
        FrameAnimationUtils.startFrameAnimation(loadingView);
        if (checkCodeTask != null) {
            if (checkCodeTask.getStatus() == AsyncTask.Status.RUNNING) {
                checkCodeTask.cancel(true);
            }
        }
        checkCodeTask = new CheckCodeTask();
        checkCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, phone,code);
    }

    /**
     * A running send is cancelled and replaced, so a tap that passes the rate limit while a
     * request is still pending restarts the request.
     */
    private void sendCode(String phone) {
        FrameAnimationUtils.startFrameAnimation(loadingView);
        if (sendCodeTask != null) {
            if (sendCodeTask.getStatus() == AsyncTask.Status.RUNNING) {
                sendCodeTask.cancel(true);
            }
        }
        sendCodeTask = new SendCodeTask();
        sendCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, phone);
    }

    @Nullable
    private CheckCodeTask checkCodeTask;
    private class CheckCodeTask extends AsyncTask<String,String, ReturnDefaultElement> {
        @Nullable
        @Override
        protected ReturnDefaultElement doInBackground(String... prams) {
            if (isCancelled()) {
                return null;
            }
            APIXMediaUser api = new APIXMediaUser();
            return api.checkPhoneOrEmailCode(prams[0],prams[1]);
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement returnDefaultElement) {
            // If ErrorDialogHandler takes over the code, the animation stops, all managed dialogs
            // are dismissed and processing ends here.
            if (returnDefaultElement != null && ErrorDialogHandler.handleErrorCode(activity, returnDefaultElement.resultCode)) {
                FrameAnimationUtils.stopFrameAnimation(loadingView);
                DialogManager.getInstance().dismissAll();
                return;
            }
            if (returnDefaultElement == null || isCancelled()) {
                FrameAnimationUtils.stopFrameAnimation(loadingView);
                submitting = false;
                return;
            }
            if (returnDefaultElement.resultCode != 0) {
                submitting = false;
                FrameAnimationUtils.stopFrameAnimation(loadingView);
                ErrorCodeToast.showErrorCode(activity,returnDefaultElement.resultCode);
            } else {
                // An accepted code leads straight to the update. submitting stays true and the
                // animation keeps running until UpdatePhoneTask finishes.
                new UpdatePhoneTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                super.onPostExecute(returnDefaultElement);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.phone_get_code:
                // ignore repeated taps within 1000 ms
                if (RateLimiter.isTooFrequent(lastClickTime, 1000)) {
                    return;
                }
                String phoneName = phoneInput.getText().toString();
                if (phoneName.isEmpty()) {
                    ToastHelper.showToast(activity.getString(R.string.me_phone_number_empty),activity);
                    return;
                }
                // Non-numeric input gets a toast. A valid number is ignored while sending is true,
                // that is, while a countdown is running.
                if (!UserSession.isNumeric(phoneName)) {
                    ToastHelper.showToast(activity.getString(R.string.me_input_phone_error),activity);
                } else if (!sending) {
                    // The number is stored here, when the code is requested. UpdatePhoneTask saves
                    // this stored value, not the field's content at submit time.
                    phoneNumber = phoneName;
                    sendCode(phoneNumber);
                }
                break;

            case R.id.phone_submit:
                String num = phoneInput.getText().toString();
                String pwd = codeInput.getText().toString();
                if (num.isEmpty()) {
                    ToastHelper.showToast(activity.getString(R.string.me_phone_number_empty),activity);
                    return;
                }
                // An empty code returns without any message.
                if (pwd.isEmpty()) {
                    return;
                }
                if (submitting) {
                    return;
                }
                submitting = true;
                checkCode(num,pwd);
                break;
        }
        super.onClick(v);
    }

    private ImageView loadingView;

    private SendCodeTask sendCodeTask;

    private class SendCodeTask extends AsyncTask<String, Void, ReturnDefaultElement> {

        @Override
        protected ReturnDefaultElement doInBackground(String... params) {
            if (isCancelled()) {
                return null;
            }
            APIXMediaUser api = new APIXMediaUser();
            ReturnDefaultElement elements = api.getPhoneOrEmailCode(params[0],"",0);
            return elements;
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement result) {
            FrameAnimationUtils.stopFrameAnimation(loadingView);

            if (result!=null && ErrorDialogHandler.handleErrorCode(activity, result.resultCode)) {
                DialogManager.getInstance().dismissAll();
                return;
            }

            // Cancelled or null results, and the non-zero codes below, reset the button so the
            // user can ask for a code again.
            if (isCancelled() || result == null) {
                setCountdownState(false);
                return;
            }
            if (result.resultCode != 0) {
                setCountdownState(false);
                final int errorCode = result.resultCode;
                // Codes 1001 and 1000 each get their own toast. Any other non-zero code gets the
                // generic failure toast.
                if (errorCode == 1001) {
                    ToastHelper.showToast(activity.getString(R.string.me_phone_not_registered),activity);
                } else if (errorCode == 1000) {
                    ToastHelper.showToast(activity.getString(R.string.me_phone_registered),activity);
                } else {
                    ToastHelper.showToast(activity.getString(R.string.me_get_code_fail),activity);
                }
            } else {
                // Success sets sending before the countdown starts, so get-code taps are ignored
                // until it ends.
                setCountdownState(true);
                startCountdown();
                ToastHelper.showToast(activity.getString(R.string.me_verify_phone_success_msg),activity);
                super.onPostExecute(result);
            }
        }
    }

    /**
     * Schedules a tick every 1000 ms after a 1000 ms delay. The task's counter posts 60, 59 and so
     * on down to 0. The first number therefore shows one second after the send succeeds, and 0
     * arrives about 61 seconds in, when the handler ends the countdown.
     */
    private void startCountdown() {
        if (countdownTimer == null) {
            countdownTimer = new Timer();
        }
        countdownTimer.schedule(new TimerTask() {
            // The counter lives in the TimerTask, so each new countdown starts again from 60.
            int cd = 60;

            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 4097;
                // The post-decrement sends the current value and then lowers it. The message
                // passes from the Timer thread to the handler's thread.
                msg.obj = cd--;
                countdownHandler.sendMessage(msg);
            }
        }, 1000, 1000);
    }

    private Timer countdownTimer;

    /**
     * Created without a Looper argument, this Handler is bound to the thread that builds the page.
     * The view updates in handleMessage therefore run on that thread, not on the Timer thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 4097) {
                int countdown = (int) msg.obj;
                // Reaching 0 cancels the timer and restores the get-code label and hides the hint
                // text.
                if (countdown <= 0) {
                    stopCountdown();
                    setCountdownState(false);
                } else {
                    ViewVisibility.show(getCodeHintText);
                    getCodeButton.setText(Integer.toString(countdown));

                }
            }
        }
    };

    private void stopCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
            // Removing pending ticks stops a message that is already queued from showing a number
            // after the countdown has stopped.
            countdownHandler.removeMessages(4097);
        }
    }

    private void setCountdownState(boolean starting) {
        sending = starting;
        if (starting) {
            getCodeButton.setText(activity.getString(R.string.me_resend_code));
        } else {
            ViewVisibility.hide(getCodeHintText);

            getCodeButton.setText(activity.getString(R.string.me_get_verification_code));
        }
    }

    /**
     * Empty until a valid number requests a code. UpdatePhoneTask sends this value.
     */
    private String phoneNumber = "";

    private class UpdatePhoneTask extends AsyncTask<Void, Void, ReturnDefaultElement> {
        @Nullable
        @Override
        protected ReturnDefaultElement doInBackground(Void... voids) {
            if (isCancelled()) {
                return null;
            }
            APIXMediaUser api = new APIXMediaUser();
            return api.updatePhoneOrEmail(phoneNumber, "");

        }

        @Override
        protected void onPostExecute(ReturnDefaultElement elements) {
            // Stops the animation and clears submitting before any check, so every outcome lets
            // the user submit again.
            FrameAnimationUtils.stopFrameAnimation(loadingView);
            submitting = false;
            if (elements == null) {
                return;
            }
            if (isCancelled()) {
                return;
            }
            // A code taken over by ErrorDialogHandler ends here without dismissing the managed
            // dialogs, unlike in the other tasks.
            if (ErrorDialogHandler.handleErrorCode(activity, elements.resultCode)) {
                return;
            }
            if (elements.resultCode != 0) {
                ErrorCodeToast.showErrorCode(activity, elements.resultCode);
                return;
            }
            // The listener gets the field's current text, which differs from the saved phoneNumber
            // if the field was edited after the code request.
            if (listener != null) {
                listener.setPhone(phoneInput.getText().toString());
            }
            dismiss();
            super.onPostExecute(elements);

        }
    }

    /**
     * The listener may be left unset. UpdatePhoneTask then closes the dialog without reporting the
     * number.
     */
    public void setListener(AccountEditListener listener) {
        this.listener = listener;
    }
}
