package testing;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Binder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;

/** Lets a Robolectric screen settle and reads what it shows: visible texts, a PNG of a window. */
public final class Screens {

    private Screens() {
    }

    /**
     * Runs the main looper until the app's AsyncTasks are done and their results shown (at most
     * 15 s of real time); pending delayed messages stay pending.
     */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 15_000;
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
            answerAdIdService();
            ShadowLooper.idleMainLooper();
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(busy ? 10 : 30);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * The host has no Google ad-id service: the Facebook SDK binds to it from a pool thread at
     * start and waits for the binder without end. The host connects it to an empty binder, which
     * answers nothing, so that task ends.
     */
    private static void answerAdIdService() {
        for (ServiceConnection connection : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
            if (connection.getClass().getName().endsWith("GoogleAdServiceConnection") && answered.add(connection)) {
                connection.onServiceConnected(new ComponentName("com.google.android.gms", "AdvertisingIdService"), new Binder());
            }
        }
    }

    private static final Set<ServiceConnection> answered = Collections.newSetFromMap(new WeakHashMap<>());

    /** Lets simulated time pass in steps of 100 ms, settling after each. */
    public static void pass(Duration time) {
        for (long ms = 0; ms < time.toMillis(); ms += 100) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            settle();
        }
    }

    /** The texts of the TextViews below root that show on screen, in drawing order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Draws the laid-out window root into a PNG file. */
    public static void png(View root, File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
