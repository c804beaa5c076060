/*
 * Handles signing out, the locally stored profile and simple input checks. logoutUser signs out of
 * the social provider recorded in AppSettings, then runs LogoutTask: the server logout happens off
 * the main thread, and clearLocalUser then resets the AppSettings profile fields on the main
 * thread. saveUserInfo does the reverse, copying a server ElementUserInfo into AppSettings and
 * setting status 1. isValidEmail, isNumeric and isValidPassword are pure regular-expression
 * checks.
 */
package com.ralvivo.pad.android.utils;

import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.ralvivo.pad.android.MainApplication;
import com.ralvivo.pad.android.R;
import com.tellato.xmedia.acpi.APIXMediaUser;
import com.tellato.xmedia.elements.ElementUserInfo;
import com.tellato.xmedia.elements.ReturnDefaultElement;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserSession {
    /**
     * This is package-private, so other utils classes can clear local state without contacting the
     * server.
     */
    static void logoutLocally() {
        clearLocalUser();
    }

    /**
     * Sign-out completes asynchronously and the empty listener ignores its result, so local
     * clearing does not wait for Google.
     */
    private static void signOutGoogle() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(MainApplication.appContext.getString(R.string.google_client_id))
                .requestEmail()
                .build();
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(MainApplication.appContext, gso);
        mGoogleSignInClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
            }
        });
    }

    /**
     * The returned element is not inspected, so local data is cleared whatever the server answers.
     */
    private static class LogoutTask extends AsyncTask<Void, Void, ReturnDefaultElement> {

        @Override
        protected ReturnDefaultElement doInBackground(Void... unused) {

            APIXMediaUser user = new APIXMediaUser();
            return user.logout();
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement element) {
            logoutLocally();
            super.onPostExecute(element);
        }
    }

    public static boolean isValidEmail(String email) {
        String regex = "^[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]" +
                "*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$";
        if (TextUtils.isEmpty(regex)) {
            return false;
        }
        return email.matches(regex);
    }

    public static boolean isNumeric(String str){
        // Only ASCII digits count, and the star lets a zero-length string match as well.
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    /**判断用户密码是否合法
     * 密码合法条件：至少包含大写字母、小写字母和数字，字符数不少于8个
     * @param password 用户新密码
     * @return 密码合法返回true，否则返回false
     */
    public static boolean isValidPassword(String password){
        // Example: "Abcdefg1" passes, while "abcdefg1" fails because it has no uppercase letter.
        Pattern pattern = Pattern.compile("^.*(?=.{8,18})(?=.*\\d)(?=.*[A-Z]{1,})(?=.*[a-z]{1,}).*$");
        Matcher matcher = pattern.matcher(password);
        return matcher.matches();
    }

    public static void logoutUser(){
        // Facebook is checked first, so if both flags are set only Facebook is signed out. If
        // neither is set, only the server logout runs.
        if(AppSettings.getInstance().isFacebookLogin()){
            LoginManager.getInstance().logOut();
        }else if(AppSettings.getInstance().isGoogleLogin()){
            signOutGoogle();
        }
        // The thread pool executor lets this run alongside other AsyncTasks instead of waiting
        // behind them on the serial default executor.
        new LogoutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static void clearLocalUser(){
        // Any remaining Facebook session is ended here even when the Facebook login flag was not
        // set.
        if(AccessToken.getCurrentAccessToken() != null){
            LoginManager.getInstance().logOut();
        }

        // Status 0 here pairs with the 1 set by saveUserInfo. The other fields return to the fixed
        // defaults below, such as numeric id -1 and userNum "1".
        AppSettings appSettings = AppSettings.getInstance();
        appSettings.setToken("");
        appSettings.setAccessToken("");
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
    }

    /**
     * parentControlUsed, isAd and isTimeShift must be non-null because equals is called on them.
     * Only "1" and "Y" give true, and any other value gives false.
     */
    public static void saveUserInfo(ElementUserInfo userInfo){
        AppSettings appSettings = AppSettings.getInstance();
        appSettings.setStatus(1);
        appSettings.setUserNum(userInfo.vip);
        appSettings.setUserEmail(userInfo.email);
        appSettings.setUserMobile(userInfo.phone);
        appSettings.setUserId(userInfo.userid);
        appSettings.setNumericUserIdText(userInfo.memberId);
        appSettings.setUsername(userInfo.username);
        appSettings.setNickname(userInfo.nickName);
        appSettings.setSex(userInfo.sex);
        appSettings.setSmsVerified(userInfo.isSmsVerified);
        appSettings.setBirthday(userInfo.birthday);
        Logger.logDebug("Tan", "setUserInfo==>"+userInfo.parentControlUsed);
        appSettings.setParentLock(userInfo.parentControlUsed.equals("1"));
        appSettings.setPin(userInfo.parentControlPin);
        appSettings.setAdEnabled(userInfo.isAd.equals("Y"));
        appSettings.setTimeShift(userInfo.isTimeShift.equals("Y"));
        appSettings.setAdTime(userInfo.adDuration);
        appSettings.setPayPlan(userInfo.payPlan);
    }
}
