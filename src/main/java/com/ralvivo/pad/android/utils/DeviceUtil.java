package com.ralvivo.pad.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

/**
 * Facts about this device and app that the servers are told: version, model, firmware, the
 * network hardware address that identifies the device, storage and connectivity.
 */
public class DeviceUtil {

    private static String mac;

    public static String getAppVersionName(Context context) {
        try {
            String name = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /** The system's build number, as the device's settings show it. */
    public static String getBuildNumber() {
        return Build.DISPLAY;
    }

    public static String getFirmwareVersion() {
        return Build.VERSION.RELEASE;
    }

    /** The system language as language_COUNTRY, e.g. "mn_MN" or "en_US". */
    public static String getLanguageCode() {
        Locale locale = Locale.getDefault();
        return locale.getLanguage() + "_" + locale.getCountry();
    }

    /**
     * The hardware address of the Wi-Fi or Ethernet interface as twelve hex digits, e.g.
     * "0a1b2c3d4e5f". Where the system hides it, a locally administered address made from the
     * build's fingerprint stands in, so the value stays the same across starts.
     */
    public static synchronized String getMac() {
        if (mac == null) {
            byte[] address = findHardwareAddress();
            if (address == null) {
                int hash = (Build.FINGERPRINT + Build.BOARD + Build.HARDWARE + Build.MODEL).hashCode();
                int low = (Build.MANUFACTURER + Build.DEVICE + Build.PRODUCT).hashCode();
                address = new byte[]{(byte) ((hash >> 24 & 0xfc) | 0x02), (byte) (hash >> 16),
                        (byte) (hash >> 8), (byte) hash, (byte) (low >> 8), (byte) low};
            }
            StringBuilder text = new StringBuilder();
            for (byte b : address) {
                text.append(String.format("%02x", b & 0xff));
            }
            mac = text.toString();
        }
        return mac;
    }

    /** The device id that the servers know this device by: its hardware address, as getMac(). */
    public static String getDeviceId() {
        return getMac();
    }

    /** The hardware address written out, e.g. "0A:1B:2C:3D:4E:5F". */
    public static String formatMacAddress() {
        return getMac().toUpperCase(Locale.US).replaceAll("(..)(?!$)", "$1:");
    }

    private static byte[] findHardwareAddress() {
        try {
            byte[] other = null;
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] address = nif.getHardwareAddress();
                if (address == null || address.length != 6 || nif.isLoopback()) {
                    continue;
                }
                if (nif.getName().equals("wlan0") || nif.getName().equals("eth0")) {
                    return address;
                }
                if (other == null) {
                    other = address;
                }
            }
            return other;
        } catch (Exception e) {
            return null;
        }
    }

    /** Free and total size of the internal storage that downloads go to, e.g. "3.2 GB / 32.0 GB". */
    public static String getStorageInfo() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return formatSize(stat.getAvailableBytes()) + " / " + formatSize(stat.getTotalBytes());
    }

    private static String formatSize(long bytes) {
        return String.format(Locale.US, "%.1f GB", bytes / (1024.0 * 1024 * 1024));
    }

    /** Whether any network is connected. */
    @SuppressWarnings("deprecation")
    public static boolean hasConnectedNetwork(Context context) {
        ConnectivityManager manager = connectivity(context);
        if (manager == null) {
            return false;
        }
        for (NetworkInfo info : manager.getAllNetworkInfo()) {
            if (info != null && info.isConnected()) {
                return true;
            }
        }
        return false;
    }

    /** Whether the network in use is connected. */
    @SuppressWarnings("deprecation")
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = connectivity(context);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static ConnectivityManager connectivity(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
