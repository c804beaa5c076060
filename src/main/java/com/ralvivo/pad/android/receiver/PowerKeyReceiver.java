package com.ralvivo.pad.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.playback.RecordManager;

/**
 * Keeps what was playing when a player stopped, so that when the screen goes off the play time is
 * recorded for it and the play is ended on the server.
 */
public class PowerKeyReceiver extends BroadcastReceiver {

    private static String contentId;
    private static String type;
    private static String playCode;

    public static void setPlayingInfo(String contentId, String type, String playCode) {
        PowerKeyReceiver.contentId = contentId;
        PowerKeyReceiver.type = type;
        PowerKeyReceiver.playCode = playCode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) && contentId != null) {
            RecordManager.getInstance().postRecordWithDevice(contentId, type, playCode, "1");
            contentId = null;
        }
    }
}
