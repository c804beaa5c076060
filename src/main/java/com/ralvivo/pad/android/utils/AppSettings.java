/*
 * Wraps one private SharedPreferences file holding scalar user, playback, ad and login settings,
 * plus the Hawk store holding lists such as purchase records and the home menu. The file is opened
 * only by the private constructor, so getInstance or newInstance must run once before any static
 * accessor reads the shared prefs field. Getters pass a fixed default for absent keys. Setters
 * write with commit, which finishes the write before returning, or with apply, which queues it.
 * Purchase records are read, changed and written back as a whole list under one Hawk key.
 */
package com.ralvivo.pad.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ralvivo.pad.android.MainApplication;
import com.orhanobut.hawk.Hawk;
import com.tellato.xmedia.elements.ElementMenuInfo;

import billing.PurchaseRecord;

import java.util.ArrayList;
import java.util.List;

public class AppSettings {
        /**
         * Used by both static and instance methods, and null until the first getInstance call.
         */
        private static SharedPreferences prefs;
        private static AppSettings instance;

        private AppSettings() {
            // Every key below lives in this one file, and MODE_PRIVATE keeps it to this app.
            prefs = MainApplication.appContext.getSharedPreferences("xmediatv.setting", Context.MODE_PRIVATE);
        }

        public static AppSettings getInstance() {
            if (instance == null) {
                instance = new AppSettings();
            }
            return instance;
        }

        public static AppSettings newInstance() {
            return getInstance();
        }

        public static void resetErrorCount() {
            prefs.edit().putInt("error_count", 1).commit();
        }

        public static void savePlayAuthTimestamp(long mills) {
            prefs.edit().putLong("playAuthTimestamp", mills).commit();
        }

        public static void resetPlayAuthTimestamp() {
            // Resetting writes 0, which is also what getPlayAuthTimestamp returns when nothing was
            // ever saved, so a reset and a never-saved value read the same.
            prefs.edit().putLong("playAuthTimestamp", 0).commit();
        }

        public static void saveLastUserId(String userId) {
            prefs.edit().putString("lastUserId", userId).commit();
        }

        public static void savePurchase(PurchaseRecord record) {
            // A null record returns early, so this method never adds a null entry to the stored
            // list.
            if (record == null) {
                return;
            }
            // The whole stored list, or a new empty one, is appended to and written back. No check
            // is made for a record with the same purchase token, so saving one record twice stores
            // two entries.
            List<PurchaseRecord> purchases = getPurchases();
            purchases.add(record);
            Hawk.put("google_play_consume", purchases);
            logPurchases("save");
        }

        public static List<PurchaseRecord> getPurchases() {
            // Hawk returns the default when the key is absent, which lets the first savePurchase
            // start from an empty list.
            return Hawk.get("google_play_consume", new ArrayList());
        }

        public static void removePurchase(PurchaseRecord record) {
            List<PurchaseRecord> purchases = getPurchases();

            Logger.logError(">>>>","当前orderId"+purchases.toString()+"*****");
            Logger.logError(">>>>","当前orderId"+record.getOrderId());

            // Records are matched by purchase token, not by orderId, and every record sharing the
            // token is removed, not just the first.
            for (int i = 0; i < purchases.size(); i++) {
                Logger.logError(">>>>","准备删除的orderId"+purchases.get(i).getOrderId());
                if(  purchases.get(i).getPurchase().getPurchaseToken().equals(record.getPurchase().getPurchaseToken()) ){
                    // Decrementing i after a removal makes the loop re-check the index the next
                    // element slid into. For example, with tokens [A, B, B] and B removed, i goes
                    // 1 → 0 → 1, so the second B, now at index 1, is removed too.
                    purchases.remove(i--);
                }
            }

            // The list is written back even when nothing matched.
            Hawk.put("google_play_consume", purchases);

            logPurchases("remove");
        }

        public static void logPurchases(String operation) {
            Logger.logError(">>>>>", "---------------------" + operation + "--------------------------");
            List<PurchaseRecord> purchases = getPurchases();
            for (PurchaseRecord record : purchases) {
                // Only the first SKU of each purchase is logged.
                Logger.logError(">>>>>", record.getPurchase().getSkus().get(0));
                Logger.logError(">>>>>", record.getState().name());
            }
            Logger.logError(">>>>>", "-----------------------" + operation + "------------------------");
        }

        public static void saveHomeMenu(ArrayList<ElementMenuInfo> list) {
            Hawk.put("home_menu_data", list);
        }

        public static ArrayList<ElementMenuInfo> getHomeMenuData() {
            return Hawk.get("home_menu_data", new ArrayList());
        }

        public static long getPlayAuthTimestamp() {
            return prefs.getLong("playAuthTimestamp", 0);
        }

        public static String getLastUserId() {
            // Returns an empty string when nothing was saved. Every SharedPreferences string
            // getter here defaults to an empty string except language, area number and pin.
            return prefs.getString("lastUserId", "");
        }

