/*
 * Marks which of two locale codes is stored and, when the other row is tapped, applies it, marks
 * it, closes the page and restarts the app. Tapping the language already stored only reaches
 * super.onClick.
 */
package app.account.ui;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.AppSettings;
import com.ralvivo.pad.android.utils.LanguageUtils;

import dialog.BaseDialog;
import reset.ResetHelper;

/**
 * Language choice (me_language_layout): English (en_US) or Mongolian (mn_MN). A new choice is
 * stored and applied, and the screens are built again in it.
 */
public class LanguagePage extends BaseDialog {

    private ImageView enCheck, mnCheck;

    public LanguagePage(Activity activity, boolean cancelable, int layoutId) {
        super(activity, cancelable, layoutId);
        enCheck = dialog.findViewById(R.id.language_en_check_btn);
        mnCheck = dialog.findViewById(R.id.language_mn_check_btn);
        dialog.findViewById(R.id.language_en).setOnClickListener(this);
        dialog.findViewById(R.id.language_mob).setOnClickListener(this);
        showChecks(AppSettings.getInstance().getLanguage());
    }

    private void showChecks(String language) {
        // A stored value other than the two codes leaves both rows unchecked.
        enCheck.setBackgroundResource("en_US".equals(language) ? R.mipmap.me_select : R.mipmap.me_unseleted);
        mnCheck.setBackgroundResource("mn_MN".equals(language) ? R.mipmap.me_select : R.mipmap.me_unseleted);
    }

    @Override
    public void onClick(View v) {
        // The Mongolian row's id is language_mob; any other view maps to null and changes nothing.
        String language = v.getId() == R.id.language_en ? "en_US" : v.getId() == R.id.language_mob ? "mn_MN" : null;
        if (language != null && !language.equals(AppSettings.getInstance().getLanguage())) {
            LanguageUtils.applyLanguage(activity, language);
            showChecks(language);
            dismiss();
            // The restart comes after dismiss, so the page is closed before the app is rebuilt.
            ResetHelper.restartApp(activity);
        }
        super.onClick(v);
    }
}
