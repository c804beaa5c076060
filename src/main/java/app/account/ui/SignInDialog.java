/*
 * Shows a prompt whose sign-in button closes the dialog and opens LoginActivity. Before leaving,
 * it sets ErrorDialogHandler.dialogShowing to true. The host activity is then finished unless it
 * is a HomeActivity, which stays open beneath the login screen.
 */
package app.account.ui;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.activity.HomeActivity;
import com.ralvivo.pad.android.activity.LoginActivity;
import com.ralvivo.pad.android.utils.ActivityLauncher;
import com.ralvivo.pad.android.utils.ErrorDialogHandler;

import dialog.BaseDialog;

public class SignInDialog extends BaseDialog {

    private TextView signInButton;

    public SignInDialog(Activity activity, boolean dismiss, int layoutId) {
        super(activity, dismiss, layoutId);
        initView();
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onShow() {
        super.onShow();
    }

    public void initView() {
        signInButton = dialog.findViewById(R.id.sign_in_btn);
        signInButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sign_in_btn) {
            ErrorDialogHandler.dialogShowing = true;
            dismiss();
            ActivityLauncher.start(activity, LoginActivity.class);
            if (!(activity instanceof HomeActivity)) {
                activity.finish();
            }
        }

        super.onClick(v);
    }
}
