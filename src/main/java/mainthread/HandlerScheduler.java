/*
 * Runs Rx work by posting it to an Android Handler, so it executes on that Handler's thread. Each
 * job is wrapped in a ScheduledRunnable that can remove itself from the queue and reports any
 * throwable as fatal. Workers tag their messages with themselves, so disposing a worker drops
 * every job it still has queued.
 */
package mainthread;

import android.os.Handler;
import android.os.Message;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.plugins.RxJavaPlugins;

final class HandlerScheduler extends Scheduler {
  private final Handler handler;

  HandlerScheduler(Handler handler) {
    this.handler = handler;
  }

  @Override public Worker createWorker() {
    return new HandlerWorker(handler);
  }

  @Override public Disposable scheduleDirect(Runnable run, long delay, TimeUnit unit) {
    Objects.requireNonNull(run, "run == null");
    Objects.requireNonNull(unit, "unit == null");

    run = RxJavaPlugins.onSchedule(run);
    ScheduledRunnable scheduled = new ScheduledRunnable(handler, run);
    // Negative delays are clamped to zero. Direct jobs carry no token, so only their own dispose
    // removes them.
    handler.postDelayed(scheduled, Math.max(0, unit.toMillis(delay)));
    return scheduled;
  }

  private static final class HandlerWorker extends Worker {
    private final Handler handler;
    private volatile boolean disposed;

    HandlerWorker(Handler handler) {
      this.handler = handler;
    }

    @Override public void dispose() {
      disposed = true;
      // Removes every queued message whose obj is this worker, which covers each message
      // schedule() sent.
      handler.removeCallbacksAndMessages(this);
    }

    @Override public boolean isDisposed() {
      return disposed;
    }

    @Override public Disposable schedule(Runnable run, long delay, TimeUnit unit) {
      Objects.requireNonNull(run, "run == null");
      Objects.requireNonNull(unit, "unit == null");

      if (disposed) {
        return Disposables.empty();
      }

      run = RxJavaPlugins.onSchedule(run);
      ScheduledRunnable scheduled = new ScheduledRunnable(handler, run);
      // Message.obtain sets the runnable as the message's callback, and a Message is used instead
      // of postDelayed so that obj can be attached.
      Message message = Message.obtain(handler, scheduled);
      message.obj = this; // Used as token for batch disposal of this worker's runnables.
      handler.sendMessageDelayed(message, Math.max(0, unit.toMillis(delay)));

      // Re-check disposed state for removing in case we were racing a call to dispose().
      if (disposed) {
        handler.removeCallbacks(scheduled);
        return Disposables.empty();
      }

      return scheduled;
    }
  }

  private static final class ScheduledRunnable implements Runnable, Disposable {
    private final Handler handler;
    private final Runnable runnable;
    private volatile boolean disposed;

    ScheduledRunnable(Handler handler, Runnable runnable) {
      this.handler = handler;
      this.runnable = runnable;
    }

    @Override public void dispose() {
      handler.removeCallbacks(this);
      disposed = true;
    }

    @Override public boolean isDisposed() {
      return disposed;
    }

    @Override public void run() {
      try {
        runnable.run();
      } catch (Throwable t) {
        // Wraps the cause so the report names the scheduler as the place of failure.
        IllegalStateException ex =
            new IllegalStateException("Fatal Exception thrown on Scheduler.", t);
        RxJavaPlugins.onError(ex);
        Thread thread = Thread.currentThread();
        // After the plugin hook, the same exception is passed to the thread's uncaught handler, so
        // the failure is not swallowed on the Handler thread.
        thread.getUncaughtExceptionHandler().uncaughtException(thread, ex);
      }
    }
  }
}
