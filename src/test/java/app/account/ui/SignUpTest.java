/*
 * Drives the sign-up screens through their views in Robolectric, using helpers and the SERVER
 * handle inherited from AccountTestBase. From the Me tab it checks that the terms page loads
 * before the form and that agreeing stores the consent. From the login screen it fills the e-mail
 * form with the code the server recorded for that address, then checks the saved session and the
 * sign_in broadcast. It also walks the form's validation messages in order and checks that an
 * address already registered gets no code.
 */
package app.account.ui;

import android.view.View;
import android.webkit.WebView;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.activity.HomeActivity;
import com.ralvivo.pad.android.activity.LoginActivity;
import com.ralvivo.pad.android.utils.AppSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-up (A6) and its terms gate (A7). */
public class SignUpTest extends AccountTestBase {

    /** A7: sign-up from the Me tab first shows the terms; agreeing stores it and opens the sign-up form. */
    @Test
    public void a7TermsBeforeSignUp() {
        HomeActivity home = openMe();
        click(home.findViewById(R.id.sign_up_btn));
        WebView web = inDialog(R.id.web);
        // shadowOf records the URL the WebView was asked to load without fetching it, so polling
        // it shows when the terms page has been requested.
        waitFor(() -> "https://www.media-portal.example/terms".equals(shadowOf(web).getLastLoadedUrl()));
        click(inDialog(R.id.terms_agree));
        assertTrue(AppSettings.getInstance().isUserAgreeTerms());
        // The submit button of the sign-up form is visible only after agreeing, so the dialog has
        // moved from the terms to the form.
        assertTrue(inDialog(R.id.sign_up_submit).isShown());
    }

    /** A6: an e-mail sign-up with the code sent to it creates the account, signs in, closes the login screen and restarts the app. */
    @Test
    public void a6SignsUpByEmail() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login.findViewById(R.id.sign_up_btn));
        click(inDialog(R.id.sign_up_email));
        type(inDialog(R.id.sign_up_name), "a6@example.org");
        click(inDialog(R.id.sign_up_get_code));
        // Waiting for the success toast means the server has issued the code before sentCode reads
        // it.
        waitFor(() -> login.getString(R.string.me_verify_email_success_msg).equals(toast()));
        type(inDialog(R.id.sign_up_code), SERVER.server().sentCode("a6@example.org"));
        type(inDialog(R.id.sign_up_password), "Secret123");
        type(inDialog(R.id.sign_up_confirm_password), "Secret123");
        click(inDialog(R.id.sign_up_submit));
        // Sign-in finishes asynchronously, so the session checks below run only once isActive
        // turns true.
        waitFor(() -> AppSettings.getInstance().isActive());
        assertTrue(login.isFinishing());
        assertEquals("a6@example.org", AppSettings.getInstance().getLastAccount());
        // The instance user id and the static last user id must both have been written and must
        // agree.
        assertEquals(AppSettings.getInstance().getUserId(), AppSettings.getLastUserId());
        assertFalse(AppSettings.getInstance().getToken().isEmpty());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "sign_in".equals(i.getAction())));
    }

    /** A6 rules: the form's checks in order, and an address already taken gets no code. */
    @Test
    public void a6ChecksFields() {
        newAccount("taken@example.org", "Secret123", "");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login.findViewById(R.id.sign_up_btn));
        click(inDialog(R.id.sign_up_email));
        View submit = inDialog(R.id.sign_up_submit);
        // Each row passes every check before the next one, so each submit trips exactly one rule:
        // empty address, an address without a dotted domain, a missing code, empty passwords, a
        // password "secret" that fails the format, then "Secret123" against "Secret124".
        String[][] steps = {{"", "", "", ""}, {"a6b@example", "", "", ""}, {"a6b@example.org", "", "", ""},
                {"a6b@example.org", "123456", "", ""}, {"a6b@example.org", "123456", "secret", "secret"},
                {"a6b@example.org", "123456", "Secret123", "Secret124"}};
        // messages[i] is the toast expected for steps[i], so both arrays must stay the same length
        // and order.
        int[] messages = {R.string.me_email_is_empty, R.string.me_input_email_error, R.string.me_verify_code_cant_empty,
                R.string.me_psw_con_not_empty, R.string.me_psw_format_error, R.string.me_input_psw_again_different};
        for (int i = 0; i < steps.length; i++) {
            type(inDialog(R.id.sign_up_name), steps[i][0]);
            type(inDialog(R.id.sign_up_code), steps[i][1]);
            type(inDialog(R.id.sign_up_password), steps[i][2]);
            type(inDialog(R.id.sign_up_confirm_password), steps[i][3]);
            click(submit);
            assertEquals(login.getString(messages[i]), toast());
        }
        // The address seeded by newAccount is already taken, so asking for a code must give the
        // invalid-address message instead.
        type(inDialog(R.id.sign_up_name), "taken@example.org");
        click(inDialog(R.id.sign_up_get_code));
        waitFor(() -> login.getString(R.string.me_verify_email_invalid).equals(toast()));
    }
}
