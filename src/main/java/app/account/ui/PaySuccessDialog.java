package app.account.ui;

import android.app.Activity;
import android.view.View;

import com.ralvivo.pad.android.R;

import dialog.BaseDialog;

/**
 * Tells the user the purchase went through; its one button hands over to the listener, which
 * closes the dialog or the purchase screen.
 */
public class PaySuccessDialog extends BaseDialog {
    private PaySuccessListener listener;

    public PaySuccessDialog(Activity activity, boolean cancelable, int layoutId) {
        super(activity, cancelable, layoutId);
        dialog.findViewById(R.id.pay_success_sure).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.pay_success_sure && listener != null) {
            listener.dialogOk();
        }
        super.onClick(v);
    }

    public void setListener(PaySuccessListener listener) {
        this.listener = listener;
    }

    public interface PaySuccessListener {
        void dialogOk();
    }
}
