/*
 * Lets the user pick male or female with two markers and returns the pick to an
 * AccountEditListener on submit. The markers start from the stored setting, each tap changes only
 * the local choice, and nothing is saved here; submit without a listener just closes the page.
 */
package app.account.ui;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.AppSettings;

import dialog.BaseDialog;
import listener.AccountEditListener;

/**
 * Gender choice (me_change_male_layout); the choice goes back to the profile page.
 */
public class GenderPage extends BaseDialog {

    private ImageView maleSpot, femaleSpot;
    /**
     * The choice submit reports, kept in step with the markers by select.
     */
    private boolean male;
    private AccountEditListener listener;

    public GenderPage(Activity activity, boolean cancelable, int layoutId) {
        super(activity, cancelable, layoutId);
        maleSpot = dialog.findViewById(R.id.gender_male_spot);
        femaleSpot = dialog.findViewById(R.id.gender_female_spot);
        dialog.findViewById(R.id.gender_male).setOnClickListener(this);
        dialog.findViewById(R.id.gender_female).setOnClickListener(this);
        dialog.findViewById(R.id.gender_submit).setOnClickListener(this);
        select(AppSettings.getInstance().isMale());
    }

    public void setListener(AccountEditListener listener) {
        this.listener = listener;
    }

    private void select(boolean isMale) {
        male = isMale;
        // Both markers are set each time, so exactly one shows as selected.
        maleSpot.setBackgroundResource(isMale ? R.mipmap.me_select : R.mipmap.me_unseleted);
        femaleSpot.setBackgroundResource(isMale ? R.mipmap.me_unseleted : R.mipmap.me_select);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.gender_male || id == R.id.gender_female) {
            select(id == R.id.gender_male);
        } else if (id == R.id.gender_submit) {
            if (listener != null) {
                listener.setMale(male);
            }
            dismiss();
        }
        super.onClick(v);
    }
}
