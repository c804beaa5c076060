/*
 * Runs a sign-in screen that takes a phone number or email with a password, optionally confirmed
 * by a one-time code, or a Facebook or Google account. onClick checks the input and starts one of
 * four AsyncTasks on the thread pool: send code, verify code, login or register. Each starter
 * cancels a running task of the same kind first. The tasks share activity fields:
 * isFacebookLogin/isGoogleLogin pick the credential, and the provider callbacks fill the profile
 * fields before login runs. A verified code leads to login; a social login failing with 1001 leads
 * to register, which logs in again on success. A Timer drives the resend countdown through the
 * Handler.
 */
package com.ralvivo.pad.android.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.auth.AuthViewModel;
import com.ralvivo.pad.android.utils.AppSettings;
import com.ralvivo.pad.android.utils.ToastHelper;
import com.ralvivo.pad.android.utils.RateLimiter;
import com.ralvivo.pad.android.utils.ViewVisibility;
import com.ralvivo.pad.android.utils.UserSession;
import com.ralvivo.pad.android.utils.TextFieldUtil;
import com.ralvivo.pad.android.utils.ErrorCodeToast;
import com.ralvivo.pad.android.utils.ErrorDialogHandler;
import com.ralvivo.pad.android.utils.FrameAnimationUtils;
import com.ralvivo.pad.android.utils.DialogManager;
import com.tellato.xmedia.acpi.APIXMediaUser;
import com.tellato.xmedia.elements.ReturnDefaultElement;

import reset.ResetHelper;
import app.account.ui.SignUpDialog;
import app.account.ui.ForgetPasswordView;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Views are bound in initViews, SDK clients are built in initData, and all clicks arrive in
 * onClick, which dispatches on view id.
 */
public class LoginActivity extends BaseActivity {

    private TextView signInPhoneTab;
    private TextView signInEmailTab;
    private TextView areaCodeText;

    private EditText phoneOrEmailEdit;
    private EditText passwordEdit;
    private TextView forgetPswText;
    private TextView signUpButton;

    /**
     * Each field keeps the latest task instance so a new request can cancel one still running.
     */
    private VerifyCodeTask verifyCodeTask;
    private SendCodeTask sendCodeTask;
    private ImageView pswHideImage;

    private View googleSignInView;
    private View facebookSignInView;

    private View signInBgView;
    private ImageView loadingView;

    private TextView getCodeButton;
    private TextView getCodeText;

    private View checkViewParent;
    private EditText verifyCodeEdit;
    private TextView signInButton;

    /**
     * Cleared by VerifyCodeTask when verification fails, is cancelled or returns nothing.
     */
    private boolean isSubmitting;

    private ForgetPasswordView forgetPswDialog;
    private SignUpDialog signUpDialog;

    // Socialize
    private GoogleSignInClient googleSignInClient;
    private CallbackManager facebookCallbackManager;
    /**
     * Passed to startActivityForResult and matched in onActivityResult. Any other request code is
     * forwarded to the Facebook callback manager.
     */
    private static int googleSignInRequestCode = 18;
    /**
     * The provider callbacks fill these profile fields before calling login. LoginTask and
     * RegisterTask then read them on a background thread.
     */
    private String accountId = "";
    private String displayName = "";
    private String accessTokenString = "";
    private String googleIdToken = "";
    private String avatarUrl = "";

    //Task
    private LoginTask loginTask;
    private RegisterTask registerTask;

    // User
    private boolean passwordVisible = false;
    /**
     * Chosen by loginWithFacebook/loginWithGoogle and cleared before a password login; LoginTask
     * and RegisterTask branch on them.
     */
    private boolean isFacebookLogin = false;
    private boolean isGoogleLogin = false;

