/*
 * Keeps at most one toast from this helper on screen. Each new message cancels the previous one,
 * which is held in a static field, then shows a long toast. A null context is ignored.
 */
package com.ralvivo.pad.android.utils;

import android.content.Context;

import android.widget.Toast;

public class ToastHelper {

    private static Toast currentToast;

    public static void showToast(String content,Context context){
        if(context == null){
            return;
        }
        if(currentToast != null) {
            currentToast.cancel();
        }
        currentToast = Toast.makeText(context, content, Toast.LENGTH_LONG);
        currentToast.show();
    }
}