        public static void saveOfflineDownloadAuth(String isAuth) {
            Hawk.put("has_offline_download_auth", isAuth);
        }

        public static String getOfflineDownloadAuth() {
            // Returns null when nothing was saved, unlike the SharedPreferences getters, which all
            // pass a default.
            return Hawk.get("has_offline_download_auth");
        }

        public static void saveOfflineDownloadExpiredTime(String day) {
            Hawk.put("offline_download_expired_time", day);
        }

        public String getUserEmail() {
            return prefs.getString("user_email", "");
        }

        public void setNetMobile(Boolean is4G) {
            // The boxed Boolean is unboxed for putBoolean, so passing null throws
            // NullPointerException; the same holds for every Boolean-taking setter here.
            prefs.edit().putBoolean("net_mobile", is4G).commit();
        }

        public String getUserId() {
            return prefs.getString("userid", "");
        }

        public void setNetMobileRemind(Boolean isRemind) {
            prefs.edit().putBoolean("net_mobile_remind", isRemind).commit();
        }

        public boolean isTimeShift() {
            return prefs.getBoolean("time_shift", false);
        }

        public void setSkipIntro(Boolean skip) {
            prefs.edit().putBoolean("skip_intro", skip).commit();
        }

        public String getLastAccount() {
            return prefs.getString("last_account", "");
        }

        public void setBirthday(String birthday) {
            prefs.edit().putString("birthday", birthday).commit();
        }

        public String getUserMobile() {
            return prefs.getString("user_mobile", "");
        }

        public void setUserEmail(String email) {
            prefs.edit().putString("user_email", email).apply();
        }

        public String getUsername() {
            return prefs.getString("username", "");
        }

        public void setUserId(String userid) {
            prefs.edit().putString("userid", userid).apply();
        }

        public String getPassword() {
            return prefs.getString("password", "");
        }

        public void setTimeShift(boolean isTimeShift) {
            prefs.edit().putBoolean("time_shift", isTimeShift).commit();
        }

        public int getVodDuration() {
            return prefs.getInt("vod_duraition", 0);
        }

        public void setLastAccount(String account) {
            prefs.edit().putString("last_account", account).apply();
        }

        public boolean isFacebookLogin() {
            return prefs.getBoolean("facebook_login", false);
        }

        public void setUserMobile(String mobile) {
            prefs.edit().putString("user_mobile", mobile).apply();
        }

        public boolean isGoogleLogin() {
            return prefs.getBoolean("google_login", false);
        }

        public void setUsername(String username) {
            prefs.edit().putString("username", username).apply();
        }

        public boolean isLanguageChange() {
            return prefs.getBoolean("language_change", false);
        }

        public void setPassword(String password) {
            prefs.edit().putString("password", password).apply();
        }

        public boolean isMale() {
            // With no saved value, the default "1" makes isMale true; any other stored string
            // reads as not male.
            String sex = prefs.getString("sex", "1");
            return sex.equals("1");
        }

        public void setSex(String sex) {
            prefs.edit().putString("sex", sex).commit();
        }

        public boolean isSkipIntro() {
            // Defaults to true, so intros count as skipped until setSkipIntro(false) is saved.
            return prefs.getBoolean("skip_intro", true);
        }

        public void setStatus(int status) {
            prefs.edit().putInt("status", status).apply();
        }

        public boolean isUserAgreeTerms() {
            return prefs.getBoolean("user_is_agree_terms", false);
        }

        public void setUserNum(String usernum) {
            prefs.edit().putString("user_num", usernum).apply();
        }

        public boolean isNetMobile() {
            return prefs.getBoolean("net_mobile", false);
        }

        public void setVodDuration(int minutes) {
            // The key string must stay exactly as written; any other spelling would read the
            // default 0 instead of saved values. The same applies to live_duraition.
            prefs.edit().putInt("vod_duraition", minutes).commit();
        }

        public boolean isNetMobileRemind() {
            return prefs.getBoolean("net_mobile_remind", false);
        }

        public boolean isActive() {
            // Any nonzero status counts as active, and an unsaved status reads as 0, which is
            // inactive.
            int status = prefs.getInt("status", 0);
            return status != 0;
        }

        public void setBackgroundColor(int isWhite) {
            prefs.edit().putInt("background_color", isWhite).commit();
        }

        public String getAccessToken() {
            return prefs.getString("access_token", "");
        }

        public int getAdTime() {
            return prefs.getInt("ad_time", 5);
        }

        public void setAccessToken(String token) {
            prefs.edit().putString("access_token", token).apply();
        }

        public boolean isFirstOpen() {
            // True until setFirstOpen(false) is saved.
            return prefs.getBoolean("first_open", true);
        }

        public void setAdTime(int time) {
            prefs.edit().putInt("ad_time", time).commit();
        }

        public String getAreaNum() {
            return prefs.getString("area_num", "976");
        }

