/*
 * Redeems a code the user types. Submit runs RedeemCodeCheckTask, which queries the product for
 * the code. If the product's billing type is "1", an AgreementDialog must be accepted first; any
 * other type starts RedeemProductTask right away. RedeemProductTask opens RedeemChooseActivity
 * when the server returns contents to pick from, and otherwise shows a success toast. The
 * requesting flag and the loading animation span only the redeem request, not the check.
 */
package app.account.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.activity.RedeemChooseActivity;
import com.ralvivo.pad.android.utils.DialogManager;
import com.ralvivo.pad.android.utils.ErrorCodeToast;
import com.ralvivo.pad.android.utils.ErrorDialogHandler;
import com.ralvivo.pad.android.utils.FrameAnimationUtils;
import com.ralvivo.pad.android.utils.ToastHelper;
import com.tellato.xmedia.elements.ElementContentInfo;
import com.tellato.xmedia.elements.ReturnDefaultElement;
import com.tellato.xmedia.requester.XMediaProductImp;

import dialog.BaseDialog;

import java.util.ArrayList;

public class RedeemCodeDialog extends BaseDialog {

    private EditText codeEdit;
    private TextView submitText;
    private ImageView loadingView;
    private Activity hostActivity;
    /**
     * Set just before RedeemProductTask starts and cleared when it finishes or the check reports a
     * generic error; while it is set, a second check result or agree tap returns without starting
     * another redemption.
     */
    private boolean requesting = false;

    public RedeemCodeDialog(Activity activity, boolean needDismiss, int layoutId) {
        super(activity, needDismiss, layoutId);
        this.hostActivity = activity;
        initView();
    }

    @Override
    public void onHide() {
        DialogManager.getInstance().removeDialog(RedeemCodeDialog.class.getName());
    }

    @Override
    public void onShow() {
        super.onShow();
        DialogManager.getInstance().addDialog(RedeemCodeDialog.class.getName(), dialog);
    }

    public void initView() {
        codeEdit = dialog.findViewById(R.id.redeem_code);
        submitText = dialog.findViewById(R.id.redeem_submit);
        loadingView = dialog.findViewById(R.id.loading_view);
        submitText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.redeem_submit) {
            String code = codeEdit.getText().toString();
            // An empty code returns before BaseDialog's onClick runs.
            if (code.isEmpty()) {
                ToastHelper.showToast(hostActivity.getString(R.string.me_please_input_code), hostActivity);
                return;
            }
            // Every submit tap starts a new check; only the redeem step that follows is guarded by
            // requesting.
            new RedeemCodeCheckTask().execute(code);
        }
        super.onClick(v);
    }

    private class RedeemCodeCheckTask extends AsyncTask<String, Void, ReturnDefaultElement> {

        @Override
        protected ReturnDefaultElement doInBackground(String... strings) {
            XMediaProductImp productImp = new XMediaProductImp();
            String code = strings[0];
            return productImp.queryRedeemCodeCheckProduct(strings[0]);
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement element) {
            // When handleErrorCode returns true, DialogManager.dismissAll is called and the result
            // is not examined further.
            if (element != null && ErrorDialogHandler.handleErrorCode(hostActivity, element.resultCode)) {
                DialogManager.getInstance().dismissAll();
                return;
            }

            // Codes 1069 and 6009 get their own messages; any other non-zero code goes to
            // ErrorCodeToast.
            if (element != null && element.resultCode == 1069) {
                ToastHelper.showToast(hostActivity.getString(R.string.me_exchange_error_1069), hostActivity);
                return;
            }

            if (element != null && element.resultCode == 6009) {
                ToastHelper.showToast(hostActivity.getString(R.string.me_exchange_error_6009), hostActivity);
                return;
            }

            if (element != null && element.resultCode != 0) {
                ErrorCodeToast.showErrorCode(hostActivity, element.resultCode);
                requesting = false;
                return;
            }

            if (element != null && element.resultCode == 0) {
                // Billing type "1" asks the user to confirm before redeeming
                if (element.billingType.equals("1")) {
                    AgreementDialog agreementDialog = new AgreementDialog(hostActivity, true, R.layout.product_tip_layout);
                    agreementDialog.setContent(hostActivity.getString(R.string.me_redeem_code_update_tips), new AgreementDialog.AgreementListener() {
                        @Override
                        public void onAgree() {
                            // requesting is tested when the user agrees, not when the agreement
                            // dialog opens, so an agree tap during a running redemption does
                            // nothing.
                            if (requesting) {
                                return;
                            }
                            requesting = true;
                            FrameAnimationUtils.startFrameAnimation(loadingView);
                            // The code is read from the field again at agree time, so what is
                            // redeemed is whatever the field holds at that moment, not necessarily
                            // the checked text.
                            String code = codeEdit.getText().toString();

                            agreementDialog.dismiss();
                            new RedeemProductTask().execute(code);
                        }

                        @Override
                        public void onDisagree() {
                        }
                    });
                    agreementDialog.onShow();
                } else {
                    if (requesting) {
                        return;
                    }
                    requesting = true;
                    FrameAnimationUtils.startFrameAnimation(loadingView);
                    String code = codeEdit.getText().toString();
                    new RedeemProductTask().execute(code);
                }
            }
            super.onPostExecute(element);
        }
    }

    private class RedeemProductTask extends AsyncTask<String, Void, ReturnDefaultElement> {
        /**
         * Keeps the redeem code passed to execute, which is forwarded as the ticket extra to
         * RedeemChooseActivity.
         */
        String ticket = "";

        @Override
        protected ReturnDefaultElement doInBackground(String... strings) {
            XMediaProductImp productImp = new XMediaProductImp();
            ticket = strings[0];
            return productImp.queryRedeemCodeProduct(strings[0], "");
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement element) {
            // Stopped before any branch so the loading animation ends on every outcome that
            // reaches onPostExecute.
            FrameAnimationUtils.stopFrameAnimation(loadingView);
            if (element != null && ErrorDialogHandler.handleErrorCode(hostActivity, element.resultCode)) {
                DialogManager.getInstance().dismissAll();
                return;
            }

            // Code 0 with a non-empty contents list hands the choice to RedeemChooseActivity. Code
            // 0 with no contents falls through to the success toast below.
            if (element != null && element.resultCode == 0) {
                ArrayList<ElementContentInfo> contentInfos = element.contents;
                if (contentInfos != null && !contentInfos.isEmpty()) {
                    requesting = false;
                    Intent intent = new Intent(hostActivity, RedeemChooseActivity.class);
                    intent.putExtra("ticket", ticket);
                    intent.putExtra("contents", element.contents);
                    hostActivity.startActivity(intent);
                    return;
                }
            }
            if (element != null && element.resultCode != 0) {
                ErrorCodeToast.showErrorCode(hostActivity, element.resultCode);
                requesting = false;
                return;
            }
            ToastHelper.showToast(hostActivity.getString(R.string.me_exchange_success_msg), hostActivity);
            requesting = false;
            super.onPostExecute(element);
        }
    }
}
