/*
 * Shows the user's profile, collects edits from child pages, and sends them to the server in one
 * update call. onShow loads the stored values from AppSettings into both the labels and the
 * pending fields. Each child page reports a new value through dialogListener, which updates the
 * matching label and field. The submit click runs SubmitProfileTask, which calls update with the
 * pending values and, on a zero result, writes them back to AppSettings, posts a
 * ChannelScheduleState event and dismisses.
 */
package app.account.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.AppSettings;
import com.ralvivo.pad.android.utils.ChannelScheduleState;
import com.ralvivo.pad.android.utils.DialogManager;
import com.ralvivo.pad.android.utils.ErrorCodeToast;
import com.ralvivo.pad.android.utils.ErrorDialogHandler;
import com.ralvivo.pad.android.utils.FrameAnimationUtils;
import com.tellato.xmedia.acpi.APIXMediaUser;
import com.tellato.xmedia.elements.ReturnDefaultElement;

import dialog.BaseDialog;
import listener.AccountEditListener;

public class ProfileEditView extends BaseDialog {

    /**
     * The nickname, email and phone pages are rebuilt on every click, so they open fresh; the
     * birthday and gender pages are created once and reused, keeping whatever state they hold.
     */
    private NickNamePage nickNameDialog;
    private EmailBindPage emailDialog;
    private PhoneVerifyPage phoneDialog;
    private BirthdayPicker birthDialog;
    private GenderPage genderDialog;

    private View nickNameRow, emailRow, phoneRow, birthRow, genderRow;

    private TextView userNoText, nickNameText, emailText, phoneText, birthText, genderText;

    /**
     * These are the pending values sent on submit. onShow reloads nickName, email, phone, birth and isMale
     * from AppSettings, so edits that were not submitted are dropped the next time the view is
     * shown.
     */
    private String nickName = "", email = "", phone = "", birth = "";
    private boolean isMale = true;

    private ImageView loadingView;

    public ProfileEditView(Activity context, boolean isFullScreen, int layoutRes) {
        super(context, isFullScreen, layoutRes);
        initViews();
    }

    @Override
    public void onHide() {
        DialogManager.getInstance().removeDialog(ProfileEditView.class.getName());
    }

    @Override
    public void onShow() {
        super.onShow();

        AppSettings info = AppSettings.getInstance();

        nickName = info.getNickname();
        phone = info.getUserMobile();
        email = info.getUserEmail();
        birth = info.getBirthday();
        isMale = info.isMale();

        nickNameText.setText(info.getNickname());
        emailText.setText(info.getUserEmail());
        phoneText.setText(info.getUserMobile());
        // An empty stored birthday leaves the label's existing text in place.
        if (!birth.isEmpty()) {
            birthText.setText(birth);
        }

        if (info.isMale()) {
            genderText.setText(context.getString(R.string.me_male));
        } else {
            genderText.setText(context.getString(R.string.me_female));
        }

        // Registering under the class name lets DialogManager.dismissAll, called on handled error
        // codes, close this view; onHide removes the same key.
        DialogManager.getInstance().addDialog(ProfileEditView.class.getName(), dialog);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_nick_name:
                if (nickNameDialog != null) {
                    nickNameDialog = null;
                }
                nickNameDialog = new NickNamePage(context, true, R.layout.me_change_nickname_layout);
                nickNameDialog.setListener(dialogListener);
                nickNameDialog.onShow();
                break;
            case R.id.edit_email_address:
                if (emailDialog != null) {
                    emailDialog = null;
                }
                emailDialog = new EmailBindPage(context, true, R.layout.me_change_email_layout);
                emailDialog.setListener(dialogListener);
                emailDialog.onShow();
                break;
            case R.id.edit_phone_number:
                if (phoneDialog != null) {
                    phoneDialog = null;
                }
                phoneDialog = new PhoneVerifyPage(context, true, R.layout.me_change_phone_layout);
                phoneDialog.setListener(dialogListener);
                phoneDialog.onShow();
                break;
            case R.id.edit_birth:
                if (birthDialog == null) {
                    birthDialog = new BirthdayPicker(context, true, R.layout.me_change_birth_layout);
                    birthDialog.setListener(dialogListener);
                }
                birthDialog.onShow();
                break;
            case R.id.edit_gender:
                if (genderDialog == null) {
                    genderDialog = new GenderPage(context, true, R.layout.me_change_male_layout);
                    genderDialog.setListener(dialogListener);
                }
                genderDialog.onShow();
                break;
            case R.id.edit_submit:
                // The animation is stopped in onPostExecute on every path.
                FrameAnimationUtils.startFrameAnimation(loadingView);
                new SubmitProfileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            default:
                break;
        }

