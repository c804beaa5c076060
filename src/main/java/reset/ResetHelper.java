package reset;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.ralvivo.pad.android.utils.DialogManager;

/**
 * Brings the app back to its home screen after the signed-in state changed (sign-in, sign-up,
 * sign-out, reset): open dialogs are closed and the "sign_in" broadcast makes HomeActivity
 * restart itself, so every screen is built again for the new state. The caller finishes its own
 * screen where it should go.
 */
public class ResetHelper {

    /** Received by HomeActivity's HomeLoginReceiver. */
    public static final String ACTION_SIGN_IN = "sign_in";

    private static Context appContext;

    public static void init(Application application) {
        appContext = application;
    }

    public static void release() {
        appContext = null;
    }

    public static void reset(Activity activity) {
        DialogManager.getInstance().dismissAll();
        appContext.sendBroadcast(new Intent(ACTION_SIGN_IN).setPackage(appContext.getPackageName()));
    }

    public static void restartApp(Activity activity) {
        reset(activity);
    }
}
