package com.ralvivo.pad.android.utils;

import android.util.Log;

public class Logger {
    /**
     * Both flags are private and never assigned, so logDebug and logError never print. Only
     * logInfo always logs, under the tag RalviVo.
     */
    private static boolean debugEnabled;
    private static boolean errorEnabled;

    public static void  logDebug(String tag,String msg){
        if(debugEnabled) {
            Log.d("RalviVo", tag + ":" + msg);
        }
    }

    public static void  logError(String tag,String msg){
        if(errorEnabled) {
            Log.e("RalviVo", tag + ":" + msg);
        }
    }

    public static void  logInfo(String tag,String msg){
        Log.i("RalviVo", tag + ":" + msg);
    }
}
