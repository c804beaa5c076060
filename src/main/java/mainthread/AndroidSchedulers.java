/*
 * Exposes one Rx scheduler backed by a Handler on the main Looper. The real scheduler is built
 * lazily in MainHolder through RxAndroidPlugins' init hook. mainThread() passes it through the
 * plugin hook on every call, so an installed override takes effect.
 */
package mainthread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

import io.reactivex.Scheduler;
import io.reactivex.android.plugins.RxAndroidPlugins;

public final class AndroidSchedulers {
  private static final Scheduler scheduler =
      RxAndroidPlugins.initMainThreadScheduler(new Callable<Scheduler>() {
        @Override
        public Scheduler call() {
          return MainHolder.scheduler;
        }
      });

  /** A {@link Scheduler} which executes actions on the Android UI thread. */
  public static Scheduler mainThread() {
    return RxAndroidPlugins.onMainThreadScheduler(scheduler);
  }

  private static final class MainHolder {
    final static Scheduler scheduler =
        new HandlerScheduler(new Handler(Looper.getMainLooper()));
  }
}
