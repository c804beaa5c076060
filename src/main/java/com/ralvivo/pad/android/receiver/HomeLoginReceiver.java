/*
 * Passes each broadcast it gets to a single listener, without looking at the intent's action or
 * extras; with no listener set, the broadcast is dropped.
 */
package com.ralvivo.pad.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the "sign_in" broadcast sent when the signed-in state changed.
 */
public class HomeLoginReceiver extends BroadcastReceiver {

    private LoginListener listener;

    /**
     * A later call replaces the earlier listener; null stops the callbacks.
     */
    public void setOnLoginListener(LoginListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onLogin();
        }
    }

    public interface LoginListener {
        void onLogin();
    }
}
