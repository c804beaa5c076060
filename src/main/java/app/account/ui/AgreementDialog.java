/*
 * Shows an agreement dialog with two buttons and a message set by setContent, and reports the
 * user's choice to an AgreementListener. Both buttons go to the same onClick, which tells them
 * apart by view id.
 */
package app.account.ui;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.ralvivo.pad.android.R;

public class AgreementDialog extends dialog.BaseDialog {

    private TextView agreeButton;
    private TextView disagreeButton;
    /**
     * The base constructor must create the dialog before initViews looks up its child views.
     */
    public AgreementDialog(Activity activity, boolean cancelable, int layoutId) {
        super(activity, cancelable, layoutId);
        initViews();
    }

    private TextView productMsg;
    private AgreementListener listener;
    public interface AgreementListener {
        public void onAgree();
        public void onDisagree();

    }

    @Override
    public void unregisterPage() {

    }

    @Override
    public void registerPage() {
        super.registerPage();

    }


    public void initViews() {
        productMsg = (TextView) dialog.findViewById(R.id.product_msg);
        agreeButton = (TextView) dialog.findViewById(R.id.agree);
        disagreeButton = (TextView) dialog.findViewById(R.id.disagree);
        if (agreeButton != null) {
            agreeButton.setOnClickListener(this);
        }
        if (disagreeButton != null) {
            disagreeButton.setOnClickListener(this);
        }
        
    }

    /**
     * The layout must contain the product_msg view, because its text is set without a null check.
     * The listener may be null.
     */
    public void setContent(String productMsg, AgreementListener listener) {
        this.productMsg.setText(productMsg);
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.agree:
                // When a listener is set, closing the dialog after agree is left to the listener.
                // Without one, the dialog closes itself.
                if (listener != null) {
                    listener.onAgree();
                }else{
                    dismiss();
                }
                break;
            case R.id.disagree:
                if (listener != null) {
                    listener.onDisagree();
                }
                dismiss();
                break;
        }
        super.onClick(v);
    }
}
