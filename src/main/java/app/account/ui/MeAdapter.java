/*
 * Binds the rows of an account menu and turns a tap on a row into an action chosen by the row's
 * numeric action code: opening a dialog, starting an activity, or starting sign-out. Sign-out runs
 * through signOutListener. It logs out of the social provider, wipes the stored profile in
 * AppSettings and notifies the Handler given through setHandler. It then closes the dialog and
 * calls the server logout on a background thread, after which the app is reset. Each dialog opened
 * here is kept in a field and replaced by a fresh instance on every tap.
 */
package app.account.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;

import app.ui.base.BaseAdapter;
import app.ui.base.RecyclerViewHolder;
import reset.ResetHelper;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.activity.CinemaActivity;
import com.ralvivo.pad.android.activity.FavoritesActivity;
import com.ralvivo.pad.android.activity.SubscriptionPortfolioActivity;
import com.ralvivo.pad.android.activity.TransactionHistoryActivity;
import com.ralvivo.pad.android.download.DownloadActivity;
import com.ralvivo.pad.android.utils.ActivityLauncher;
import com.ralvivo.pad.android.utils.AppSettings;
import com.tellato.xmedia.acpi.APIXMediaUser;
import com.tellato.xmedia.elements.ReturnDefaultElement;

import java.util.List;

public class MeAdapter extends BaseAdapter<MeAdapter.MenuItem> {
    private AccountDialog accountDialog;
    private RedeemCodeDialog redeemCodeDialog;
    private HelpPage helpDialog;
    private SettingsDialog settingsDialog;
    private SignOutDialog signOutDialog;
    private TermsView termsDialog;
    /**
     * Receives message 1 from clearUserData. It must be set through setHandler before a sign-out
     * is confirmed, since it is used there without a null check.
     */
    private Handler handler;

    public MeAdapter(Activity activity, int layoutId, List<MenuItem> dataSet) {
        super(activity, layoutId, dataSet);
    }

