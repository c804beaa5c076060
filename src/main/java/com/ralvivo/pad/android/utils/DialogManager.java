/*
 * Keeps a process-wide registry of dialogs keyed by tag so that dismissAll can close every
 * registered dialog at once, for example on logout or on leaving a screen. The map is static and
 * created lazily on the first addDialog.
 */
package com.ralvivo.pad.android.utils;

import android.app.Dialog;

import java.util.LinkedHashMap;
import java.util.Map;

public class DialogManager {
    private static DialogManager instance;
    private static LinkedHashMap<String, Dialog> dialogs;

    public static DialogManager getInstance() {
        if (instance == null) {
            synchronized (DialogManager.class) {
                if (instance == null) {
                    instance = new DialogManager();
                }
            }
        }
        return instance;
    }

    public void addDialog(String tag, Dialog dialog) {
        if (dialogs == null) {
            dialogs = new LinkedHashMap<String, Dialog>();
        }
        // Reusing a tag replaces the stored dialog without dismissing the old one. LinkedHashMap
        // keeps insertion order for dismissAll.
        dialogs.put(tag, dialog);
    }

    public void dismissAll() {
        if (dialogs == null) {
            return;
        }
        // A RuntimeException from one dialog stops the loop, so later dialogs stay shown, but the
        // map is still cleared below.
        try {
            for (Map.Entry<String, Dialog> entry : dialogs.entrySet()) {
                Dialog dialog = entry.getValue();
                if (dialog.isShowing()) {
                     dialog.dismiss();
                }
            }
        }catch (RuntimeException e){
            Logger.logError("Error",e.toString());
        }
        dialogs.clear();
    }

    public void removeDialog(String key){
        dialogs.remove(key);
    }
}
