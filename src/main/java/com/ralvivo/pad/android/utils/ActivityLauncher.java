package com.ralvivo.pad.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ralvivo.pad.android.download.VideoInfo;

/**
 * Opens the app's screens with the extras each of them reads.
 */
public class ActivityLauncher {

    /** Request code under which VodDetailsActivity gets the package choice back. */
    public static final int REQUEST_SELECT_PACKAGE = 86;

    private static final String SELECT_PACKAGE = "com.ralvivo.pad.android.activity.SelectPackageActivity";

    public static void start(Context context, Class<?> target) {
        launch(context, intent(context, target));
    }

    /**
     * For WebActivity: url is an address when isUrl is true, else HTML text; title heads the page.
     */
    public static void startWithUrl(Context context, Class<?> target, String url, String title, boolean isUrl) {
        Intent intent = intent(context, target, "contentId", url, "title", title);
        intent.putExtra("url", isUrl);
        launch(context, intent);
    }

    public static void startWithContentId(Context context, Class<?> target, String contentId) {
        launch(context, intent(context, target, "contentId", contentId));
    }

    /**
     * For VodDetailsActivity: where to resume (playProgress) and which episode (playSort).
     */
    public static void startWithPlayProgress(Context context, Class<?> target, String contentId,
                                             String playProgress, String playSort) {
        launch(context, intent(context, target, "contentId", contentId,
                "play_progress", playProgress, "playsort", playSort));
    }

    /**
     * For VodCategoryActivity: the category, its layout style and its name.
     */
    public static void startWithCategory(Context context, Class<?> target, String categoryId,
                                         String style, String name) {
        launch(context, intent(context, target, "contentId", categoryId,
                "style", style, "cagetoryname", name));
    }

    /**
     * For LoginActivity: the is_show flag it reads.
     */
    public static void startWithShowFlag(Activity activity, Class<?> target, boolean show) {
        Intent intent = intent(activity, target);
        intent.putExtra("is_show", show);
        activity.startActivity(intent);
    }

    /**
     * Plays a stored download: the player finds it by its key.
     */
    public static void startOfflineVideo(Activity activity, Class<?> target, VideoInfo videoInfo) {
        activity.startActivity(intent(activity, target, "offline_video_info", videoInfo.getKey()));
    }

    /**
     * Opens the package choice for one content (type "vod", "live", "timeshift" or an offline
     * download right); its result comes back to the caller under REQUEST_SELECT_PACKAGE.
     */
    public static void startSelectPackage(Activity activity, String contentId, String type, String title) {
        Intent intent = new Intent().setClassName(activity, SELECT_PACKAGE);
        intent.putExtra("contentId", contentId);
        intent.putExtra("type", type);
        intent.putExtra("title", title);
        activity.startActivityForResult(intent, REQUEST_SELECT_PACKAGE);
    }

    /** An intent for target with the given name, value, name, value, ... text extras. */
    private static Intent intent(Context context, Class<?> target, String... extras) {
        Intent intent = new Intent(context, target);
        for (int i = 0; i + 1 < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    private static void launch(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
