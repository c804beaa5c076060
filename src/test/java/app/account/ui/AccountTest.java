package app.account.ui;

import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.activity.HomeActivity;
import com.ralvivo.pad.android.activity.LoginActivity;
import com.ralvivo.pad.android.activity.VodDetailsActivity;
import com.ralvivo.pad.android.utils.ActivityLauncher;
import com.ralvivo.pad.android.utils.AppSettings;
import com.ralvivo.pad.android.utils.DeviceUtil;
import com.ralvivo.pad.android.utils.ErrorDialogHandler;
import com.ralvivo.pad.android.utils.UserSession;
import com.ralvivo.pad.android.timepop.WheelView;
import com.ralvivo.pad.android.view.VerifyCodeView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account menu (A10) and what it opens: profile (A11–A16), password (A8, A9), parental lock and PIN (A18–A20), devices (A21). */
public class AccountTest extends AccountTestBase {

    /** Signs in and opens the account menu from the Me tab. */
    private static HomeActivity openAccount(String email, String password) {
        signIn(email, password);
        HomeActivity home = openMe();
        clickRow(home, 0);
        return home;
    }

    private static String shown(int id) {
        return ((TextView) inDialog(id)).getText().toString();
    }

    private static void typePin(int id, String pin) {
        ((VerifyCodeView) inDialog(id)).getEditText().setText(pin);
    }

    /** A PIN that is not pin. */
    private static String otherPin(String pin) {
        return pin.equals("0000") ? "1111" : "0000";
    }

    /** The account as the server has it, read by signing in again on this device. */
    private static JsonObject serverUser(String email, String password) {
        return post("user/login", DeviceUtil.getDeviceId(), "", "account", email, "password", password, "loginType", "")
                .getAsJsonObject("userInfo");
    }

    /** A10: five entries; change password is not offered after a Google sign-in. */
    @Test
    public void a10AccountMenu() {
        newAccount("a10@example.org", "Secret123", "");
        HomeActivity home = openAccount("a10@example.org", "Secret123");
        for (int id : new int[]{R.id.account_edit, R.id.account_parental_lock, R.id.account_change_psw,
                R.id.account_notification, R.id.account_device_management}) {
            assertTrue(inDialog(id).isShown());
        }
        AppSettings.getInstance().setGoogleLogin(true);
        clickRow(home, 0);
        assertEquals(View.GONE, inDialog(R.id.account_change_psw).getVisibility());
    }

