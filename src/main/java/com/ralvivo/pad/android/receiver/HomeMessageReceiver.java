package com.ralvivo.pad.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the "notification" broadcast carrying the number of unread messages.
 */
public class HomeMessageReceiver extends BroadcastReceiver {

    /** The unread count in the "notification" broadcast. */
    public static final String EXTRA_COUNT = "count";

    private MessageListener listener;

    public void setMessageListener(MessageListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onUnreadCount(intent.getIntExtra(EXTRA_COUNT, 0));
        }
    }

    public interface MessageListener {
        void onUnreadCount(int count);
    }
}
