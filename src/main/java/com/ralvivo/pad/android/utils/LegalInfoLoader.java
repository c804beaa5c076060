package com.ralvivo.pad.android.utils;

import android.os.AsyncTask;

import com.tellato.xmedia.acpi.APIXMediaBase;
import com.tellato.xmedia.elements.ElementConfigInfo;
import com.tellato.xmedia.elements.ReturnDefaultElement;

/**
 * Fetches the addresses of the terms of service and the privacy rules from the server's app
 * configuration. The callback runs on a background thread.
 */
public class LegalInfoLoader {

    public static void loadTermsOfService(LegalInfoCallback callback) {
        load(callback, true);
    }

    public static void loadPrivacyRules(LegalInfoCallback callback) {
        load(callback, false);
    }

    /**
     * onSuccess gets the address, "" when the server names none; onFailure follows a failed
     * request or an error code.
     */
    private static void load(final LegalInfoCallback callback, final boolean terms) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                ReturnDefaultElement result = new APIXMediaBase().queryConfig();
                if (result == null || result.resultCode != 0 || result.sysInfo == null) {
                    callback.onFailure();
                    return;
                }
                ElementConfigInfo config = result.sysInfo;
                String url = terms ? config.termsUrl : config.privacyUrl;
                callback.onSuccess(url == null ? "" : url);
            }
        });
    }

    public interface LegalInfoCallback {
        void onSuccess(String url);

        void onFailure();
    }
}
