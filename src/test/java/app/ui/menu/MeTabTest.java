package app.ui.menu;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.activity.HomeActivity;
import com.ralvivo.pad.android.activity.LoginActivity;
import com.ralvivo.pad.android.utils.AppSettings;

import org.junit.Test;

import app.account.ui.AccountTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Me tab (S12, S13, S19) and sign-out (A22). */
public class MeTabTest extends AccountTestBase {

    /** S12: signed out, the tab offers sign in and only help, terms and settings; sign in opens the login screen. */
    @Test
    public void s12SignedOutOffersSignIn() {
        HomeActivity home = openMe();
        assertEquals(3, ((RecyclerView) home.findViewById(R.id.me_setting_content)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.me_not_sign_in_item).getVisibility());
        click(home.findViewById(R.id.sign_in_btn));
        assertEquals(LoginActivity.class.getName(), started(home));
    }

    /** S12, S13, S19: signed in, eleven rows under the account name; rows open their screens and the help page. */
    @Test
    public void s13RowsOpenTheirScreens() {
        newAccount("s13@example.org", "Secret123", "");
        signIn("s13@example.org", "Secret123");
        HomeActivity home = openMe();
        RecyclerView rows = home.findViewById(R.id.me_setting_content);
        assertEquals(11, rows.getAdapter().getItemCount());
        assertEquals(View.GONE, home.findViewById(R.id.me_not_sign_in_item).getVisibility());
        waitFor(() -> rows.findViewHolderForAdapterPosition(0) != null);
        assertEquals("s13@example.org", ((TextView) rows.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.me_setting_username)).getText().toString());
        String[] screens = {"", "activity.FavoritesActivity", "download.DownloadActivity", "activity.CinemaActivity",
                "activity.SubscriptionPortfolioActivity", "activity.TransactionHistoryActivity"};
        for (int i = 1; i < screens.length; i++) {
            clickRow(home, i);
            assertEquals("com.ralvivo.pad.android." + screens[i], started(home));
        }
        clickRow(home, 7);
        assertTrue(inDialog(R.id.help_content).isShown());
    }

    /** A22: sign out ends the session on the server, clears the user and leaves the signed-out menu. */
    @Test
    public void a22SignsOut() {
        newAccount("a22@example.org", "Secret123", "");
        signIn("a22@example.org", "Secret123");
        String token = AppSettings.getInstance().getToken();
        HomeActivity home = openMe();
        clickRow(home, 10);
        click(inDialog(R.id.sign_out_sure));
        RecyclerView rows = home.findViewById(R.id.me_setting_content);
        waitFor(() -> rows.getAdapter().getItemCount() == 3);
        assertFalse(AppSettings.getInstance().isActive());
        assertEquals("", AppSettings.getInstance().getUsername());
        waitFor(() -> post("device/list", "", token).get("resultCode").getAsInt() == 1006);
    }

    /** A26: a code is checked first (unknown 1069, used 6009); a plan upgrade asks for agreement; a code for titles opens their choice. */
    @Test
    public void a26RedeemsCodes() {
        newAccount("a26@example.org", "Secret123", "");
        signIn("a26@example.org", "Secret123");
        HomeActivity home = openMe();
        clickRow(home, 6);
        String[] codes = {"NOPE", "PREMIUM-2024", "PREMIUM-2024"};
        int[] messages = {R.string.me_exchange_error_1069, R.string.me_exchange_success_msg, R.string.me_exchange_error_6009};
        for (int i = 0; i < codes.length; i++) {
            type(inDialog(R.id.redeem_code), codes[i]);
            click(inDialog(R.id.redeem_submit));
            if (i == 1) {
                waitFor(() -> inDialog(R.id.agree) != null);
                assertEquals(home.getString(R.string.me_redeem_code_update_tips), ((TextView) inDialog(R.id.product_msg)).getText().toString());
                click(inDialog(R.id.agree));
            }
            String message = home.getString(messages[i]);
            waitFor(() -> message.equals(toast()));
        }
        type(inDialog(R.id.redeem_code), "MOVIE-NIGHT");
        click(inDialog(R.id.redeem_submit));
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals("MOVIE-NIGHT", shadowOf(home).getNextStartedActivity().getStringExtra("ticket"));
    }
}