        public void setFirstOpen(Boolean first) {
            prefs.edit().putBoolean("first_open", first).commit();
        }

        public int getBackgroundColor() {
            return prefs.getInt("background_color", 3);
        }

        public void setMac(String mac) {
            prefs.edit().putString("mac", mac).commit();
        }

        public String getMac() {
            return prefs.getString("mac", "");
        }

        public void setFacebookLogin(Boolean loginFacebook) {
            prefs.edit().putBoolean("facebook_login", loginFacebook).commit();
        }

        public void setGoogleLogin(Boolean loginGoogle) {
            prefs.edit().putBoolean("google_login", loginGoogle).commit();
        }

        public void setAdEnabled(boolean ad) {
            prefs.edit().putBoolean("is_ad", ad).commit();
        }

        public void setSmsVerified(Integer flag) {
            prefs.edit().putInt("is_sms_verified", flag).commit();
        }

        public boolean isAdEnabled() {
            // Ads count as enabled until setAdEnabled(false) is saved.
            return prefs.getBoolean("is_ad", true);
        }

        public void setLanguage(String lang) {
            prefs.edit().putString("language", lang).commit();
        }

        public String getLanguage() {
            // The default applies only when the key is absent, so the device-language fallback
            // below runs only when an empty string was saved.
            String lang = prefs.getString("language", "mn_MN");
            if (TextUtils.isEmpty(lang)) {
                String code = DeviceUtil.getLanguageCode();
                // Only an exact mn_MN device code keeps Mongolian; any other device code, for
                // example fr_FR, falls back to en_US.
                if (code.equals("mn_MN"))
                    lang="mn_MN";
                else
                    lang="en_US";
            }
            return lang;
        }

        public void setLanguageChange(Boolean change) {
            prefs.edit().putBoolean("language_change", change).commit();
        }

        public void setLiveDuration(int minutes) {
            prefs.edit().putInt("live_duraition", minutes).commit();
        }

        public void setAdPoster(String poster) {
            prefs.edit().putString("adposter", poster).apply();
        }

        public String getAdPoster() {
            return prefs.getString("adposter", "");
        }

        public void setDuration(int duration) {
            prefs.edit().putInt("duration", duration).apply();
        }

        public int getDuration() {
            return prefs.getInt("duration", 0);
        }

        public void setNumericUserId(int userId) {
            // Shares the int key userId with setNumericUserIdText. It is separate from the string
            // key userid used by setUserId and getUserId.
            prefs.edit().putInt("userId", userId).commit();
        }

        public int getNumericUserId() {
            // -1 marks an unsaved id, the same value setNumericUserIdText stores for empty text.
            return prefs.getInt("userId", -1);
        }

        public void setNumericUserIdText(String userId) {
            // Empty text stores -1. Otherwise the text must parse as an int: "42" stores 42, while
            // "abc" throws NumberFormatException before anything is written. A null argument
            // throws at isEmpty.
            int id = userId.isEmpty() ? -1 : Integer.valueOf(userId);
            prefs.edit().putInt("userId", id).commit();
        }

        public String getNickname() {
            return prefs.getString("nickname", "");
        }

        public void setNickname(String nickname) {
            prefs.edit().putString("nickname", nickname).apply();
        }

        public boolean isPlayContinuously() {
            return prefs.getBoolean("play_continuously", true);
        }

        public void setPlayContinuously(Boolean isContinue) {
            prefs.edit().putBoolean("play_continuously", isContinue).commit();
        }

        public String getPin() {
            return prefs.getString("pin", "0000");
        }

        public void setPin(String pin) {
            prefs.edit().putString("pin", pin).apply();
        }

        public boolean isParentLock() {
            // Parental lock reads as on until it is explicitly saved as false.
            return prefs.getBoolean("parent_lock", true);
        }

        public void setParentLock(boolean isParentLock) {
            prefs.edit().putBoolean("parent_lock", isParentLock).apply();
        }

        public String getPayPlan() {
            return prefs.getString("payplan", "");
        }

        public void setPayPlan(String payplan) {
            prefs.edit().putString("payplan", payplan).commit();
        }

        public int getPlayerLimitDuration() {
            return prefs.getInt("playerLimitDuration", 0);
        }

        public void setPlayerLimitDuration(int minutes) {
            prefs.edit().putInt("playerLimitDuration", minutes).commit();
        }

        public String getQualityCode() {
            return prefs.getString("qualityCode", "");
        }

        public void setQualityCode(String quality) {
            prefs.edit().putString("qualityCode", quality).commit();
        }

        public String getToken() {
            return prefs.getString("token", "");
        }

        public void setToken(String token) {
            prefs.edit().putString("token", token).apply();
        }

        public String getBirthday() {
            return prefs.getString("birthday", "");
        }

        public void setUserAgreeTerms(Boolean agree) {
            prefs.edit().putBoolean("user_is_agree_terms", agree).commit();
        }

}
