/*
 * Application entry point that sets up process-wide state before any activity runs. onCreate
 * installs the application as the default uncaught exception handler. It then initializes
 * downloads, the API client, network monitoring, the Facebook SDK, reset handling, two broadcast
 * receivers, Hawk storage, and the media and ad API clients, feeding them device identifiers and
 * stored tokens from AppSettings. A token listener writes refreshed tokens and user info back into
 * AppSettings and UserSession, and both onTerminate and the exception handler end by killing the
 * process.
 */
package com.ralvivo.pad.android;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.facebook.FacebookSdk;
import com.ralvivo.pad.android.receiver.HomeKeyReceiver;
import com.ralvivo.pad.android.receiver.PowerKeyReceiver;
import com.ralvivo.pad.android.utils.AppSettings;
import com.ralvivo.pad.android.utils.DeviceUtil;
import com.ralvivo.pad.android.utils.LanguageUtils;
import com.ralvivo.pad.android.utils.Logger;
import com.ralvivo.pad.android.utils.NetworkChangeMonitor;
import com.ralvivo.pad.android.utils.UserSession;
import com.orhanobut.hawk.Hawk;
import com.tellato.xmedia.acpi.ADApiManager;
import com.tellato.xmedia.acpi.XMediaAPIManager;
import com.tellato.xmedia.elements.ElementUserInfo;

import app.crypto.CryptoKeyChecker;
import download.DownloadInitializer;
import app.network.ApiClient;
import app.playback.PlayerUtils;
import reset.ResetHelper;

import org.litepal.LitePalApplication;

/**
 * Thiết lập cấu hình cho ứng dụng
 */
public class MainApplication extends LitePalApplication implements Thread.UncaughtExceptionHandler {
    /**
     * Static handle to the application context: it holds the base context from attachBaseContext
     * and is replaced by the application itself in onCreate, so code running before onCreate can
     * already use it.
     */
    public static Context appContext;

    /**
     * Applies the saved language to this context's resources; onCreate calls it after the API
     * managers have already been given the same language value.
     */
    private void initAppConfig() {
        AppSettings appSettings = AppSettings.getInstance();
        LanguageUtils.applyLanguage(this, appSettings.getLanguage());
    }

    @Override
    protected void attachBaseContext(Context base) {
        appContext = base;
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        // Installed before every other setup call, so a failure in any of them reaches
        // uncaughtException.
        Thread.setDefaultUncaughtExceptionHandler(this);
        DownloadInitializer.init(this);
        ApiClient.getInstance().init(this);
        NetworkChangeMonitor.getInstance().register();
        FacebookSdk.sdkInitialize(getApplicationContext());
        ResetHelper.init(this);
        registerReceiver(new HomeKeyReceiver(), new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        registerReceiver(new PowerKeyReceiver(), new IntentFilter(Intent.ACTION_SCREEN_OFF));
        AppSettings appSettings = AppSettings.getInstance();
        XMediaAPIManager apiManager = XMediaAPIManager.newInstance();
        Hawk.init(MainApplication.this).build();
        boolean supports264Hevc = PlayerUtils.hasHevcDecoder();
        // Device data, the stored token, the access token and the language are read from
        // AppSettings at this moment and passed as strings, with HEVC decoder support encoded as 1
        // or 0.
        apiManager.initAPI("https://login.media-portal.example/v1/", DeviceUtil.getDeviceId(), "androidtablet", "", DeviceUtil.getAppVersionName(this), DeviceUtil.getBuildNumber(), DeviceUtil.getBuildNumber(), "SDMC", DeviceUtil.getFirmwareVersion(), "112233445566", true, appSettings.getToken(), appSettings.getLanguage(), Build.MODEL, appSettings.getAccessToken(), supports264Hevc ? "1" : "0");
        apiManager.setTokenListener(new XMediaAPIManager.OnTokenRefreshListener() {
            @Override
            public void onToken(String token, ElementUserInfo userInfo) {
                // Stores each refreshed token so that later reads of AppSettings.getToken return
                // it.
                appSettings.setToken(token);
                UserSession.saveUserInfo(userInfo);
            }
        });
        //Language Setting
        initAppConfig();

        appSettings.setNetMobile(false);

        Logger.logInfo("XMediaCryptoJNI init()", CryptoKeyChecker.hasValidKeys(appContext) + "");
        ADApiManager.newInstance().initAPI("https://ads.media-portal.example/v1/", DeviceUtil.formatMacAddress(), "phone", "", DeviceUtil.getAppVersionName(this), true, appSettings.getToken(), appSettings.getLanguage(), DeviceUtil.getBuildNumber());
    }

    @Override
    public void onTerminate() {
        Logger.logError("onTerminate=>", "");
        super.onTerminate();
        ResetHelper.release();
        NetworkChangeMonitor.getInstance().unregister();
        // Releasing ResetHelper and the network monitor comes first, because killing the process
        // ends every remaining thread.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Logger.logError("onTerminate=>", "");
        e.printStackTrace();
        // The throwable is not handed to any earlier default handler; the stack trace is printed
        // and the process is ended directly.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
