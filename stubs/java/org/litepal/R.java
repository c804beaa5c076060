package org.litepal;

/**
 * Stand-in for the R class of the LitePal library (not served by any registry). Its only string,
 * app_name, is the app's own.
 */
public final class R {
    public static final class string {
        public static final int app_name = com.ralvivo.pad.android.R.string.app_name;
    }
}
