/*
 * A singleton that wraps the system ConnectivityManager, obtained through the application context.
 * After register(), a broadcast receiver handles CONNECTIVITY_ACTION, reads the active network's
 * type name and passes it to every listener in the order they were added. register and unregister
 * must be paired, because Context.unregisterReceiver throws IllegalArgumentException for a
 * receiver that is not registered. Listeners stay strongly referenced until removeListener is
 * called.
 */
package com.ralvivo.pad.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralvivo.pad.android.MainApplication;

import java.util.ArrayList;

/**
 *
 * 检测网络连接的状态
 */
public class NetworkChangeMonitor {
    private static NetworkChangeMonitor instance;
    private ConnectivityManager connectivityManager;
    private ArrayList<NetworkListener> listeners = new ArrayList<>();
    private Context context;

    /**
     * MainApplication.appContext must already be set before the first getInstance call, or
     * getSystemService fails on null.
     */
    private NetworkChangeMonitor() {
        context = MainApplication.appContext;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static NetworkChangeMonitor getInstance() {
        if (instance == null) {
            instance = new NetworkChangeMonitor();
        }
        return instance;
    }

    /**
     * Disconnection is reported as "unconnect" rather than null, so listeners hear about losses as
     * well as new connections.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String actionString = intent.getAction();
            Logger.logInfo("NetworkChangeMonitor","action = " + actionString);
            if (actionString.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                String networkType = getNetworkType();
                if (networkType != null) {
                    Logger.logInfo("NetworkChangeMonitor", "onReceive nettype"
                            + networkType);
                    notifyListeners(networkType);
                }
            }
        }

    };

    /**
     * Listeners are called by index on the receiver's thread, which is the main thread for a
     * receiver registered without a handler.
     */
    private void notifyListeners(String networkType) {
        for (int i = 0, n = listeners.size(); i < n; i++) {
            listeners.get(i).onNetworkChanged(networkType);
        }
    }

    /**
     * All three conditions must hold. A network that is present but still connecting, for example,
     * yields "unconnect". Otherwise the platform type name such as "WIFI" or "MOBILE" is returned.
     */
    public String getNetworkType() {
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if(activeNetworkInfo != null
                && activeNetworkInfo.getState() == NetworkInfo.State.CONNECTED
                && activeNetworkInfo.isAvailable()){
            return activeNetworkInfo.getTypeName();
        }else{
            return "unconnect";
        }
    }

    public boolean isConnected(){
        return getNetworkType() != "unconnect";
    }

    /**
     * Registering on the application context ties the receiver to the process rather than to any
     * single activity, so unregister must be called explicitly.
     */
    public void register() {
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(networkReceiver, mFilter);
    }

    public void unregister() {
        context.unregisterReceiver(networkReceiver);
    }

    public void addListener(NetworkListener listener) {
        listeners.add(listener);
    }

    public void removeListener(NetworkListener listener) {
        listeners.remove(listener);
    }



    public interface NetworkListener {
        void onNetworkChanged(String nettype);
    }
}
