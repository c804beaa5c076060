package preload;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.tellato.xmedia.acpi.ADApi;
import com.tellato.xmedia.elements.ReturnADElement;

import callback.ResultCallback;

/**
 * Loads ads from the ad server off the main thread and reports what was shown. Results are handed
 * to the callback on the main thread (a ReturnADElement, or null when the request failed).
 */
public class ContentPreloader {

    /** The adsense the app names itself (the pause ad). */
    private static final String PRELOAD_ADSENSE = "VodPause";

    private static ContentPreloader instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized ContentPreloader getInstance() {
        if (instance == null) {
            instance = new ContentPreloader();
        }
        return instance;
    }

    /** A first ad request at start: its reply carries the device sign later ad requests send. */
    public void preload() {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> new ADApi().queryAdsByAdsense(PRELOAD_ADSENSE));
    }

    public void load(ResultCallback callback, String adsense) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            ReturnADElement result = new ADApi().queryAdsByAdsense(adsense);
            mainHandler.post(() -> callback.onComplete(result));
        });
    }

    public void loadAd(String adsense, ResultCallback callback) {
        load(callback, adsense);
    }

    /** Reports that an ad was shown; position is the played time ("" for an image). */
    public void reportAdResult(String adId, String materialId, String scheduleId, String position, String status,
                               String assetId, String sort, String type, String name) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> new ADApi().reportAdResult(adId, materialId, scheduleId,
                position, status, assetId, sort, type, name));
    }

    public void reportAdExposure(String adId, String materialId, String scheduleId, String position, String status,
                                 String assetId, String sort, String type, String name) {
        reportAdResult(adId, materialId, scheduleId, position, status, assetId, sort, type, name);
    }
}
