package download;

import android.content.Context;
import android.content.Intent;

import com.google.android.exoplayer2.offline.DownloadService;

/**
 * Makes offline downloads ready when the app starts: the download service starts, so that
 * downloads left queued or running by an earlier run carry on.
 */
public class DownloadInitializer {

    private static final String SERVICE = "com.ralvivo.pad.android.download.ExoDownloadService";

    public static void init(Context context) {
        try {
            context.startService(new Intent(DownloadService.ACTION_INIT).setClassName(context, SERVICE));
        } catch (IllegalStateException e) {
            // A process started in the background may not start services; the downloads screen
            // resumes the downloads once it is opened.
        }
    }
}
