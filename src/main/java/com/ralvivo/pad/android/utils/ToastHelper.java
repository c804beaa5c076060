package com.ralvivo.pad.android.utils;

import android.content.Context;

import g9.b_2;

public class ToastHelper {

    private static b_2 currentToast;

    /**
     * A null context returns without creating anything. Otherwise each call replaces the single
     * stored instance.
     */
    public static void showToast(String content,Context context){
        if(context == null){
            return;
        }
        if(currentToast != null) {
            currentToast.b();
        }
        currentToast = new b_2(context);
        currentToast.c(content,3000);
    }
}