    /** A11, A12, A15, A16: nickname, birthday and gender edited on their pages, then submitted together. */
    @Test
    public void a11EditsProfile() {
        newAccount("a11@example.org", "Secret123", "");
        HomeActivity home = openAccount("a11@example.org", "Secret123");
        click(inDialog(R.id.account_edit));
        click(inDialog(R.id.edit_nick_name));
        type(inDialog(R.id.nick_name), "Nomad");
        click(inDialog(R.id.nick_name_submit));
        click(inDialog(R.id.edit_gender));
        click(inDialog(R.id.gender_female));
        click(inDialog(R.id.gender_submit));
        click(inDialog(R.id.edit_birth));
        click(inDialog(R.id.brith_submit));
        assertEquals("Nomad", shown(R.id.edit_nick_name_text));
        assertEquals(home.getString(R.string.me_female), shown(R.id.edit_gender_text));
        String birth = shown(R.id.edit_birth_text);
        assertTrue(birth, birth.matches("\\d{4}-\\d{1,2}-\\d{1,2}"));
        click(inDialog(R.id.edit_submit));
        waitFor(() -> "Nomad".equals(AppSettings.getInstance().getNickname()));
        assertFalse(AppSettings.getInstance().isMale());
        JsonObject user = serverUser("a11@example.org", "Secret123");
        assertEquals("Nomad", user.get("nickName").getAsString());
        assertEquals("2", user.get("sex").getAsString());
        assertEquals(birth, user.get("birthday").getAsString());
        RecyclerView rows = home.findViewById(R.id.me_setting_content);
        assertEquals("Nomad", ((TextView) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.me_setting_username)).getText().toString());
        clickRow(home, 0);
        click(inDialog(R.id.account_edit));
        click(inDialog(R.id.edit_submit));
        waitFor(() -> inDialog(R.id.edit_submit) == null);
        assertEquals("2", serverUser("a11@example.org", "Secret123").get("sex").getAsString());
    }

    /** A15 rules: the wheels start at the stored birthday (years back to 1900), and a month offers its own days. */
    @Test
    public void a15BirthdayWheels() {
        newAccount("a15@example.org", "Secret123", "");
        signIn("a15@example.org", "Secret123");
        AppSettings.getInstance().setBirthday("1940-10-5");
        HomeActivity home = openMe();
        clickRow(home, 0);
        click(inDialog(R.id.account_edit));
        click(inDialog(R.id.edit_birth));
        WheelView year = inDialog(R.id.birth_year);
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 1940, year.getCurrentItem());
        ((WheelView) inDialog(R.id.birth_month)).setCurrentItem(10);
        ((WheelView) inDialog(R.id.birth_day)).setCurrentItem(40);
        click(inDialog(R.id.brith_submit));
        assertEquals("1940-11-30", shown(R.id.edit_birth_text));
    }

    /** A13, A14: e-mail and phone are bound with the codes sent to them and come back to the profile. */
    @Test
    public void a13BindsEmailAndPhone() {
        newAccount("a13@example.org", "Secret123", "");
        HomeActivity home = openAccount("a13@example.org", "Secret123");
        click(inDialog(R.id.account_edit));
        click(inDialog(R.id.edit_email_address));
        type(inDialog(R.id.email_name), "new13@example.org");
        click(inDialog(R.id.email_get_code));
        waitFor(() -> home.getString(R.string.me_verify_email_success_msg).equals(toast()));
        type(inDialog(R.id.email_code), SERVER.server().sentCode("new13@example.org"));
        click(inDialog(R.id.email_submit));
        waitFor(() -> "new13@example.org".equals(shown(R.id.edit_email_address_text)));
        click(inDialog(R.id.edit_phone_number));
        type(inDialog(R.id.phone_name), "88001313");
        click(inDialog(R.id.phone_get_code));
        waitFor(() -> home.getString(R.string.me_verify_phone_success_msg).equals(toast()));
        type(inDialog(R.id.phone_code), SERVER.server().sentCode("88001313"));
        click(inDialog(R.id.phone_submit));
        waitFor(() -> "88001313".equals(shown(R.id.edit_phone_number_text)));
        JsonObject user = serverUser("a13@example.org", "Secret123");
        assertEquals("new13@example.org", user.get("email").getAsString());
        assertEquals("88001313", user.get("phone").getAsString());
    }

    /** A9: the old password must match and the new one be well formed and repeated; then it is changed and kept. */
    @Test
    public void a9ChangesPassword() {
        newAccount("a9@example.org", "Secret123", "");
        HomeActivity home = openAccount("a9@example.org", "Secret123");
        click(inDialog(R.id.account_change_psw));
        EditText newPassword = inDialog(R.id.change_psw_password);
        type(newPassword, "x");
        click(inDialog(R.id.change_psw_hide));
        assertFalse(newPassword.getTransformationMethod() instanceof PasswordTransformationMethod);
        String[][] steps = {{"Wrong123", "Secret456", "Secret456"}, {"Secret123", "secret", "secret"},
                {"Secret123", "Secret456", "Secret457"}, {"Secret123", "Secret456", "Secret456"}};
        int[] messages = {R.string.USER_PASSWORD_FAIL, R.string.me_psw_format_error,
                R.string.me_input_new_psw_again_different, R.string.me_change_psw_success};
        for (int i = 0; i < steps.length; i++) {
            type(inDialog(R.id.change_psw_old_password), steps[i][0]);
            type(inDialog(R.id.change_psw_password), steps[i][1]);
            type(inDialog(R.id.change_psw_confirm_password), steps[i][2]);
            click(inDialog(R.id.change_psw_submit));
            String message = home.getString(messages[i]);
            waitFor(() -> message.equals(toast()));
        }
        waitFor(() -> "Secret456".equals(AppSettings.getInstance().getPassword()));
        assertEquals("a9@example.org", serverUser("a9@example.org", "Secret456").get("email").getAsString());
    }

    /** A8: a forgotten password is replaced after the code sent to the address is checked. */
    @Test
    public void a8ResetsForgottenPassword() {
        newAccount("a8@example.org", "Secret123", "");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login.findViewById(R.id.sign_in_forget_psw));
        click(inDialog(R.id.forget_psw_email));
        type(inDialog(R.id.forget_psw_name), "nobody@example.org");
        click(inDialog(R.id.forget_psw_get_code));
        waitFor(() -> login.getString(R.string.me_email_not_registered).equals(toast()));
        type(inDialog(R.id.forget_psw_name), "a8@example.org");
        click(inDialog(R.id.forget_psw_get_code));
        waitFor(() -> login.getString(R.string.me_verify_email_success_msg).equals(toast()));
        type(inDialog(R.id.forget_psw_code), SERVER.server().sentCode("a8@example.org"));
        click(inDialog(R.id.forget_psw_submit));
        waitFor(() -> inDialog(R.id.forgot_change_psw_submit) != null);
        type(inDialog(R.id.forgot_change_psw_password), "Secret789");
        type(inDialog(R.id.forgot_change_psw_confirm_password), "Secret789");
        click(inDialog(R.id.forgot_change_psw_submit));
        waitFor(() -> login.getString(R.string.me_change_psw_success).equals(toast()));
        assertEquals(0, post("user/login", "other-device", "", "account", "a8@example.org", "password", "Secret789",
                "loginType", "").get("resultCode").getAsInt());
    }

    /** A18: no phone, no lock; a lock switched on is the account's, still on after signing out and in; then the PIN comes first, and the lock page turns it off. */
    @Test
    public void a18ParentalLock() {
        newAccount("a18@example.org", "Secret123", "");
        openAccount("a18@example.org", "Secret123");
        click(inDialog(R.id.account_parental_lock));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.bind_phone), toast());
        newAccount("a18p@example.org", "Secret123", "99001818");
        HomeActivity first = openAccount("a18p@example.org", "Secret123");
        click(inDialog(R.id.account_parental_lock));
        click(inDialog(R.id.parental_lock));
        waitFor(() -> AppSettings.getInstance().isParentLock());
        clickRow(first, 10);
        click(inDialog(R.id.sign_out_sure));
        waitFor(() -> !AppSettings.getInstance().isActive());
        HomeActivity home = openAccount("a18p@example.org", "Secret123");
        String pin = AppSettings.getInstance().getPin();
        assertTrue(AppSettings.getInstance().isParentLock());
        click(inDialog(R.id.account_parental_lock));
        typePin(R.id.pin_code, otherPin(pin));
        click(inDialog(R.id.pin_submit));
        assertEquals(home.getString(R.string.me_input_pin_error), toast());
        typePin(R.id.pin_code, pin);
        click(inDialog(R.id.pin_submit));
        click(inDialog(R.id.parental_lock));
        waitFor(() -> !AppSettings.getInstance().isParentLock());
        clickRow(home, 0);
        click(inDialog(R.id.account_parental_lock));
        assertTrue(inDialog(R.id.parental_lock).isShown());
    }

    /** A19, V26: a new account's old PIN (the server's) must match and the new one be repeated; with the code sent to the phone the PIN changes, and a locked title opens with it. */
    @Test
    public void a19ChangesPin() {
        newAccount("a19@example.org", "Secret123", "99001919");
        HomeActivity home = openAccount("a19@example.org", "Secret123");
        String pin = AppSettings.getInstance().getPin();
        click(inDialog(R.id.account_parental_lock));
        click(inDialog(R.id.lock_new_pin));
        typePin(R.id.new_pin_now_pin, otherPin(pin));
        click(inDialog(R.id.new_pin_get_code));
        assertEquals(home.getString(R.string.me_input_pin_code_error), toast());
        typePin(R.id.new_pin_now_pin, pin);
        typePin(R.id.new_pin, "5678");
        typePin(R.id.new_pin_again, "5679");
        click(inDialog(R.id.new_pin_get_code));
        assertEquals(home.getString(R.string.me_inconsistent_pin_entered), toast());
        typePin(R.id.new_pin_again, "5678");
        click(inDialog(R.id.new_pin_get_code));
        waitFor(() -> home.getString(R.string.me_verify_phone_success_msg).equals(toast()));
        type(inDialog(R.id.new_pin_code), SERVER.server().sentCode("99001919"));
        click(inDialog(R.id.new_pin_submit));
        waitFor(() -> home.getString(R.string.me_change_success).equals(toast()));
        assertEquals("5678", AppSettings.getInstance().getPin());
        assertEquals("5678", serverUser("a19@example.org", "Secret123").get("parentControlPin").getAsString());
        click(inDialog(R.id.parental_lock));
        waitFor(() -> AppSettings.getInstance().isParentLock());
        ActivityLauncher.startWithContentId(home, VodDetailsActivity.class, "m2");
        Robolectric.buildActivity(VodDetailsActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        waitFor(() -> inDialog(R.id.pin_submit) != null);
        typePin(R.id.pin_code, "5678");
        click(inDialog(R.id.pin_submit));
        assertNull(inDialog(R.id.pin_submit));
    }

    /** A20: forgot PIN, from the lock page or the PIN step, refuses while the lock is off and sends the PIN by SMS once it is switched on. */
    @Test
    public void a20ForgotPin() {
        newAccount("a20@example.org", "Secret123", "99002020");
        HomeActivity home = openAccount("a20@example.org", "Secret123");
        click(inDialog(R.id.account_parental_lock));
        click(inDialog(R.id.lock_forget_pin));
        click(inDialog(R.id.forget_pin_submit));
        assertEquals(home.getString(R.string.me_pin_lock), toast());
        click(inDialog(R.id.parental_lock));
        waitFor(() -> AppSettings.getInstance().isParentLock());
        clickRow(home, 0);
        click(inDialog(R.id.account_parental_lock));
        click(inDialog(R.id.forget_pin_code));
        assertEquals("99002020", shown(R.id.forget_pin_phone_number));
        click(inDialog(R.id.forget_pin_submit));
        waitFor(() -> home.getString(R.string.me_forgot_pin_sms_success).equals(toast()));
    }

    /** A21: both devices are listed, only the other one can be removed, and removing it ends it on the server. */
    @Test
    public void a21RemovesOtherDevice() {
        newAccount("a21@example.org", "Secret123", "");
        signIn("a21@example.org", "Secret123");
        String other = signInElsewhere("a21@example.org", "Secret123");
        HomeActivity home = openMe();
        clickRow(home, 0);
        click(inDialog(R.id.account_device_management));
        RecyclerView list = inDialog(R.id.device_rv_content);
        waitFor(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(1) != null);
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.device_delete_icon).getVisibility());
        click(list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.device_delete_icon));
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(1006, post("device/list", "other-device", other).get("resultCode").getAsInt());
    }

    /** A5, S25: a session ended elsewhere closes the pages and asks to sign in again; sign in opens the login screen. */
    @Test
    public void a5AsksToSignInAgain() {
        newAccount("a5@example.org", "Secret123", "");
        signIn("a5@example.org", "Secret123");
        String other = signInElsewhere("a5@example.org", "Secret123");
        post("device/remove", "other-device", other, "terminalId", DeviceUtil.getDeviceId());
        HomeActivity home = openMe();
        clickRow(home, 0);
        click(inDialog(R.id.account_device_management));
        waitFor(() -> inDialog(R.id.sign_in_btn) != null);
        click(inDialog(R.id.sign_in_btn));
        assertTrue(ErrorDialogHandler.dialogShowing);
        assertEquals(LoginActivity.class.getName(), started(home));
    }

    /** A5: signed out, the Live tab asks to sign in first; sign in opens the login screen over its backdrop. */
    @Test
    public void a5LiveAsksToSignIn() {
        HomeActivity home = openHome("Live");
        click(inDialog(R.id.sign_in_btn));
        Intent login = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("is_show", false));
    }

    /** A23: the signed-in user is stored from the server's record, and a forced logout ends the session and clears it. */
    @Test
    public void a23StoresAndEndsSession() {
        newAccount("a23@example.org", "Secret123", "88002323");
        signIn("a23@example.org", "Secret123");
        AppSettings settings = AppSettings.getInstance();
        String token = settings.getToken();
        assertEquals("88002323", settings.getUserMobile());
        assertEquals("a23@example.org", settings.getUserEmail());
        assertFalse(settings.isParentLock());
        UserSession.logoutUser();
        waitFor(() -> !settings.isActive());
        assertEquals("", settings.getUserMobile());
        assertEquals(1006, post("device/list", "", token).get("resultCode").getAsInt());
    }

    /** A27: reset closes the page, restarts the app and finishes a screen other than home. */
    @Test
    public void a27Resets() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        new ResetView(login, true, R.layout.me_reset_layout).onResume();
        click(inDialog(R.id.reset_btn));
        assertTrue(login.isFinishing());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "sign_in".equals(i.getAction())));
    }
}
