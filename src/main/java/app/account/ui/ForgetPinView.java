/*
 * Shows the stored mobile number, and when submit is pressed asks the server through getPinCode to
 * send the PIN, closing the dialog on a zero result. A submitting flag keeps only one request in
 * flight, and the view registers with DialogManager while shown so that handled error codes can
 * close it.
 */
package app.account.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.AppSettings;
import com.ralvivo.pad.android.utils.DialogManager;
import com.ralvivo.pad.android.utils.ErrorCodeToast;
import com.ralvivo.pad.android.utils.ErrorDialogHandler;
import com.ralvivo.pad.android.utils.ToastHelper;
import com.tellato.xmedia.acpi.APIXMediaUser;
import com.tellato.xmedia.elements.ReturnDefaultElement;

import dialog.BaseDialog;

public class ForgetPinView extends BaseDialog {

    private TextView phoneText;
    private TextView submitButton;

    /**
     * Set by the submit click and cleared first thing in onPostExecute, so the user can try again
     * after any outcome.
     */
    private boolean submitting = false;

    public ForgetPinView(Activity context, boolean isFullscreen, int layoutRes) {
        super(context, isFullscreen, layoutRes);
        initViews();
    }

    @Override
    public void onHide() {
        DialogManager.getInstance().removeDialog(ForgetPinView.class.getName());
    }

    @Override
    public void onShow() {
        super.onShow();
        DialogManager.getInstance().addDialog(ForgetPinView.class.getName(), dialog);
    }

    public void initViews() {

        submitButton = (TextView) dialog.findViewById(R.id.forget_pin_submit);
        phoneText = (TextView) dialog.findViewById(R.id.forget_pin_phone_number);

        submitButton.setOnClickListener(this);

        // Read once at construction, so a later change to the stored mobile only shows in a newly
        // built view.
        phoneText.setText(AppSettings.getInstance().getUserMobile());

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.forget_pin_submit:
                // With parent lock off, a me_pin_lock toast is shown and no request is made.
                if(!AppSettings.getInstance().isParentLock()) {
                    ToastHelper.showToast(context.getString(R.string.me_pin_lock), context);
                    return;
                }
                if (submitting) {
                    return;
                }

                submitting = true;
                new RequestPinTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                break;
            default:
                break;
        }

        super.onClick(v);
    }

    private class RequestPinTask extends AsyncTask<Void, Void, ReturnDefaultElement> {

        @Override
        protected ReturnDefaultElement doInBackground(Void... name) {

            APIXMediaUser userApi = new APIXMediaUser();
            // The request carries only the literal argument "0"; no number from this view is
            // passed.
            return userApi.getPinCode("0");
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement result) {
            submitting = false;

            // A code handled by ErrorDialogHandler closes every registered dialog. Any other
            // non-zero code shows a toast and keeps this dialog open. A null result keeps this
            // dialog open so the request can be retried.
            if (result == null) {
                return;
            }

            if (result != null && ErrorDialogHandler.handleErrorCode(context, result.resultCode)) {
                DialogManager.getInstance().dismissAll();
                return;
            }

            if (result != null && result.resultCode != 0) {
                ErrorCodeToast.showErrorCode(context, result.resultCode);
                return;
            }

            ToastHelper.showToast(context.getString(R.string.me_forgot_pin_sms_success), context);

            dismiss();

            super.onPostExecute(result);
        }

    }


}
