package com.ralvivo.pad.android.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralvivo.pad.android.R;

import app.account.ui.SignInDialog;

/**
 * Takes the server result codes that end the session: 1005 (token expired) and 1006 (token no
 * longer valid). Every other code is left to the caller, which shows its own message.
 */
public class ErrorDialogHandler {

    /**
     * Set when the user goes from the sign-in prompt to LoginActivity, which then restarts the
     * app if the user leaves it without signing in.
     */
    public static boolean dialogShowing;

    /**
     * For a session-ending code: closes the registered dialogs, tells why and asks the user to
     * sign in again, on the main thread whatever thread this runs on. Returns whether the code was
     * handled; the caller then does nothing more with the result.
     */
    public static boolean handleErrorCode(final Context context, final int resultCode) {
        if (resultCode != 1005 && resultCode != 1006) {
            return false;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                DialogManager.getInstance().dismissAll();
                Activity activity = context instanceof Activity ? (Activity) context : ActivityStack.currentActivity;
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                ErrorCodeToast.showErrorCode(activity, resultCode);
                new SignInDialog(activity, false, R.layout.me_not_sign_in_layout).show();
            }
        });
        return true;
    }
}
