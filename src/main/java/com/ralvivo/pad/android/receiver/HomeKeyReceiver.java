package com.ralvivo.pad.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Notes that the home key was pressed (the system closes its dialogs with reason "homekey"), so a
 * screen pausing next knows it is left for the launcher. Screens clear the flag when they resume.
 */
public class HomeKeyReceiver extends BroadcastReceiver {

    public static boolean homeKeyPressed;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())
                && "homekey".equals(intent.getStringExtra("reason"))) {
            homeKeyPressed = true;
        }
    }
}
