/*
 * Shows the app settings: the version and device id as read-only text, three on/off switches
 * stored in AppSettings, and rows that open the language and background dialogs. bindViews sets
 * each switch's icon once from its stored value. onClick then flips the stored value and the icon
 * together so they stay in step. The dialog registers with DialogManager under its class name when
 * shown and removes that entry when hidden.
 */
package app.account.ui;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import dialog.BaseDialog;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.AppSettings;
import com.ralvivo.pad.android.utils.DeviceUtil;
import com.ralvivo.pad.android.utils.DialogManager;

public class SettingsDialog extends BaseDialog {
    private TextView versionText;
    private TextView macText;
    private View languageRow;
    private View backgroundRow;
    private ImageView noticeCheck;
    private ImageView skipIntroCheck;
    private ImageView videoCheck;

    private LanguagePage languageDialog;
    private ThemeSelector backgroundDialog;

    public SettingsDialog(Activity activity, boolean cancelable, int layoutId) {
        super(activity, cancelable, layoutId);

        bindViews();
    }

    /**
     * The state is shown only through the background resource: the open icon for true and the
     * close icon for false.
     */
    private void setCheckImage(ImageView imageView, boolean isOpen) {
        imageView.setBackgroundResource(isOpen ? R.mipmap.me_open_btn : R.mipmap.me_close_btn);
    }

    @Override
    public void onHide() {
        // Uses the same key as onShow, so showing and hiding act on the same DialogManager entry.
        DialogManager.getInstance().removeDialog(SettingsDialog.class.getName());
    }

    @Override
    public void onShow() {
        super.onShow();
        DialogManager.getInstance().addDialog(SettingsDialog.class.getName(), dialog);
    }

    /**
     * Runs from the constructor, so the layout must provide every id looked up here. It also makes
     * this dialog the click listener for the two rows and the three switches.
     */
    public void bindViews() {
        versionText = dialog.findViewById(R.id.settings_version_code);
        macText = dialog.findViewById(R.id.settings_device_mac);
        languageRow = dialog.findViewById(R.id.settings_language);
        backgroundRow = dialog.findViewById(R.id.settings_background_color);
        noticeCheck = dialog.findViewById(R.id.settings_allow_notice_check_btn);
        videoCheck = dialog.findViewById(R.id.settings_allow_video_check_btn);
        skipIntroCheck = dialog.findViewById(R.id.settings_allow_skip_intro_check_btn);


        languageRow.setOnClickListener(this);
        noticeCheck.setOnClickListener(this);
        videoCheck.setOnClickListener(this);
        backgroundRow.setOnClickListener(this);
        skipIntroCheck.setOnClickListener(this);


        versionText.setText("v" + DeviceUtil.getAppVersionName(activity));
        macText.setText(DeviceUtil.getDeviceId().toUpperCase());

        // By the code, noticeCheck reflects play-continuously, videoCheck reflects the
        // mobile-network reminder, and skipIntroCheck reflects skip-intro.
        if (AppSettings.getInstance().isPlayContinuously()) {
            setCheckImage(noticeCheck, true);
        } else {
            setCheckImage(noticeCheck, false);
        }

        if (AppSettings.getInstance().isNetMobileRemind()) {
            setCheckImage(videoCheck, true);
        } else {
            setCheckImage(videoCheck, false);
        }

        if (AppSettings.getInstance().isSkipIntro()) {
            setCheckImage(skipIntroCheck, true);
        } else {
            setCheckImage(skipIntroCheck, false);
        }
    }

    /**
     * Each switch case reads the stored flag, writes its opposite and sets the icon to match. For
     * example, play-continuously true becomes false and noticeCheck then shows the close icon.
     */
    @Override
    public void onClick(View v) {
        AppSettings settings = AppSettings.getInstance();

        switch (v.getId()) {
            case R.id.settings_allow_notice_check_btn:
                if (settings.isPlayContinuously()) {
                    settings.setPlayContinuously(false);
                    setCheckImage(noticeCheck, false);
                } else {
                    settings.setPlayContinuously(true);
                    setCheckImage(noticeCheck, true);
                }
                break;

            case R.id.settings_allow_skip_intro_check_btn:

                if (AppSettings.getInstance().isSkipIntro()) {
                    settings.setSkipIntro(false);
                    setCheckImage(skipIntroCheck, false);
                } else {
                    settings.setSkipIntro(true);
                    setCheckImage(skipIntroCheck, true);
                }
                break;

            case R.id.settings_allow_video_check_btn:

                if (AppSettings.getInstance().isNetMobileRemind()) {
                    settings.setNetMobileRemind(false);
                    setCheckImage(videoCheck, false);
                } else {
                    settings.setNetMobileRemind(true);
                    setCheckImage(videoCheck, true);
                }
                break;

            // Each tap builds a new ThemeSelector, brought up with onResume, and drops the
            // previous reference; the language row does the same with LanguagePage and onShow.
            case R.id.settings_background_color:
                if (backgroundDialog != null) {
                    backgroundDialog = null;
                }
                backgroundDialog = new ThemeSelector(activity, true, R.layout.me_background_color_layout);
                backgroundDialog.onResume();
                break;

            case R.id.settings_language:
                if (languageDialog != null) {
                    languageDialog = null;
                }
                languageDialog = new LanguagePage(activity, true, R.layout.me_language_layout);
                languageDialog.onShow();
                break;

            default:
        }

        // The base-class click handling runs last, after any setting has been written.
        super.onClick(v);
    }
}
