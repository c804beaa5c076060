package app.account.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;

import com.ralvivo.pad.android.receiver.HomeMessageReceiver;
import com.ralvivo.pad.android.utils.AppSettings;
import com.tellato.xmedia.acpi.APIXMediaSMS;
import com.tellato.xmedia.elements.ReturnSMSElement;

/**
 * Asks the server for the unread-message count once a minute while the account is signed in, and
 * hands each count to HomeActivity's HomeMessageReceiver as the "notification" broadcast. The
 * polls are timed on the handler given to start, the request runs off the main thread.
 */
public class MessageCountPoller implements Runnable {
    static final long INTERVAL_MS = 60_000;

    private static MessageCountPoller instance;

    private Context context;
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
        this.context = context.getApplicationContext();
        this.handler = handler;
    }

    public void startPolling() {
        handler.removeCallbacks(this);
        handler.post(this);
    }

    @Override
    public void run() {
        if (AppSettings.getInstance().isActive()) {
            new CountTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        handler.postDelayed(this, INTERVAL_MS);
    }

    private class CountTask extends AsyncTask<Void, Void, ReturnSMSElement> {
        @Override
        protected ReturnSMSElement doInBackground(Void... voids) {
            return new APIXMediaSMS().getUnReadMessagesNumber();
        }

        @Override
        protected void onPostExecute(ReturnSMSElement result) {
            if (result.resultCode == 0 && !result.count.isEmpty()) {
                context.sendBroadcast(new Intent("notification").setPackage(context.getPackageName())
                        .putExtra(HomeMessageReceiver.EXTRA_COUNT, Integer.parseInt(result.count)));
            }
        }
    }
}
