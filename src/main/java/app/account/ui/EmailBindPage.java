/*
 * Binds an e-mail address in two server steps: a get-code tap asks the server to send a code to
 * the typed address, and a submit with that code checks it and, if it passes, stores the address.
 * Clicks are validated on the main thread, the calls run in EmailTask on the shared thread pool,
 * and its result picks the toast, the resend countdown or the hand-off to the listener. The
 * countdown's Disposable is shared state: while set it blocks a new code request, and it is
 * cleared when the countdown finishes or the page hides.
 */
package app.account.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.CountdownTimer;
import com.ralvivo.pad.android.utils.DialogManager;
import com.ralvivo.pad.android.utils.ErrorCodeToast;
import com.ralvivo.pad.android.utils.ErrorDialogHandler;
import com.ralvivo.pad.android.utils.FrameAnimationUtils;
import com.ralvivo.pad.android.utils.ToastHelper;
import com.ralvivo.pad.android.utils.UserSession;
import com.ralvivo.pad.android.utils.ViewVisibility;
import com.tellato.xmedia.acpi.APIXMediaUser;
import com.tellato.xmedia.elements.ReturnDefaultElement;

import dialog.BaseDialog;
import io.reactivex.disposables.Disposable;
import listener.AccountEditListener;

/**
 * E-mail binding (me_change_email_layout), the e-mail counterpart of PhoneVerifyPage: a code is
 * sent to the address, and once it checks the address is bound and goes back to the profile page.
 */
public class EmailBindPage extends BaseDialog {

    private EditText emailInput, codeInput;
    private TextView getCodeButton, getCodeLabel;
    private ImageView loadingView;
    /**
     * Non-null only while the resend countdown runs.
     */
    private Disposable countdown;
    /**
     * Receives the bound address; if unset, success just closes the page.
     */
    private AccountEditListener listener;

    public EmailBindPage(Activity activity, boolean cancelable, int layoutId) {
        super(activity, cancelable, layoutId);
        emailInput = dialog.findViewById(R.id.email_name);
        codeInput = dialog.findViewById(R.id.email_code);
        getCodeButton = dialog.findViewById(R.id.email_get_code);
        getCodeLabel = dialog.findViewById(R.id.email_get_code_text);
        loadingView = dialog.findViewById(R.id.loading_view);
        // Both buttons go through onClick, which tells them apart by view id.
        getCodeButton.setOnClickListener(this);
        dialog.findViewById(R.id.email_submit).setOnClickListener(this);
    }

    public void setListener(AccountEditListener listener) {
        this.listener = listener;
    }

    @Override
    public void onHide() {
        // Stopping here means a reopened page starts with no timer running and the get-code text
        // restored.
        stopCountdown();
        DialogManager.getInstance().removeDialog(EmailBindPage.class.getName());
    }

    @Override
    public void onShow() {
        super.onShow();
        DialogManager.getInstance().addDialog(EmailBindPage.class.getName(), dialog);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both fields are read and trimmed on every click, so spaces around the address or code
        // are ignored.
        String email = emailInput.getText().toString().trim();
        String code = codeInput.getText().toString().trim();
        if (id == R.id.email_get_code || id == R.id.email_submit) {
            if (email.isEmpty()) {
                ToastHelper.showToast(activity.getString(R.string.me_email_is_empty), activity);
            } else if (!UserSession.isValidEmail(email)) {
                ToastHelper.showToast(activity.getString(R.string.me_input_email_error), activity);
            } else if (id == R.id.email_get_code ? countdown == null : !code.isEmpty()) {
                FrameAnimationUtils.startFrameAnimation(loadingView);
                // A null code tells EmailTask to request a code instead of checking one.
                new EmailTask(email, id == R.id.email_get_code ? null : code).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        super.onClick(v);
    }

    private void startCountdown() {
        // Counts down from 60 in steps of 1, each tick putting the remaining count on the get-code
        // button.
        CountdownTimer.startCountdown(60, 1, activity, new CountdownTimer.CountdownListener() {
            @Override
            public void onSubscribe(Disposable d) {
                // Kept so the get-code guard and stopCountdown can see and end the running timer.
                countdown = d;
            }

            @Override
            public void onTick(long seconds) {
                ViewVisibility.show(getCodeLabel);
                getCodeButton.setText(Long.toString(seconds));
            }

            @Override
            public void onFinished() {
                // Ending the countdown allows a new code request.
                stopCountdown();
            }
        });
    }

    private void stopCountdown() {
        if (countdown != null) {
            countdown.dispose();
            countdown = null;
        }
        ViewVisibility.hide(getCodeLabel);
        // After any stop the button shows the get-code text again.
        getCodeButton.setText(activity.getString(R.string.me_get_verification_code));
    }

    /** With no code it asks for one (purpose 0: a free address); with a code it checks it and binds. */
    private class EmailTask extends AsyncTask<Void, Void, ReturnDefaultElement> {
        /**
         * A null code means request mode, set once by the constructor.
         */
        private final String email, code;

        EmailTask(String email, String code) {
            this.email = email;
            this.code = code;
        }

        @Override
        protected ReturnDefaultElement doInBackground(Void... voids) {
            APIXMediaUser api = new APIXMediaUser();
            if (code == null) {
                return api.getPhoneOrEmailCode(email, "", 0);
            }
            ReturnDefaultElement checked = api.checkPhoneOrEmailCode(email, code);
            // The address is stored only if the check returns 0; otherwise the check's own result
            // goes to onPostExecute, so one result path serves both calls.
            return checked.resultCode != 0 ? checked : api.updatePhoneOrEmail("", email);
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement result) {
            FrameAnimationUtils.stopFrameAnimation(loadingView);
            // A code ErrorDialogHandler takes on closes every dialog registered with
            // DialogManager, this one included.
            if (ErrorDialogHandler.handleErrorCode(activity, result.resultCode)) {
                DialogManager.getInstance().dismissAll();
            } else if (code == null) {
                // 0 gives the sent message, 1000 the invalid-address message and any other code
                // the generic failure, e.g. 1000 shows me_verify_email_invalid and starts no
                // countdown.
                int message = result.resultCode == 0 ? R.string.me_verify_email_success_msg
                        : result.resultCode == 1000 ? R.string.me_verify_email_invalid : R.string.me_get_code_fail;
                ToastHelper.showToast(activity.getString(message), activity);
                if (result.resultCode == 0) {
                    // Set before startCountdown; the first tick then replaces it with the count.
                    getCodeButton.setText(activity.getString(R.string.me_resend_code));
                    startCountdown();
                }
            } else if (result.resultCode != 0) {
                ErrorCodeToast.showErrorCode(activity, result.resultCode);
            } else {
                if (listener != null) {
                    // The listener gets the address before the page closes.
                    listener.setEmail(email);
                }
                dismiss();
            }
        }
    }
}