    @Override
    protected void bindView(RecyclerViewHolder holder, final MenuItem item, int position) {
        // Only the row whose title equals the localized account label shows the user name. The
        // nickname is shown unless it is empty, in which case the username is shown.
        if (item.title.equals(activity.getString(R.string.me_account))) {
            holder.setVisible(R.id.me_setting_username, true);
            holder.setText(R.id.me_setting_username, AppSettings.getInstance().getNickname().isEmpty()?AppSettings.getInstance().getUsername():AppSettings.getInstance().getNickname());
        } else {
            holder.setVisible(R.id.me_setting_username, false);
        }
        // For an active account, rows 0, 4 and 7 get the full-width divider and all other rows the
        // short one; for an inactive account every row gets the short one.
        if (AppSettings.getInstance().isActive() && (position == 0 || position == 4 || position == 7)) {
            holder.setVisible(R.id.full_line, true);
            holder.setVisible(R.id.small_line, false);
        } else {
            holder.setVisible(R.id.full_line, false);
            holder.setVisible(R.id.small_line, true);
        }
        holder.setText(R.id.me_setting_name, item.title);
        holder.setImageResource(R.id.me_setting_icon, item.iconRes);
        holder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Codes 1, 6, 7, 8, 9 and 10 open dialogs, codes 2 to 5 and 11 start activities,
                // and any other code does nothing.
                switch (item.action) {
                    case 1:
                        if (accountDialog != null) {
                            accountDialog = null;
                        }
                        accountDialog = new AccountDialog(activity, true, R.layout.me_account_layout);
                        accountDialog.onShow();
                        break;
                    case 2:
                        ActivityLauncher.start(activity, FavoritesActivity.class);
                        break;
                    case 3:
                        ActivityLauncher.start(activity, DownloadActivity.class);
                        break;
                    case 4:
                        ActivityLauncher.start(activity, SubscriptionPortfolioActivity.class);
                        break;
                    case 5:
                        ActivityLauncher.start(activity, TransactionHistoryActivity.class);
                        break;
                    case 6:
                        if (redeemCodeDialog != null) {
                            redeemCodeDialog = null;
                        }
                        redeemCodeDialog = new RedeemCodeDialog(activity, true, R.layout.me_redeem_code_layout);
                        redeemCodeDialog.onShow();
                        break;
                    case 7:
                        if (helpDialog != null) {
                            helpDialog = null;
                        }
                        helpDialog = new HelpPage(activity, true, R.layout.me_help_layout);
                        helpDialog.onShow();
                        break;
                    case 8:
                        if (termsDialog != null) {
                            termsDialog = null;
                        }
                        termsDialog = new TermsView(activity, true, R.layout.me_terms_layout);
                        // Unlike the other dialogs here, this view is brought up through onResume
                        // rather than onShow.
                        termsDialog.onResume();
                        break;
                    case 9:
                        if (settingsDialog != null) {
                            settingsDialog = null;
                        }
                        settingsDialog = new SettingsDialog(activity, true, R.layout.me_settings_layout);
                        settingsDialog.onShow();
                        break;
                    case 10:
                        if (signOutDialog != null) {
                            signOutDialog = null;
                        }
                        // Passed cancelable false, unlike the other dialogs here, and wired to
                        // signOutListener so that confirming starts the sign-out.
                        signOutDialog = new SignOutDialog(activity, false, R.layout.me_sign_out_dialog_layout);
                        signOutDialog.setListener(signOutListener);
                        signOutDialog.onShow();
                        break;

                    case 11:
                        ActivityLauncher.start(activity, CinemaActivity.class);
                        break;
                }
            }
        });
    }

    /**
     * Resets each stored profile value in AppSettings to an empty or fixed default (status 0, user
     * number "1", numeric id -1, sex "1", every listed flag false), then sends message 1 to the
     * handler set through setHandler.
     */
    private void clearUserData() {
        // Logs out of Facebook whenever a Facebook access token is still present, whatever the
        // stored login flag says.
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
        }
        AppSettings appSettings = AppSettings.getInstance();
        appSettings.setStatus(0);
        appSettings.setUserNum("1");
        appSettings.setPassword("");
        appSettings.setUserEmail("");
        appSettings.setUserMobile("");
        appSettings.setToken("");
        appSettings.setUserId("");
        appSettings.setNumericUserId(-1);
        appSettings.setUsername("");
        appSettings.setNickname("");
        appSettings.setSex("1");
        appSettings.setBirthday("");
        appSettings.setPin("");
        appSettings.setQualityCode("");
        appSettings.setFacebookLogin(false);
        appSettings.setParentLock(false);
        appSettings.setTimeShift(false);
        appSettings.setAdEnabled(false);
        handler.sendEmptyMessage(1);
    }

    /**
     * Calls the server logout off the main thread. onPostExecute resets the app through
     * ResetHelper without looking at the result, so the reset also happens when the result is
     * null.
     */
    private class LogoutTask extends AsyncTask<Void, Void, ReturnDefaultElement> {
        @Override
        protected ReturnDefaultElement doInBackground(Void... params) {
            APIXMediaUser user = new APIXMediaUser();
            return user.logout();
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement result) {
            ResetHelper.reset(activity);
            super.onPostExecute(result);
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }
    /**
     * Builds sign-in options for the app's Google client id and signs that client out. The
     * completion listener is bound to the activity and ignores the outcome.
     */
    private void signOutGoogle() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(activity.getString(R.string.google_client_id))
                .requestEmail().build();

        GoogleSignIn.getClient(activity, gso).signOut().addOnCompleteListener(activity,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // the result is not needed
                    }
                });
    }
    /**
     * The provider logout and clearUserData run before the dialog is dismissed and before
     * LogoutTask starts. As a result, the local profile is already empty when the server call and
     * the reset that follows it run.
     */
    private SignOutDialog.SignOutListener signOutListener = new SignOutDialog.SignOutListener() {
        @Override
        public void dialogOk() {
            // The two logins are treated as exclusive: if both flags were set, only the Facebook
            // logout would run here.
            if (AppSettings.getInstance().isFacebookLogin()){
                LoginManager.getInstance().logOut();
            } else if (AppSettings.getInstance().isGoogleLogin()){
                signOutGoogle();
            }
            clearUserData();
            signOutDialog.dismiss();
            new LogoutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    /**
     * Holds one menu row: the label, which also decides whether the row shows the user name; the
     * icon resource; and the action code read by the click switch.
     */
    public static class MenuItem {
        public String title;
        public int iconRes;
        public int action;

        public MenuItem(String title, int iconRes, int action) {
            this.title = title;
            this.iconRes = iconRes;
            this.action = action;
        }
    }
}
