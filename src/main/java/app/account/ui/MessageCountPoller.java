package app.account.ui;

import android.content.Context;
import android.os.Handler;

import com.ralvivo.pad.android.utils.AppSettings;

import message.ReadStatusHelper;

/**
 * Asks the server for the unread-message count once a minute while the account is signed in;
 * ReadStatusHelper hands each count to HomeActivity's HomeMessageReceiver as the "notification"
 * broadcast. The polls are timed on the handler given to start.
 */
public class MessageCountPoller implements Runnable {
    static final long INTERVAL_MS = 60_000;

    private static MessageCountPoller instance;

    private Handler handler;

    public static synchronized MessageCountPoller getInstance() {
        if (instance == null) {
            instance = new MessageCountPoller();
        }
        return instance;
    }

    /** Polls on this handler from now on; a poll pending on an earlier one is dropped. */
    public void start(Context context, Handler handler) {
        if (this.handler != null) {
            this.handler.removeCallbacks(this);
        }
        this.handler = handler;
    }

    public void startPolling() {
        handler.removeCallbacks(this);
        handler.post(this);
    }

    @Override
    public void run() {
        if (AppSettings.getInstance().isActive()) {
            ReadStatusHelper.syncReadStatus();
        }
        handler.postDelayed(this, INTERVAL_MS);
    }
}
