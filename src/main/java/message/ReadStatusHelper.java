package message;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.ralvivo.pad.android.MainApplication;
import com.ralvivo.pad.android.receiver.HomeMessageReceiver;
import com.tellato.xmedia.acpi.APIXMediaSMS;
import com.tellato.xmedia.acpi.APIXMediaUser;
import com.tellato.xmedia.elements.ReturnSMSElement;

/**
 * Keeps the server's read state of the account's messages and the home badge in step: the server
 * calls run off the main thread, and the unread count goes to HomeActivity as the "notification"
 * broadcast.
 */
public class ReadStatusHelper {

    /** Received by HomeActivity's HomeMessageReceiver. */
    public static final String ACTION_NOTIFICATION = "notification";

    /** Tells the server the message was read, then refreshes the unread count. */
    public static void markRead(String messageId) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            new APIXMediaSMS().markMessageRead(messageId);
            postUnreadCount();
        });
    }

    /** Fetches the unread count for the badge. */
    public static void syncReadStatus() {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(ReadStatusHelper::postUnreadCount);
    }

    /** Gives the server this device's push token, so messages reach it. */
    public static void updateToken(String token) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> new APIXMediaUser().updatePushToken(token));
    }

    private static void postUnreadCount() {
        ReturnSMSElement result = new APIXMediaSMS().getUnReadMessagesNumber();
        if (result == null || result.resultCode != 0 || TextUtils.isEmpty(result.count)) {
            return;
        }
        Context context = MainApplication.appContext;
        context.sendBroadcast(new Intent(ACTION_NOTIFICATION).setPackage(context.getPackageName())
                .putExtra(HomeMessageReceiver.EXTRA_COUNT, Integer.parseInt(result.count)));
    }
}
