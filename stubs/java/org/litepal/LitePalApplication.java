package org.litepal;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for LitePal's application class (org.litepal.guolindev:core, not served by any
 * registry): it keeps the application as the context the database is opened with.
 */
public class LitePalApplication extends Application {
    private static Context sContext;

    public LitePalApplication() {
        sContext = this;
    }

    public static Context getContext() {
        if (sContext == null) {
            throw new IllegalStateException("LitePal needs the application to extend LitePalApplication");
        }
        return sContext;
    }
}
