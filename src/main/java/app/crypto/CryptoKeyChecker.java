/*
 * Reports whether both key strings held in JNICryptoAPI are non-empty; on success it also hands
 * the private-key text to RsaDecryptor through setKeyText, so later decrypt calls use that key.
 */
package app.crypto;

import android.content.Context;
import android.text.TextUtils;

import com.xmedia.crypto.jni.JNICryptoAPI;

/**
 * Simple helper class to confirm whether there're keys
 * already obtained.
 */
public class CryptoKeyChecker {

    public static boolean hasValidKeys(Context context) {
        if (TextUtils.isEmpty(JNICryptoAPI.sRPriKey) || TextUtils.isEmpty(JNICryptoAPI.sRPubKey)) {
            return false;
        }
        return RsaDecryptor.setKeyText(JNICryptoAPI.sRPriKey)
                && RsaDecryptor.isNonEmpty(JNICryptoAPI.sRPubKey);
    }
}
