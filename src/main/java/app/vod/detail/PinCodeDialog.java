/*
 * A PIN entry dialog that checks the typed code against the PIN stored in app settings. It reports
 * success or cancel through PinCodeListener and can open a separate forgotten-PIN dialog. Callers
 * set the title, the tip and the listener after construction; initViews runs in the constructor,
 * so those setters are safe to call straight away.
 */
package app.vod.detail;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import app.account.ui.ForgetPinView;
import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.AppSettings;
import com.ralvivo.pad.android.utils.ToastHelper;
import com.ralvivo.pad.android.view.VerifyCodeView;

import dialog.BaseDialog;

/******************************************************************************
 * file name		: PinCodeDialog.java
 * description		: pin码输入弹出框
 *
 ******************************************************************************/
public class PinCodeDialog extends BaseDialog {

    private VerifyCodeView codeInput;
    private TextView forgetPinLink;
    private TextView submitButton;
    private TextView titleText;
    private TextView tipText;
    private PinCodeListener listener;
    private ForgetPinView forgotPinDialog;

    public PinCodeDialog(Activity activity, boolean isNeedShowBackground, int rid) {
        super(activity, isNeedShowBackground, rid);
        initViews();
    }

    @Override
    public void dismiss() {
        codeInput.clearContent();
        super.dismiss();
    }

    public void initViews() {
        dialog.findViewById(R.id.pin_bg);
        codeInput = (VerifyCodeView) dialog.findViewById(R.id.pin_code);
        forgetPinLink = (TextView) dialog.findViewById(R.id.forget_pin_code);
        submitButton = (TextView) dialog.findViewById(R.id.pin_submit);
        titleText = (TextView) dialog.findViewById(R.id.title);
        tipText = (TextView) dialog.findViewById(R.id.pin_tip_text);

        submitButton.setOnClickListener(this);
        forgetPinLink.setOnClickListener(this);
    }

    public void setTipText(String text) {
        tipText.setText(text);
    }

    public void setTitleText(String text) {
        titleText.setText(text);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_close:
            case R.id.dialog_back:
                if (listener != null) {
                    listener.onCancel();
                }
                break;
            case R.id.pin_submit:
                // The stored PIN is read fresh on every submit, so a PIN changed elsewhere takes
                // effect without rebuilding the dialog.
                String pin = AppSettings.getInstance().getPin();
                String inputPin = codeInput.getEditContent();
                // With no readable input the click is ignored: no toast and no callback.
                if (inputPin == null) {
                    return;
                }
                // Exact string match. On success the listener runs before dismiss, so the input is
                // still filled during onSuccess.
                if (inputPin.equals(pin)) {
                    if (listener != null) {
                        listener.onSuccess();
                    }
                    dismiss();
                } else {
                    // On a wrong PIN the dialog stays open and keeps the typed digits.
                    ToastHelper.showToast(activity.getString(R.string.me_input_pin_error), activity);
                }
                break;
            case R.id.forget_pin_code:
                if (forgotPinDialog != null) {
                    forgotPinDialog = null;
                }
                // Each click builds a new forgotten-PIN dialog; the previous one, if any, is only
                // dropped from the field.
                forgotPinDialog = new ForgetPinView(activity, true, R.layout.me_forgot_pin_layout);
                forgotPinDialog.show();
                break;
            default:
                break;
        }
    }

    public void setOnListener(PinCodeListener listener) {
        this.listener = listener;
    }

    public interface PinCodeListener {
        void onSuccess();

        void onCancel();
    }
}
