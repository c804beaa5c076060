/*
 * Shows a sign-out confirmation dialog that reports a tap on its confirm button to the listener
 * set through setListener, and registers itself with DialogManager while shown.
 */
package app.account.ui;

import android.app.Activity;
import android.view.View;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.DialogManager;
import dialog.BaseDialog;

public class SignOutDialog extends BaseDialog {
    private SignOutListener listener;
    public SignOutDialog(Activity activity, boolean cancelable, int layoutId) {
        super(activity, cancelable, layoutId);
        initViews();
    }

    @Override
    public void onHide() {
        DialogManager.getInstance().removeDialog(SignOutDialog.class.getName());
    }

    @Override
    public void show() {
        super.show();
        DialogManager.getInstance().addDialog(SignOutDialog.class.getName(), dialog);
    }

    public void initViews() {
        dialog.findViewById(R.id.sign_out_sure).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Without a listener a confirm tap does nothing here beyond passing the click on to
        // BaseDialog.onClick.
        if (id == R.id.sign_out_sure) {
            if (listener != null) {
                listener.dialogOk();
            }
        }
        super.onClick(v);
    }

    public void setListener(SignOutListener listener) {
        this.listener = listener;
    }

    public interface SignOutListener {
        void dialogOk();
    }
}
