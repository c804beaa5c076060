package com.ralvivo.pad.android.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.function.Consumer;

import org.robolectric.Robolectric;

import testing.FreshApp;
import testing.Screens;

/** What the VOD screen tests share: starting screens as the app starts them. */
public abstract class VodScreenTest extends FreshApp {

    /** The intent that launch makes a plain host activity start. */
    static Intent launched(Consumer<Activity> launch) {
        Activity host = Robolectric.setupActivity(Activity.class);
        launch.accept(host);
        return shadowOf(host).getNextStartedActivity();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Screens.settle();
        return activity;
    }
}
