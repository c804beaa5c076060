package app.account.ui;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.AppSettings;

import dialog.BaseDialog;
import listener.AccountEditListener;

/**
 * Nickname editor (me_change_nickname_layout); the name goes back to the profile page, which
 * sends it with the other fields.
 */
public class NickNamePage extends BaseDialog {

    private EditText nameInput;
    private AccountEditListener listener;

    public NickNamePage(Activity activity, boolean cancelable, int layoutId) {
        super(activity, cancelable, layoutId);
        nameInput = dialog.findViewById(R.id.nick_name);
        nameInput.setText(AppSettings.getInstance().getNickname());
        dialog.findViewById(R.id.nick_name_submit).setOnClickListener(this);
    }

    public void setListener(AccountEditListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        String name = nameInput.getText().toString().trim();
        // An empty name is not sent: the server would keep the old one.
        if (v.getId() == R.id.nick_name_submit && !name.isEmpty()) {
            if (listener != null) {
                listener.setNickName(name);
            }
            dismiss();
        }
        super.onClick(v);
    }
}
