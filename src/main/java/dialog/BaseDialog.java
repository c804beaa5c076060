package dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ralvivo.pad.android.R;

/**
 * Base of the app's dialogs: a full-screen window over the activity, dimming it, showing the
 * layout. The subclasses open it under several names (show, onShow, registerPage, onResume,
 * onReset, refresh) and each overrides one of them; whichever is called shows the dialog and runs
 * the overridden one once. dismiss() and a cancel run the hide hooks (onHide, unregisterPage,
 * onPause).
 */
public class BaseDialog implements View.OnClickListener {

    /** Verbs that open the dialog; open() runs the others, so each override runs once. */
    private static final int SHOW = 0, ON_SHOW = 1, REGISTER_PAGE = 2, ON_RESUME = 3, ON_RESET = 4, REFRESH = 5;

    protected Activity activity;
    protected Activity context;
    /** The root of the inflated layout. */
    protected View view;
    protected Dialog dialog;
    private boolean opening;

    public BaseDialog(Activity activity, boolean cancelable, int layoutRes) {
        this.activity = activity;
        this.context = activity;
        view = LayoutInflater.from(activity).inflate(layoutRes, null);
        dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(view);
        setupWindow();
        setCloseable(cancelable);
        dialog.setOnCancelListener(d -> runHideHooks());
        View close = view.findViewById(R.id.dialog_close);
        if (close != null) {
            close.setOnClickListener(this);
        }
        View back = view.findViewById(R.id.dialog_back);
        if (back != null) {
            back.setOnClickListener(this);
        }
    }

    /** Full screen, transparent, dimming what is behind. */
    public void setupWindow() {
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(0.5f);
    }

    /** Stops dimming what is behind, for a dialog opened over another one. */
    public void hideBackground() {
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /** Whether back and a touch outside the content close the dialog. */
    public void setCloseable(boolean closeable) {
        dialog.setCancelable(closeable);
        dialog.setCanceledOnTouchOutside(closeable);
    }

    /** Hook for work before the dialog is shown. */
    public void prepare() {
    }

    public void show() {
        open(SHOW);
    }

    public void onShow() {
        open(ON_SHOW);
    }

    public void registerPage() {
        open(REGISTER_PAGE);
    }

    public void onResume() {
        open(ON_RESUME);
    }

    public void onReset() {
        open(ON_RESET);
    }

    public void refresh() {
        open(REFRESH);
    }

    /**
     * Shows the dialog, then runs every other verb, so that a subclass's override of any of them
     * runs once. Called again from such an override (its super call), it does nothing.
     */
    private void open(int verb) {
        if (opening) {
            return;
        }
        opening = true;
        try {
            if (!dialog.isShowing()) {
                dialog.show();
            }
            if (verb != SHOW) show();
            if (verb != ON_SHOW) onShow();
            if (verb != REGISTER_PAGE) registerPage();
            if (verb != ON_RESUME) onResume();
            if (verb != ON_RESET) onReset();
            if (verb != REFRESH) refresh();
        } finally {
            opening = false;
        }
    }

    public void onHide() {
    }

    public void unregisterPage() {
    }

    public void onPause() {
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        runHideHooks();
    }

    private void runHideHooks() {
        onHide();
        unregisterPage();
        onPause();
    }

    /** Close and back buttons of the layout close the dialog. */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.dialog_close || id == R.id.dialog_back) {
            dismiss();
        }
    }
}
