/*
 * A sign-in prompt dialog that opens the login screen when its button is pressed and decides on
 * dismissal whether the hosting activity finishes or goes back. The clicked flag links the button
 * handler to the dismiss listener. onReset clears the flag so a reused dialog starts over.
 */
package app.vod.detail;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.activity.LoginActivity;
import com.ralvivo.pad.android.utils.ActivityLauncher;
import com.ralvivo.pad.android.utils.ViewVisibility;

import dialog.BaseDialog;

/******************************************************************************
 * file name		: LoginDialog.java
 * description		: 登录弹出框
 *
 ******************************************************************************/
public class LoginDialog extends BaseDialog {

    private TextView signInButton;
    private OnSignInListener listener;
    private boolean clicked = false;
    /**
     * False with the three-argument constructor, so in that case dismissal always goes back
     * instead of finishing.
     */
    private boolean finishOnDismiss;

    public LoginDialog(Activity activity, boolean isNeedShowBackground, int rid) {
        super(activity, isNeedShowBackground, rid);
        initViews();
    }

    public LoginDialog(Activity activity, boolean isNeedShowBackground, int rid, boolean finishOnDismiss) {
        super(activity, isNeedShowBackground, rid);
        this.finishOnDismiss = finishOnDismiss;
        initViews();
    }

    private void onCloseClick(View v){
        dismiss();
    }

    @Override
    public void onReset() {
        super.onReset();
        clicked = false;
    }

    public void initViews(){
        signInButton = (TextView) dialog.findViewById(R.id.sign_in_btn);
        View closeButton = dialog.findViewById(R.id.dialog_close);
        closeButton.setOnClickListener(v -> onCloseClick(v));
        signInButton.setOnClickListener(this);
        ViewVisibility.show(dialog.findViewById(R.id.not_sign_in_bg));

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The activity is finished only when the dialog closes without a sign-in click and
                // finishOnDismiss was requested; in every other case it goes back.
                if (!clicked && finishOnDismiss) {
                    activity.finish();
                } else {
                    activity.onBackPressed();
                }
            }
        });
    }

    public void setListener(OnSignInListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sign_in_btn) {
            // Set before dismiss() so that the dismiss listener, when it fires, sees the sign-in
            // and goes back instead of finishing.
            clicked = true;
            ActivityLauncher.startWithShowFlag(activity, LoginActivity.class, true);
            if (listener != null) {
                listener.onSignIn();
            }
            dismiss();
        }
        // Reached for every click, including the sign-in button after the dialog has been
        // dismissed.
        super.onClick(v);
    }

    public interface OnSignInListener {
        void onSignIn();
    }
}
