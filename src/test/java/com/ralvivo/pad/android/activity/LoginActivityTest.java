/*
 * Drives the login screen through AccountTestBase helpers. newAccount creates an account on the
 * server, type and click act on views, toast reads the latest toast, and waitFor polls a
 * condition. The e-mail test signs in and checks what was stored and broadcast. The field-check
 * test fills the form one field at a time, and each click shows the message for the first rule
 * still broken. The new-device test first logs in as another device, so the server asks for an
 * e-mailed code. The Google and Facebook tests run the providers' own activities and feed their
 * results back by hand.
 */
package com.ralvivo.pad.android.activity;

import android.app.Activity;
import android.view.View;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.AppSettings;

import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.account.ui.AccountTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in on the login screen (A1–A4). */
public class LoginActivityTest extends AccountTestBase {

    /** A1: e-mail and password sign in; user, tokens, last account and password are stored. */
    @Test
    public void a1SignsInByEmail() {
        // newAccount takes account, password and a third field left empty here.
        newAccount("a1@example.org", "Secret123", "");
        signIn("a1@example.org", "Secret123");
        AppSettings settings = AppSettings.getInstance();
        assertTrue(settings.isActive());
        assertEquals("a1@example.org", settings.getLastAccount());
        // The password is stored exactly as typed.
        assertEquals("Secret123", settings.getPassword());
        assertFalse(settings.getToken().isEmpty());
        // A successful sign-in is announced by a broadcast with the action sign_in.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "sign_in".equals(i.getAction())));
    }

    /** A1 rules: field checks before any call, then the server's wrong-password code (1002). */
    @Test
    public void a1ChecksFieldsAndShowsWrongPassword() {
        // The account exists, so a later wrong password reaches the server instead of failing a
        // local check.
        newAccount("a1b@example.org", "Secret123", "");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View signIn = login.findViewById(R.id.sign_in_btn);
        // With every field empty, the message is the one for an empty phone number, so phone entry
        // is the default mode.
        click(signIn);
        assertEquals(login.getString(R.string.me_phone_number_empty), toast());
        // "99x" is rejected as a phone number before any server call.
        type(login.findViewById(R.id.sign_in_name), "99x");
        click(signIn);
        assertEquals(login.getString(R.string.me_input_phone_error), toast());
        // Switches to e-mail mode; "a1b@example" has no domain suffix, so it fails the e-mail
        // check.
        click(login.findViewById(R.id.sign_in_email));
        type(login.findViewById(R.id.sign_in_name), "a1b@example");
        click(signIn);
        assertEquals(login.getString(R.string.me_input_email_error), toast());
        type(login.findViewById(R.id.sign_in_name), "a1b@example.org");
        click(signIn);
        // A valid e-mail with an empty password stops at the password rule.
        assertEquals(login.getString(R.string.me_psw_con_not_empty), toast());
        type(login.findViewById(R.id.sign_in_password), "Wrong123");
        click(signIn);
        // Only now is the server called; it answers with the wrong-password code (1002), and the
        // screen stays open with no one signed in.
        waitFor(() -> login.getString(R.string.USER_PASSWORD_FAIL).equals(toast()));
        assertFalse(login.isFinishing());
        assertFalse(AppSettings.getInstance().isActive());
    }

    /** A2: on a new device (1064) the code row shows; the code sent by e-mail lets the sign-in through. */
    @Test
    public void a2AsksForCodeOnNewDevice() {
        newAccount("a2@example.org", "Secret123", "");
        // A direct login as "other-device" ties the account to another device, so the login
        // screen's device counts as new.
        post("user/login", "other-device", "", "account", "a2@example.org", "password", "Secret123", "loginType", "");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login.findViewById(R.id.sign_in_email));
        type(login.findViewById(R.id.sign_in_name), "a2@example.org");
        type(login.findViewById(R.id.sign_in_password), "Secret123");
        click(login.findViewById(R.id.sign_in_btn));
        // The code row stays hidden until the server asks for a code.
        View codeRow = login.findViewById(R.id.checkView_parent);
        waitFor(() -> codeRow.getVisibility() == View.VISIBLE);
        click(login.findViewById(R.id.sign_up_get_code));
        waitFor(() -> login.getString(R.string.me_verify_email_success_msg).equals(toast()));
        String code = SERVER.server().sentCode("a2@example.org");
        // Chooses a code that is certain to differ from the one sent: "111111" if the sent code is
        // "000000", otherwise "000000".
        type(login.findViewById(R.id.verify_code), code.equals("000000") ? "111111" : "000000");
        click(login.findViewById(R.id.sign_in_btn));
        waitFor(() -> login.getString(R.string.VERIFY_CODE_ERROR).equals(toast()));
        // The code the server recorded as sent lets the sign-in finish.
        type(login.findViewById(R.id.verify_code), code);
        click(login.findViewById(R.id.sign_in_btn));
        waitFor(login::isFinishing);
        assertTrue(AppSettings.getInstance().isActive());
    }

    /** A3: Google sign-in runs Google's own screen, which finds no Play services and returns no account. */
    @Test
    public void a3GoogleSignInWithoutService() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login.findViewById(R.id.sign_in_google));
        // Captures the intent that login started for a result, so it can be run by hand.
        ShadowActivity.IntentForResult sent = shadowOf(login).getNextStartedActivityForResult();
        // Google's own sign-in activity runs with that intent; without Play services it finishes
        // at once.
        Activity hub = Robolectric.buildActivity(SignInHubActivity.class, sent.intent).setup().get();
        waitFor(hub::isFinishing);
        // Its result code and data are handed back to login, as the system would.
        shadowOf(login).receiveResult(sent.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        waitFor(() -> true);
        assertFalse(login.isFinishing());
        assertFalse(AppSettings.getInstance().isActive());
    }

    /** A4: Facebook sign-in runs Facebook's own screen; with no Facebook service it returns no token and no one is signed in. */
    @Test
    public void a4FacebookSignInWithoutService() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login.findViewById(R.id.sign_in_fb));
        // Captures the intent that login started for a result, so it can be run by hand.
        ShadowActivity.IntentForResult sent = shadowOf(login).getNextStartedActivityForResult();
        Activity fb = Robolectric.buildActivity(FacebookActivity.class, sent.intent).setup().get();
        waitFor(fb::isFinishing);
        // Facebook's result is returned to login by hand; it carries no token, so no one is signed
        // in.
        shadowOf(login).receiveResult(sent.intent, shadowOf(fb).getResultCode(), shadowOf(fb).getResultIntent());
        waitFor(() -> true);
        assertFalse(login.isFinishing());
        assertFalse(AppSettings.getInstance().isActive());
    }
}
