package com.ralvivo.pad.android.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.robolectric.Robolectric;

import portal.PortalServer;
import testing.FreshApp;
import testing.Screens;

/** What the VOD screen tests share: starting screens as the app starts them, and a changed or failing API. */
public abstract class VodScreenTest extends FreshApp {

    /**
     * Runs body with the main API on a second stand-in whose data edit changed (or on port 1,
     * where nothing listens, when edit is null), then points the app back at SERVER.
     */
    static void withApi(Consumer<JsonObject> edit, Runnable body) throws IOException {
        PortalServer other = null;
        String url = "http://127.0.0.1:1";
        if (edit != null) {
            JsonObject data;
            try (InputStreamReader in = new InputStreamReader(PortalServer.class.getResourceAsStream("portal-data.json"), StandardCharsets.UTF_8)) {
                data = JsonParser.parseReader(in).getAsJsonObject();
            }
            edit.accept(data);
            other = PortalServer.start(0, new StringReader(data.toString()));
            url = other.url();
        }
        String api = System.getProperty("ralvivo.api.url");
        System.setProperty("ralvivo.api.url", url + "/v1/");
        try {
            body.run();
        } finally {
            System.setProperty("ralvivo.api.url", api);
            if (other != null) {
                other.stop();
            }
        }
    }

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
