/*
 * Shows a two-button confirmation with a message. The constructor binds the sure, cancel and
 * message views, and the chained setters fill them in. A click on either button closes the dialog,
 * and the sure button first calls the listener's dialogOk. onShow registers the dialog with
 * DialogManager under this class's name.
 */
package app.account.ui;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import dialog.BaseDialog;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.DialogManager;

public class ConfirmDialog extends BaseDialog {
    private ConfirmListener listener;
    private Button sureButton;
    private Button cancelButton;
    private TextView messageView;

    public ConfirmDialog(Activity activity, boolean cancelable, int layoutId) {
        super(activity, cancelable, layoutId);

        bindViews();
    }

    /**
     * Runs from the constructor, so the layout passed in must contain views with the ids sure,
     * cancel and message, because the setters below use these fields directly.
     */
    public void bindViews() {
        sureButton = dialog.findViewById(R.id.sure);
        sureButton.setOnClickListener(this);

        cancelButton = dialog.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);
        messageView = dialog.findViewById(R.id.message);
    }

    /**
     * Each setter returns this, so calls can be chained before onShow.
     */
    public ConfirmDialog setListener(ConfirmListener listener) {
        this.listener = listener;

        return this;
    }

    public ConfirmDialog setMessage(String message) {
        messageView.setText(message);

        return this;
    }

    public ConfirmDialog setCancelText(String cancelText) {
        cancelButton.setText(cancelText);

        return this;
    }

    public ConfirmDialog setSureText(String sureText) {
        sureButton.setText(sureText);

        return this;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.sure:
                if (listener != null) {
                    listener.dialogOk();
                }
                // falls through: the dialog closes after confirming too
            case R.id.cancel:
                dismiss();
                break;
            default:
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        DialogManager.getInstance().addDialog(ConfirmDialog.class.getName(), dialog);
    }

    public interface ConfirmListener {
        void dialogOk();
    }
}
