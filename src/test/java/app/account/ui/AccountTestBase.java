package app.account.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.activity.HomeActivity;
import com.ralvivo.pad.android.activity.LoginActivity;
import com.ralvivo.pad.android.utils.ErrorDialogHandler;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import testing.FreshApp;
import testing.Screens;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the account tests: the stand-in, accounts made on it, signing in, the screen. */
public abstract class AccountTestBase extends FreshApp {

    /** A call to the stand-in's main API as another device (with a session token or "") makes it. */
    public static JsonObject post(String call, String device, String token, Object... keyValues) {
        JsonObject body = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            body.addProperty((String) keyValues[i], String.valueOf(keyValues[i + 1]));
        }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(SERVER.url() + "/v1/" + call).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("X-deviceId", device);
            c.setRequestProperty("X-token", token);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A new account (e-mail, with a phone when given), registered after its code was checked. */
    public static void newAccount(String email, String password, String phone) {
        post("user/getCode", "", "", "phoneOrEmail", email, "purpose", 0);
        post("user/checkCode", "", "", "phoneOrEmail", email, "code", SERVER.server().sentCode(email));
        post("user/register", "", "", "account", email, "password", password, "email", email, "phone", phone, "registerType", "");
    }

    /** Signs the account in on another device, checking a code when asked; that session's token. */
    public static String signInElsewhere(String email, String password) {
        Object[] login = {"account", email, "password", password, "loginType", ""};
        JsonObject reply = post("user/login", "other-device", "", login);
        if (reply.get("resultCode").getAsInt() == 1064) {
            post("user/getCode", "", "", "phoneOrEmail", email, "purpose", 3);
            post("user/checkCode", "", "", "phoneOrEmail", email, "code", SERVER.server().sentCode(email));
            reply = post("user/login", "other-device", "", login);
        }
        return reply.get("token").getAsString();
    }

    /** Signs in on the login screen by e-mail and password and waits for it to close. */
    public static LoginActivity signIn(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login.findViewById(R.id.sign_in_email));
        type(login.findViewById(R.id.sign_in_name), email);
        type(login.findViewById(R.id.sign_in_password), password);
        click(login.findViewById(R.id.sign_in_btn));
        waitFor(login::isFinishing);
        return login;
    }

    /** Runs the main looper until done holds (the app's tasks run on real threads), for at most 10 s. */
    public static void waitFor(BooleanSupplier done) {
        Screens.await(done);
    }

    /** Each test starts as a fresh install (FreshApp), with no error dialog left from the test before. */
    @Before
    public void noErrorDialog() {
        ErrorDialogHandler.dialogShowing = false;
    }

    /** Starts the home screen and taps the top-menu entry with this name. */
    public static HomeActivity openHome(String menuName) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView menu = home.findViewById(R.id.rv_nav_layout);
        waitFor(() -> menu.getAdapter() != null && menu.getChildCount() == menu.getAdapter().getItemCount() && menu.getChildCount() > 0);
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (menuName.contentEquals(((TextView) menu.getChildAt(i).findViewById(R.id.tv_nav_menu_name)).getText())) {
                click(menu.getChildAt(i));
            }
        }
        return home;
    }

    /** Starts the home screen and opens its Me tab. */
    public static HomeActivity openMe() {
        HomeActivity home = openHome("Me");
        waitFor(() -> home.findViewById(R.id.me_setting_content) != null);
        return home;
    }

    /** Clicks row i of the Me tab's menu. */
    public static void clickRow(Activity home, int i) {
        RecyclerView rows = home.findViewById(R.id.me_setting_content);
        rows.scrollToPosition(i);
        waitFor(() -> rows.findViewHolderForAdapterPosition(i) != null);
        click(rows.findViewHolderForAdapterPosition(i).itemView);
    }

    /** The class name of the screen the activity started last. */
    public static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Clicks as a user does, a moment after the last click (the app drops clicks within 1 s). */
    public static void click(View view) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
        assertTrue(view.performClick());
        ShadowLooper.idleMainLooper();
    }

    public static void type(View field, String text) {
        ((TextView) field).setText(text);
    }

    /** A view of the newest open dialog that has one with this id, or null. */
    public static <V extends View> V inDialog(int id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            V view = dialogs.get(i).isShowing() ? dialogs.get(i).findViewById(id) : null;
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
