/*
 * Checks that disposing a task, or the whole worker, from the main-thread Rx scheduler stops it
 * from running, by advancing Robolectric's main looper through simulated time.
 */
package mainthread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** D26: Rx work on the main-thread scheduler runs on the main looper unless it was disposed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AndroidSchedulersTest {

    @Test
    public void disposedWorkNeverRuns() {
        Scheduler.Worker worker = AndroidSchedulers.mainThread().createWorker();
        AtomicInteger runs = new AtomicInteger();
        // This undelayed task is never disposed, so it accounts for the single expected run.
        worker.schedule(runs::incrementAndGet);
        Disposable delayed = worker.schedule(runs::incrementAndGet, 1, TimeUnit.SECONDS);
        delayed.dispose();
        // Two simulated seconds pass the 1 s delay, so the disposed task would run here if dispose
        // had not dropped it.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertTrue(delayed.isDisposed());
        assertEquals(1, runs.get());

        // Once the worker is disposed, a later schedule call must not run, so the count stays at
        // 1.
        worker.dispose();
        worker.schedule(runs::incrementAndGet);
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertTrue(worker.isDisposed());
        assertEquals(1, runs.get());
    }
}
