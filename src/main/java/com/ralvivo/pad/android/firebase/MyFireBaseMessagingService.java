/*
 * Receives Firebase Cloud Messaging callbacks: each incoming message is logged, a message with
 * data schedules a one-off MyWorker job, and a message with a notification part is shown as a
 * system notification only when continuous play is enabled in AppSettings. New registration tokens
 * are passed to ReadStatusHelper. onMessageReceived stores the data map's text in dataPayload
 * before calling showNotification, which reads that field, so the two must run in that order.
 */
package com.ralvivo.pad.android.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.activity.HomeActivity;
import com.ralvivo.pad.android.utils.AppSettings;
import com.ralvivo.pad.android.utils.Logger;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import message.ReadStatusHelper;

public class MyFireBaseMessagingService  extends FirebaseMessagingService {

    /**
     * Holds the text form of the last message's data map, set on every received message and read
     * by showNotification for the launch intent.
     */
    private String dataPayload = "";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.logDebug("MyFireBaseMessagingService", "From: " + remoteMessage.getFrom());
        dataPayload = remoteMessage.getData().toString();
        Logger.logError("MyFireBaseMessagingService", TextUtils.isEmpty(dataPayload) ? "Message data payload: null" : "Message data payload: " + remoteMessage.getData());
        // A non-empty data map is what triggers the background work; notification-only messages
        // enqueue nothing.
        if (remoteMessage.getData().size() > 0) {
            scheduleWork();
        }
        if (remoteMessage.getNotification() != null) {
            Logger.logDebug("MyFireBaseMessagingService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
            // Without the continuous-play setting, the notification part is only logged and
            // nothing is posted.
            if (AppSettings.getInstance().isPlayContinuously()) {
                showNotification(remoteMessage);
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        Logger.logDebug("MyFireBaseMessagingService", "Refreshed token received");
        // Forwards each refreshed token so the server side can keep addressing this device.
        ReadStatusHelper.updateToken(token);
    }

    private void scheduleWork() {
        // A new request is built on every data message, so several messages in a row enqueue
        // several independent runs of MyWorker.
        OneTimeWorkRequest myWork = new OneTimeWorkRequest.Builder(MyWorker.class).build();
        WorkManager.getInstance(this).beginWith(myWork).enqueue();
    }

    private void showNotification(RemoteMessage remoteMessage) {
        String body = remoteMessage.getNotification().getBody();
        String title = remoteMessage.getNotification().getTitle();
        Intent intent = new Intent(this, HomeActivity.class);
        // Opening the notification brings HomeActivity forward, clearing activities above an
        // existing instance, and passes the payload text under "extra_str" when data was present.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (remoteMessage.getData().size() > 0) {
            intent.putExtra("extra_str" , dataPayload);
        }
        // Android 12 (S) and later require an explicit mutability flag on a PendingIntent;
        // FLAG_UPDATE_CURRENT makes a reused PendingIntent carry the latest extras.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        // Request code 0 is shared by every notification, so they all resolve to the same
        // PendingIntent, whose extras are replaced each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 , intent, flags);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(notificationSound)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On API 26 and above a notification needs a channel; creating one that already exists
        // with the same id does not fail.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(channelId, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        // The fixed id 0 makes each new notification replace the previous one instead of stacking.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
