/*
 * Keeps one process-wide map of open activities keyed by class name. A later instance of the same
 * class replaces the earlier entry. finishActivity logs the activity, drops its entry and finishes
 * it.
 */
package com.ralvivo.pad.android.utils;

import android.app.Activity;

import java.util.LinkedHashMap;

public class ActivityStack {
    private static ActivityStack instance;
    private static LinkedHashMap<String, Activity> activities;
    private static  String tag="com.ralvivo.pad.android.utils.b";
   public static  Activity currentActivity;

    public static ActivityStack getInstance() {
        if (instance == null) {
            // double checked locking
            synchronized (ActivityStack.class) {
                if ( instance == null) {
                    instance = new ActivityStack();
                }
            }
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        if (activities == null) {
            activities = new LinkedHashMap<>();
        }
        // Keying by class name means a second instance of a class overwrites the first one's entry
        // without finishing it.
        activities.put(activity.getClass().getName(), activity);
    }

    public void finishActivity(Activity activity) {
        if (activity != null) {

            Logger.logError(tag,activity.getClass().getName());
            activities.remove(activity.getClass().getName());
            activity.finish();
        }
    }

}
