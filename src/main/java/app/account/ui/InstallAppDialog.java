/*
 * Shows a one-button confirmation dialog whose message and button text callers fill in through
 * chained setters after construction. Tapping the button closes the dialog and runs the caller's
 * listener; with no listener and a host activity whose simple class name is DownloadActivity, it
 * finishes that activity instead. show and onHide register and unregister the dialog with
 * DialogManager under the class name.
 */
package app.account.ui;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.DialogManager;
import dialog.BaseDialog;

public class InstallAppDialog extends BaseDialog {

    private static final String TAG = InstallAppDialog.class.getSimpleName();
    private TextView tvMessage;
    private TextView tvSure;
    /**
     * Set only when the host's simple class name equals DownloadActivity; otherwise it stays null
     * and confirm has no page to finish.
     */
    private Activity downloadActivity = null;
    private InstallAppListener listener;

    public InstallAppDialog(Activity activity, boolean cancelable, int layoutId) {
        super(activity, cancelable, layoutId);
        Log.d(TAG, "InstallAppDialog: " + activity.getClass().getSimpleName());
        if(activity.getClass().getSimpleName().equals("DownloadActivity"))
        {
            this.downloadActivity = activity;
        }

        initViews();
    }

    @Override
    public void onHide() {
        DialogManager.getInstance().removeDialog(InstallAppDialog.class.getName());
    }

    @Override
    public void show() {
        super.show();
        DialogManager.getInstance().addDialog(InstallAppDialog.class.getName(), dialog);
    }

    /**
     * tvMessage and tvSure must be bound before setMessage or setSureText run, which holds because
     * the constructor calls this.
     */
    public void initViews() {
        dialog.findViewById(R.id.sure).setOnClickListener(this);
        tvMessage = (TextView) dialog.findViewById(R.id.tv_message);
        tvSure = (TextView) dialog.findViewById(R.id.sure);
    }


    /**
     * Returns this so it can be chained with setMessage and setSureText.
     */
    public InstallAppDialog setListener(InstallAppListener listener) {
        this.listener = listener;
        return this;
    }

    public InstallAppDialog setMessage(String message) {
        tvMessage.setText(message);
        return this;
    }

    public InstallAppDialog setSureText(String message) {
        tvSure.setText(message);
        return this;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Confirm dismisses the dialog first, then hands on to the listener, or else finishes the
        // download page if that was the host.
        if (id == R.id.sure) {
            if (null != this.dialog) {
                this.dialog.dismiss();
            }

            if (null != listener)
                listener.onConfirm();
            // 从下载页打开时关闭该页面
            else if(null != this.downloadActivity)
                downloadActivity.finish();
        }

        super.onClick(v);
    }


    /**
     * onConfirm defaults to doing nothing, so a listener may leave it out.
     */
    public interface InstallAppListener {
        default void onConfirm() {
        }
    }
}