        super.onClick(v);
    }

    private class SubmitProfileTask extends AsyncTask<Void, Void, ReturnDefaultElement> {

        @Override
        protected ReturnDefaultElement doInBackground(Void... params) {
            APIXMediaUser userApi = new APIXMediaUser();

            // Both branches send the same fields and differ only in the birthday argument, which
            // is "" when birth is null or empty. Gender is sent as 1 for male and 2 otherwise.
            if (TextUtils.isEmpty(birth)) {
                return userApi.update(phone, email, "",
                        isMale ? 1 : 2, "", "", nickName, "");
            } else {
                return userApi.update(phone, email, "",
                        isMale ? 1 : 2, birth, "", nickName, "");
            }

        }

        @Override
        protected void onPostExecute(ReturnDefaultElement result) {
            FrameAnimationUtils.stopFrameAnimation(loadingView);

            // Order matters here. A code handled by ErrorDialogHandler closes every registered
            // dialog and stops. Any other non-zero code only shows a toast and leaves the pending
            // values unsaved. A null result stops here and leaves the pending values unsaved.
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

            // Only a zero result reaches here, so AppSettings changes only after the server has
            // accepted the update. Sex is stored as the string "1" or "2", matching the numeric
            // code that was sent.
            AppSettings info = AppSettings.getInstance();
            info.setUserMobile(phone);
            info.setUserEmail(email);
            info.setNickname(nickName);
            info.setBirthday(birth);
            info.setSex(isMale ? "1" : "2");

            // Posted on the default EventBus with an empty argument and favorite set to true, so
            // ChannelScheduleState subscribers hear of the change once the profile is saved.
            ChannelScheduleState event = new ChannelScheduleState("");
            event.setFavorite(true);
            org.greenrobot.eventbus.EventBus.getDefault().post(event);

            dismiss();
            super.onPostExecute(result);
        }

    }

    /**
     * Callbacks handed to each child page. Each one changes only a label and its pending field;
     * nothing is saved until a submit succeeds.
     */
    private AccountEditListener dialogListener = new AccountEditListener() {

        @Override
        public void setPhone(String s) {
            phoneText.setText(s);
            phone = s;
        }

        @Override
        public void setNickName(String s) {
            nickNameText.setText(s);
            nickName = s;
        }

        @Override
        public void setMale(boolean male) {
            isMale = male;
            if (male) {
                genderText.setText(context.getString(R.string.me_male));
            } else {
                genderText.setText(context.getString(R.string.me_female));
            }
        }

        @Override
        public void setEmail(String s) {
            emailText.setText(s);
            email = s;
        }

        @Override
        public void setBirth(String s) {
            birthText.setText(s);
            birth = s;
        }
    };

    /**
     * Called once from the constructor; wires the five rows and the submit button to onClick. The
     * user id label is set only here, not in onShow.
     */
    public void initViews() {

        nickNameRow = dialog.findViewById(R.id.edit_nick_name);
        emailRow = dialog.findViewById(R.id.edit_email_address);
        phoneRow = dialog.findViewById(R.id.edit_phone_number);
        birthRow = dialog.findViewById(R.id.edit_birth);
        genderRow = dialog.findViewById(R.id.edit_gender);

        userNoText = (TextView) dialog.findViewById(R.id.edit_user_no_text);
        nickNameText = (TextView) dialog.findViewById(R.id.edit_nick_name_text);
        emailText = (TextView) dialog.findViewById(R.id.edit_email_address_text);
        phoneText = (TextView) dialog.findViewById(R.id.edit_phone_number_text);
        birthText = (TextView) dialog.findViewById(R.id.edit_birth_text);
        genderText = (TextView) dialog.findViewById(R.id.edit_gender_text);

        loadingView = (ImageView) dialog.findViewById(R.id.loading_view);

        userNoText.setText(AppSettings.getInstance().getUserId());

        dialog.findViewById(R.id.edit_submit).setOnClickListener(this);

        nickNameRow.setOnClickListener(this);
        emailRow.setOnClickListener(this);
        phoneRow.setOnClickListener(this);
        birthRow.setOnClickListener(this);
        genderRow.setOnClickListener(this);

    }

}
