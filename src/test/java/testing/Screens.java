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
import java.lang.reflect.Field;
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
                Thread.sleep(busy ? 5 : 15);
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
        List<ServiceConnection> bound;
        try {
            bound = new ArrayList<>(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections());
        } catch (java.util.ConcurrentModificationException bindingNow) {
            return;
        }
        for (ServiceConnection connection : bound) {
            if (connection.getClass().getName().endsWith("GoogleAdServiceConnection") && answered.add(connection)) {
                connection.onServiceConnected(new ComponentName("com.google.android.gms", "AdvertisingIdService"), new Binder());
            }
        }
    }

    private static final Set<ServiceConnection> answered = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Lets simulated time pass in steps of 100 ms, settling after each and drawing a frame of each
     * window, as a screen would (scrolls, such as a pager's, move on as they are drawn).
     */
    public static void pass(Duration time) {
        for (long ms = 0; ms < time.toMillis(); ms += 100) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            settle();
            frame();
        }
    }

    @SuppressWarnings("unchecked")
    private static void frame() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            Object windows = global.getMethod("getInstance").invoke(null);
            Canvas screen = new Canvas(Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888));
            for (View root : new ArrayList<>((List<View>) views.get(windows))) {
                if (root.isAttachedToWindow()) {
                    root.draw(screen);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Settles until the condition holds, giving slower work (image loads) up to 10 s. */
    public static void await(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        settle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the screen did not get there");
            }
            settle();
        }
    }

    /** Taps the view on screen that shows text (the nearest clickable view holding it), then lets half a second pass for what it animates. */
    public static void tap(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("not on screen: " + text + " in " + texts(root));
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        pass(Duration.ofMillis(500));
    }

    /** The TextView on screen that shows text, or null. */
    public static TextView find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.getGlobalVisibleRect(new Rect())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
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