    // Phone or Email
    private boolean isPhoneMode = true;
    /**
     * True after a code has been sent. It makes further send requests in onClick return silently
     * until the countdown ends or the mode is switched.
     */
    private boolean codeSent = false;
    /**
     * Created lazily by startCountdown; stopCountdown cancels it and sets it to null, because a
     * cancelled Timer cannot schedule again.
     */
    private Timer countDownTimer;
    /**
     * Two-slot store handed to RateLimiter.isTooFrequent together with a 1000 ms window.
     */
    private long[] lastClickTime = new long[2];

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0x1001:
                    // The TimerTask posts 60, 59, ... 1, showing each number on the button, and
                    // then 0. The 0 stops the timer and restores the request label, about 61
                    // seconds after the first send succeeded.
                    int second = (Integer) msg.obj;
                    if (second > 0) {
                        ViewVisibility.show(getCodeText);
                        getCodeButton.setText(Integer.toString(second));
                    } else {
                        stopCountdown();
                        updateGetCodeText(false);
                    }
            }
        };
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_sign_in_layout;
    }


    /**
     * Returns at once if the requested mode is already active, so tapping the current tab again
     * keeps what was typed. Otherwise it clears both fields, resets the code button and sets the
     * hint, input type and length limit (8 for phone, 60 for email).
     */
    private void switchLoginMode(boolean toPhone) {

        if (toPhone) {

            if (isPhoneMode)
                return;

            // Reset UI
            updateGetCodeText(false);
            ViewVisibility.show(areaCodeText);

            // Reset Value
            isPhoneMode = true;
            phoneOrEmailEdit.setText("");
            passwordEdit.setText("");

            // Set Background
            signInPhoneTab.setTextColor(ContextCompat.getColor(activity, R.color.color_FFFFFF));
            signInPhoneTab.setBackgroundResource(R.drawable.sign_up_left_gradient_bg);

            codeSent = false;

            signInEmailTab.setTextColor(ContextCompat.getColor(activity, R.color.color_44c2d2));
            signInEmailTab.setBackgroundResource(R.drawable.sign_up_right_btn_bg);

            // Input type & length

            phoneOrEmailEdit.setHint(activity.getString(R.string.me_phone_number));
            TextFieldUtil.setInputTypeValue(phoneOrEmailEdit, InputType.TYPE_CLASS_PHONE);
            TextFieldUtil.setMaxLength(phoneOrEmailEdit, 8);

        } else {

            if (!isPhoneMode)
                return;

            // Reset UI
            updateGetCodeText(false);
            ViewVisibility.hide(areaCodeText);

            // Reset Value
            isPhoneMode = false;
            phoneOrEmailEdit.setText("");
            passwordEdit.setText("");

            signInPhoneTab.setTextColor(ContextCompat.getColor(activity, R.color.color_44c2d2));
            signInPhoneTab.setBackgroundResource(R.drawable.sign_up_left_btn_bg);

            signInEmailTab.setTextColor(ContextCompat.getColor(activity, R.color.color_FFFFFF));
            signInEmailTab.setBackgroundResource(R.drawable.sign_up_right_gradient_bg);

            // Input type & length
            phoneOrEmailEdit.setHint(activity.getString(R.string.me_email_address));
            TextFieldUtil.setInputTypeValue(phoneOrEmailEdit, InputType.TYPE_CLASS_TEXT);
            TextFieldUtil.setMaxLength(phoneOrEmailEdit, 60);
        }

        String lastAccount = AppSettings.getInstance().getLastAccount();
        if (!lastAccount.isEmpty() && isPhoneMode && !UserSession.isValidEmail(lastAccount)) {
            phoneOrEmailEdit.setText(lastAccount);
        } else if (!lastAccount.isEmpty() && !isPhoneMode && UserSession.isValidEmail(lastAccount)) {
            phoneOrEmailEdit.setText(lastAccount);
        }
    }

    /**
     * The loading animation starts here and is stopped by VerifyCodeTask on failure, or by the
     * LoginTask that follows a successful check.
     */
    private void verifyCode(String phoneOrEmail, String code) {

        FrameAnimationUtils.startFrameAnimation(loadingView);

        if (verifyCodeTask != null && verifyCodeTask.getStatus() == AsyncTask.Status.RUNNING) {
            verifyCodeTask.cancel(true);
        }

        verifyCodeTask = new VerifyCodeTask();
        verifyCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, phoneOrEmail, code);
    }

    private void sendVerifyCode(String phoneOrEmail) {

        FrameAnimationUtils.startFrameAnimation(loadingView);

        if (sendCodeTask != null && sendCodeTask.getStatus() == AsyncTask.Status.RUNNING) {
            sendCodeTask.cancel(true);
        }

        sendCodeTask = new SendCodeTask();
        sendCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, phoneOrEmail);
    }

    /**
     * params[0] is the account and params[1] the code, checked by checkPhoneOrEmailCode. Result 0
     * moves straight into login, so the spinner is left running.
     */
    private class VerifyCodeTask extends AsyncTask<String, String, ReturnDefaultElement> {

        @Override
        protected ReturnDefaultElement doInBackground(String... params) {

            if (isCancelled()) {
                return null;
            }

            String phoneOrEmail = params[0];
            String code = params[1];

            APIXMediaUser user = new APIXMediaUser();
            ReturnDefaultElement element = user.checkPhoneOrEmailCode(phoneOrEmail, code);

            return element;
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement element) {

            // A true return from handleErrorCode means that handler dealt with the code itself.
            // The spinner stops, every DialogManager dialog is dismissed and nothing else runs.
            if (element != null && ErrorDialogHandler.handleErrorCode(activity, element.resultCode)) {

                FrameAnimationUtils.stopFrameAnimation(loadingView);

                DialogManager.getInstance().dismissAll();
                return;
            }

            if (element == null || isCancelled()) {

                isSubmitting = false;

                FrameAnimationUtils.stopFrameAnimation(loadingView);

            } else {

                int resultCode = element.resultCode;
                if (resultCode != 0) {

                    isSubmitting = false;
                    FrameAnimationUtils.stopFrameAnimation(loadingView);
                    ErrorCodeToast.showErrorCode(activity, resultCode);

                } else {

                    // Account and password are read from the fields again at completion time, not
                    // taken from the values that started the task.
                    String phoneOrEmail = phoneOrEmailEdit.getText().toString();
                    String password = passwordEdit.getText().toString();
                    login(phoneOrEmail, password);

                    super.onPostExecute(element);
                }
            }
        }
    }

    /**
     * Sends params[0] to getPhoneOrEmailCode together with the empty string and 3 as given. The
     * toasts that follow are picked by the current isPhoneMode.
     */
    private class SendCodeTask extends AsyncTask<String, Void, ReturnDefaultElement> {

        @Override
        protected ReturnDefaultElement doInBackground(String... params) {

            if (isCancelled()) {
                return null;
            }

            String phoneOrEmail = params[0];

            APIXMediaUser user = new APIXMediaUser();
            ReturnDefaultElement element = user.getPhoneOrEmailCode(phoneOrEmail, "", 3);
            return element;
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement element) {

            // Stopped first here, since no task follows a send in any outcome.
            FrameAnimationUtils.stopFrameAnimation(loadingView);

            if (element != null && ErrorDialogHandler.handleErrorCode(activity, element.resultCode)) {

                DialogManager.getInstance().dismissAll();

                return;
            }

            if (element == null || isCancelled()) {

                updateGetCodeText(false);

            } else {

                int resultCode = element.resultCode;
                if (resultCode != 0) {

                    updateGetCodeText(false);
                    // Code 1000 gets a mode-specific "invalid phone" or "invalid email" toast;
                    // every other nonzero code gets the generic failure toast.
                    if (resultCode == 1000) {

                        if (!isPhoneMode) {
                            ToastHelper.showToast(activity.getString(R.string.me_verify_email_invalid), activity);

                        } else {

                            ToastHelper.showToast(activity.getString(R.string.me_verify_phone_invalid), activity);

                        }

                    } else {

                            ToastHelper.showToast(activity.getString(R.string.me_get_code_fail), activity);

                    }

                } else {

                    // Marks the code as sent, relabels the button to resend and starts the 60-step
                    // countdown.
                    updateGetCodeText(true);
                    startCountdown();

                    if (isPhoneMode) {

                        ToastHelper.showToast(activity.getString(R.string.me_verify_phone_success_msg), activity);

                    } else {

                        ToastHelper.showToast(activity.getString(R.string.me_verify_email_success_msg), activity);

                    }

                    super.onPostExecute(element);
                }
            }
        }
    }

    /**
     * Schedules a TimerTask with a 1000 ms first delay and a 1000 ms period. The task runs on the
     * Timer's own thread, so it only posts Messages; each call gets its own counter starting at
     * 60.
     */
    private void startCountdown() {

        if (countDownTimer == null) {
            countDownTimer = new Timer();
        }
        countDownTimer.schedule(new TimerTask() {
            int second = 60;

            @Override
            public void run() {
                Message message = new Message();
                message.what = 0x1001;
                message.obj = second--;

                handler.sendMessage(message);
            }
        }, 1000, 1000);
    }

    /**
     * removeMessages drops ticks already queued. Without it, a late number could overwrite the
     * label just restored by updateGetCodeText(false).
     */
    private void stopCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;

            handler.removeMessages(0x1001);
        }
    }

    /**
     * Keeps codeSent and the button label in step. Passing true does not show getCodeText; the
     * handler shows it on the first tick.
     */
    private void updateGetCodeText(boolean codeSend) {

        codeSent = codeSend;

        if (codeSent) {
            getCodeButton.setText(this.activity.getString(R.string.me_resend_code));
        } else {

            ViewVisibility.hide(getCodeText);
            getCodeButton.setText(this.activity.getString(R.string.me_get_verification_code));
        }
    }

    /**
     * Flags are set before the SDK call. The result comes back through onActivityResult, the
     * callback manager and onSuccess, then fetchFacebookProfile, which calls login.
     */
    private void loginWithFacebook() {

        isFacebookLogin = true;
        isGoogleLogin = false;

        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
    }

    /**
     * The result returns in onActivityResult under googleSignInRequestCode and is passed to
     * handleGoogleSignInResult.
     */
    private void loginWithGoogle() {

        isFacebookLogin = false;
        isGoogleLogin = true;

        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, googleSignInRequestCode);
    }

    // 登录
    private void login(String account, String password) {

        // A running login is cancelled so only the newest request's result is acted on.
        if (loginTask != null && loginTask.getStatus() == AsyncTask.Status.RUNNING) {
            loginTask.cancel(true);
        }

        loginTask = new LoginTask();
        loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, account, password);
    }

    /**
     * account and password are stored on the task so onPostExecute can save them after success.
     * doInBackground reads the social flags when it runs; it sends the Facebook token, the Google
     * ID token or the typed password, in that order of precedence.
     */
    private class LoginTask extends AsyncTask<String, String, ReturnDefaultElement> {

        private String password = "";
        private String account = "";

        @Override
        protected ReturnDefaultElement doInBackground(String... params) {

            if (isCancelled()) {
                return null;
            }

            APIXMediaUser user = new APIXMediaUser();
            account = params[0];
            password = params[1];

            ReturnDefaultElement element = null;
            if (isFacebookLogin) {

                element = user.login(params[0], "", false, "facebook", "", accessTokenString);

            } else if (isGoogleLogin) {

                element = user.login(params[0], "", false, "google", "", googleIdToken);

            } else {

                element = user.login(params[0], params[1], false, "", "", "");
            }

            return element;
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement element) {

            // Stopped for every outcome, including the registration branch below, which starts no
            // animation of its own.
            FrameAnimationUtils.stopFrameAnimation(loadingView);

            if (element != null && !isCancelled()) {
                int resultCode = element.resultCode;
                if (resultCode != 0) {

                    // A social login failing with 1001 goes on to register the same account.
                    // Register then calls login again, so this path can run twice.
                    if (resultCode == 1001 && (isFacebookLogin || isGoogleLogin)) {

                        registerAccount(account);

                    } else {

                        // 1064 shows the code row instead of a toast. The next Sign In press then
                        // sees the row visible and goes through verifyCode before logging in.
                        if (element.resultCode == 1064) {

                            checkViewParent.setVisibility(View.VISIBLE);

                        }else {

                            ErrorCodeToast.showErrorCode(activity, resultCode);

                        }

                    }

                } else {

                    // On success this triggers offlineDownloadAuth, then stores the user, the
                    // tokens, the login kind and a reset error count, then finishes the activity.
                    ViewModelProvider viewModelProvider = new ViewModelProvider(LoginActivity.this);
                    AuthViewModel mAuthViewModel = viewModelProvider.get(AuthViewModel.class);
                    mAuthViewModel.offlineDownloadAuth();

                    AppSettings settings = AppSettings.getInstance();

                    // Check if account changed
                    checkUserChanged(element.userInfo.userid);

                    // checkUserChanged must run before saveLastUserId below, since it compares
                    // against the stored previous id. Saving first would make the two ids always
                    // equal, so the timestamp would never be reset.
                    UserSession.saveUserInfo(element.userInfo);

                    // 记录上次登录账号
                    AppSettings.saveLastUserId(element.userInfo.userid);

                    settings.setToken(element.token);
                    settings.setAccessToken(element.accessToken);

                    settings.setFacebookLogin(isFacebookLogin);
                    settings.setGoogleLogin(isGoogleLogin);

                    AppSettings.getInstance().resetErrorCount();

                    finish();
                    ResetHelper.reset(activity);

                    // 非社交帐号登录，记住用户名密码
                    if (!isGoogleLogin && !isFacebookLogin) {
                        settings.setLastAccount(account);
                        settings.setPassword(password);
                    }

                    super.onPostExecute(element);
                }
            }
        }
    }

    // 注册
    private void registerAccount(String account) {

        // Same cancel-then-start pattern as login; params[0] is the social account id.
        if (registerTask != null && registerTask.getStatus() == AsyncTask.Status.RUNNING) {
            registerTask.cancel(true);
        }

        registerTask = new RegisterTask();
        registerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, account);
    }

    /**
     * Registers with the profile fields set by the provider callbacks. The provider string is
     * "facebook" when isFacebookLogin is set, otherwise "google".
     */
    private class RegisterTask extends AsyncTask<String, Void, ReturnDefaultElement> {

        @Override
        protected ReturnDefaultElement doInBackground(String... params) {

            if (isCancelled()) {
                return null;
            }

            APIXMediaUser user = new APIXMediaUser();
            ReturnDefaultElement element = null;

            if (isFacebookLogin) {

                element = user.register(params[0], "", "", "", displayName, avatarUrl, "", "", null, "facebook");

            } else {

                element = user.register(params[0], "", "", "", displayName, avatarUrl, "", "", null, "google");
            }

            return element;
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement element) {

            // A cancelled task or a null result ends here without any message.
            if (isCancelled()) {
                return;
            }

            if (element == null) {
                return;
            }

            int resultCode = element.resultCode;
            if (resultCode == 0) {

                if (isFacebookLogin || isGoogleLogin) {

                    // Uses accountId, which both social callbacks set to the same value they
                    // passed to login, so it matches the account just registered.
                    login(accountId, "");
                }

                super.onPostExecute(element);

            } else {

                // Only result 1000 is shown to the user; any other failure code ends silently.
                if (resultCode == 1000) {
                    ErrorCodeToast.showErrorCode(activity, resultCode);
                }
            }
        }
    }

    // Check whether the signed-in user id differs from the last one
    public void checkUserChanged(String newUserId) {

        // Any mismatch with the stored id, such as stored "u1" against new "u2", resets the
        // play-auth timestamp; the same id leaves it as is.
        String oldUserId = AppSettings.getInstance().getLastUserId();
        if (!newUserId.equals(oldUserId)) {
            AppSettings.getInstance().resetPlayAuthTimestamp();
        }
    }

    // Start google login activity result
    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        // getResult throws ApiException when sign-in failed; it is caught, so no login starts. The
        // fields are assigned before login so LoginTask sees the new googleIdToken, and the email
        // serves as the account id.
        try {
            GoogleSignInAccount googleSignInAccount = completedTask.getResult(ApiException.class);

            String idToken = googleSignInAccount.getIdToken();

            String email = googleSignInAccount.getEmail();
            String name = googleSignInAccount.getDisplayName();
            String photoUrl = googleSignInAccount.getPhotoUrl().toString();

            avatarUrl = photoUrl;
            displayName = name;
            accountId = email;
            googleIdToken = idToken;

            login(accountId, "");

        } catch (ApiException e) {
            // Sign-in failed; nothing else to do
        }
    }

    // Fetch Facebook Public Data
    public void fetchFacebookProfile(AccessToken token) {

        // Sends an async Graph "me" request. When it returns an object, the callback stores the
        // name, uses the id as the account, clears the avatar, keeps the token string and logs in.
        // A null object ends the flow.
        GraphRequest graphRequest = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {

                if (object != null) {

                    displayName = object.optString("name");
                    accountId = object.optString("id");
                    avatarUrl = "";
                    accessTokenString = token.getToken();
                    login(accountId, "");
                }
            }
        });
        graphRequest.executeAsync();
    }

    @Override
    protected void initViews() {
        // The is_show extra only decides whether the background view is shown.
        boolean isShow = getIntent().getBooleanExtra("is_show", false);

        if (getSupportActionBar() != null) {

            getSupportActionBar().hide();
        }

        signInPhoneTab = (TextView) findViewById(R.id.sign_in_phone);
        signInEmailTab = (TextView) findViewById(R.id.sign_in_email);
        areaCodeText = (TextView) findViewById(R.id.sign_in_area);
        phoneOrEmailEdit = (EditText) findViewById(R.id.sign_in_name);
        passwordEdit = (EditText) findViewById(R.id.sign_in_password);
        forgetPswText = (TextView) findViewById(R.id.sign_in_forget_psw);
        signInButton = (TextView) findViewById(R.id.sign_in_btn);
        signUpButton = (TextView) findViewById(R.id.sign_up_btn);
        pswHideImage = (ImageView) findViewById(R.id.sign_in_psw_hide);
        googleSignInView = findViewById(R.id.sign_in_google);
        facebookSignInView = findViewById(R.id.sign_in_fb);
        signInBgView = findViewById(R.id.sign_in_bg);
        loadingView = (ImageView) findViewById(R.id.loading_view);
        getCodeButton = (TextView) findViewById(R.id.sign_up_get_code);
        getCodeText = (TextView) findViewById(R.id.sign_up_get_code_text);
        checkViewParent = findViewById(R.id.checkView_parent);
        verifyCodeEdit = (EditText) findViewById(R.id.verify_code);


        if (isShow) {
            ViewVisibility.show(signInBgView);
        }

        findViewById(R.id.dialog_close).setOnClickListener(this);

        // Restores the last account. An email switches to email mode, which clears and then
        // refills the field, and then sets the limit to 50 instead of 60. Anything else stays in
        // the default phone mode with an 8-character limit. switchLoginMode(true) is not called on
        // the phone path because isPhoneMode already starts true and it would return at once.
        String lastAccount = AppSettings.getInstance().getLastAccount();
        if (!lastAccount.isEmpty()) {
            phoneOrEmailEdit.setText(lastAccount);

            if (UserSession.isValidEmail(lastAccount)) {
                switchLoginMode(false);
                TextFieldUtil.setInputTypeValue(phoneOrEmailEdit, InputType.TYPE_CLASS_TEXT);
                TextFieldUtil.setMaxLength(phoneOrEmailEdit, 50);
            } else {
                TextFieldUtil.setInputTypeValue(phoneOrEmailEdit, InputType.TYPE_CLASS_PHONE);
                TextFieldUtil.setMaxLength(phoneOrEmailEdit, 8);
            }
        } else {
            TextFieldUtil.setInputTypeValue(phoneOrEmailEdit, InputType.TYPE_CLASS_PHONE);
            TextFieldUtil.setMaxLength(phoneOrEmailEdit, 8);
        }

        areaCodeText.setText("976");

        signInPhoneTab.setOnClickListener(this);
        signInEmailTab.setOnClickListener(this);
        signInButton.setOnClickListener(this);
        signUpButton.setOnClickListener(this);
        googleSignInView.setOnClickListener(this);
        facebookSignInView.setOnClickListener(this);
        getCodeButton.setOnClickListener(this);
        pswHideImage.setOnClickListener(this);
        forgetPswText.setOnClickListener(this);
    }

    @Override
    protected void initListeners() {
        // The password starts hidden, matching passwordVisible = false and the toggle icon.
        TextFieldUtil.setPasswordVisible(passwordEdit, false);
    }

    @Override
    protected void initData() {

        // Google Data
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.google_client_id)).requestEmail().build();

        googleSignInClient = GoogleSignIn.getClient(this, gso);

        //  Facebook data
        facebookCallbackManager = CallbackManager.Factory.create();

        // Only a successful Facebook login continues, into fetchFacebookProfile; a cancel does
        // nothing and an error is only logged.
        LoginManager.getInstance().registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {
                Log.e("LoginActivity", error.toString());
            }

            @Override
            public void onSuccess(LoginResult result) {
                fetchFacebookProfile(result.getAccessToken());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Google results are matched by request code; everything else goes to the Facebook
        // callback manager, which dispatches to the callback registered in initData.
        if (requestCode == googleSignInRequestCode) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignInResult(task);
        } else {

            facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {

        // While the shared dialogShowing flag is set, back clears it, finishes and calls
        // ResetHelper.reset; otherwise back behaves normally.
        if(ErrorDialogHandler.dialogShowing){
            ErrorDialogHandler.dialogShowing=false;
            finish();
            ResetHelper.reset(activity);
        }else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.sign_in_phone: {
                switchLoginMode(true);
                break;
            }

            case R.id.sign_in_email: {
                switchLoginMode(false);
                break;
            }

            case R.id.sign_in_btn: {

                // Checks run in this order: account empty, account format (numeric for phone,
                // email pattern for email), password empty, then the code when the code row is
                // visible. The first failure shows a toast and returns.
                String phoneOrEmail = phoneOrEmailEdit.getText().toString();
                String password = passwordEdit.getText().toString();

                String verifyCode = verifyCodeEdit.getText().toString();

                // Check Phone or Email
                if (isPhoneMode) {

                    String phoneOrEmailEditText = phoneOrEmailEdit.getText().toString();
                    if (phoneOrEmailEditText.isEmpty()) {

                        ToastHelper.showToast(activity.getString(R.string.me_phone_number_empty), activity);
                        return;

                    } else if (!UserSession.isNumeric(phoneOrEmailEditText)) {

                        ToastHelper.showToast(activity.getString(R.string.me_input_phone_error), activity);
                        return;
                    }

                } else {

                    String phoneOrEmailEditText = phoneOrEmailEdit.getText().toString();
                    if (phoneOrEmailEditText.isEmpty()) {

                        ToastHelper.showToast(activity.getString(R.string.me_email_is_empty), activity);
                        return;

                    } else if (!UserSession.isValidEmail(phoneOrEmailEditText)) {

                        ToastHelper.showToast(activity.getString(R.string.me_input_email_error), activity);
                        return;
                    }
                }

                // Check Password
                if (password.isEmpty()) {

                    ToastHelper.showToast(activity.getString(R.string.me_psw_con_not_empty), activity);
                    return;
                } else if (checkViewParent.getVisibility() == View.VISIBLE) {
                    if (verifyCodeEdit.getText().toString().isEmpty()) {
                        ToastHelper.showToast(activity.getString(R.string.verification_code_can_not_empty), activity);
                        return;
                    }
                }

                // Clears the social flags so LoginTask sends the typed password, even after an
                // earlier Facebook or Google attempt.
                isGoogleLogin = false;
                isFacebookLogin = false;

                // The visible code row is the 1064 state from LoginTask; in that state the code is
                // checked before logging in.
                if (checkViewParent.getVisibility() == View.VISIBLE) {
                    verifyCode(phoneOrEmail, verifyCode);
                } else
                    login(phoneOrEmail, password);

                break;
            }

            case R.id.dialog_close: {

                // Reset runs only when the shared dialog flag is set, but the activity finishes
                // either way.
                if(ErrorDialogHandler.dialogShowing){

                    ErrorDialogHandler.dialogShowing=false;
                    ResetHelper.reset(activity);
                }
                finish();
                break;
            }

            case R.id.sign_up_get_code: {

                // Taps inside the 1000 ms window are dropped before any checks or toasts.
                if (RateLimiter.isTooFrequent(lastClickTime, 1000)) {
                    return;
                }

                if (isPhoneMode) {

                    String phone = phoneOrEmailEdit.getText().toString();
                    if (!phone.isEmpty()) {

                        if (!UserSession.isNumeric(phone)) {
                            ToastHelper.showToast(activity.getString(R.string.me_input_phone_error), activity);
                            return;
                        }

                        // A code already sent, shown by the countdown, makes the tap return
                        // silently; the field was still checked first.
                        if (codeSent) {
                            return;
                        }
                        sendVerifyCode(phone);

                    } else {

                        ToastHelper.showToast(activity.getString(R.string.me_phone_number_empty), activity);
                    }

                } else
                {

                    String emailEditText = phoneOrEmailEdit.getText().toString();
                    if (!emailEditText.isEmpty()) {

                        if (!UserSession.isValidEmail(emailEditText)) {
                            ToastHelper.showToast(activity.getString(R.string.me_input_email_error), activity);
                            return;
                        }

                        if (codeSent) {
                            return;
                        }

                        sendVerifyCode(emailEditText);

                    } else {

                        ToastHelper.showToast(activity.getString(R.string.me_email_is_empty), activity);

                    }


                }
                break;
            }

            case R.id.sign_in_forget_psw: {

                // A new ForgetPasswordView is built on every tap, and the previous reference is
                // simply replaced.
                if (forgetPswDialog != null) {
                    forgetPswDialog = null;
                }

                forgetPswDialog = new ForgetPasswordView(activity, true, R.layout.me_forget_psw_layout);
                forgetPswDialog.show();

                break;
            }

            case R.id.sign_up_btn: {
                if (signUpDialog != null) {
                    signUpDialog = null;
                }
                // setFinishOnLogin(true) is set before the dialog is shown.
                signUpDialog = new SignUpDialog(activity, true, R.layout.me_sign_up_layout);
                signUpDialog.setFinishOnLogin(true);
                signUpDialog.onShow();

                break;
            }

            case R.id.sign_in_google: {

                loginWithGoogle();
                break;
            }

            case R.id.sign_in_fb: {

                loginWithFacebook();
                break;
            }

            case R.id.sign_in_psw_hide: {

                String editInputText = passwordEdit.getText().toString();
                // With an empty password the tap does nothing, so the icon and visibility cannot
                // toggle.
                if (editInputText.isEmpty()) {
                    return;
                }

                // Flips passwordVisible and sets both the icon and the field's visibility from it,
                // so all three stay in step.
                if (passwordVisible) {
                    passwordVisible = false;
                    pswHideImage.setBackgroundResource(R.mipmap.me_password_hide);
                    TextFieldUtil.setPasswordVisible(passwordEdit, false);
                } else {
                    passwordVisible = true;
                    pswHideImage.setBackgroundResource(R.mipmap.me_password_show);
                    TextFieldUtil.setPasswordVisible(passwordEdit, true);
                }

                break;
            }

        }
    }
}
