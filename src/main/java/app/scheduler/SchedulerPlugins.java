package app.scheduler;

import java.util.concurrent.Callable;

import q9.i_2;

import u9.b_2;

import v9.d_2;

/**
 * Plugins for customizing Schedulers.
 */
public final class SchedulerPlugins {

  /**
   * Both hooks are volatile and are read once into a local, so a change made concurrently cannot
   * fall between the null check and the call.
   */
  private static volatile d_2<Callable<i_2>, i_2> initHandler;

  private static volatile d_2<i_2, i_2> schedulerHandler;

  /**
   * Every Throwable, checked ones included, is passed to b_2.a, and whatever that returns is
   * thrown.
   */
  static <T, R> R callHandler(d_2<T, R> f, T value) {
    try {
      return f.a(value);
    } catch (Throwable ex) {
      throw b_2.a(ex);
    }
  }

  static i_2 applyInitHandler(d_2<Callable<i_2>, i_2> f, Callable<i_2> callable) {
    i_2 r = callHandler(f, callable);
    // A hook that returns null is rejected with the same message used for the callable path.
    if (r == null) {
      throw new NullPointerException("Scheduler Callable returned null");
    }
    return r;
  }

  static i_2 callScheduler(Callable<i_2> callable) {
    try {
      i_2 scheduler = callable.call();
      if (scheduler == null) {
        throw new NullPointerException("Scheduler Callable returned null");
      }
      return scheduler;
    } catch (Throwable ex) {
      throw b_2.a(ex);
    }
  }

  /**
   * Calls the associated hook function.
   * @param schedulerCallable the hook's input value
   * @return the value returned by the hook, or by the callable if no hook is set
   */
  public static i_2 initScheduler(Callable<i_2> schedulerCallable) {
    // Null input is rejected before any hook is consulted.
    if (schedulerCallable == null) {
      throw new NullPointerException("scheduler == null");
    }
    d_2<Callable<i_2>, i_2> f = initHandler;
    if (f == null) {
      return callScheduler(schedulerCallable);
    }
    return applyInitHandler(f, schedulerCallable);
  }
  
  /**
   * Calls the associated hook function.
   * @param scheduler the hook's input value
   * @return the value returned by the hook, or the input if no hook is set
   */
  public static i_2 onScheduler(i_2 scheduler) {
    if (scheduler == null) {
      throw new NullPointerException("scheduler == null");
    }
    d_2<i_2, i_2> f = schedulerHandler;
    if (f == null) {
      return scheduler;
    }
    return callHandler(f, scheduler);
  }
}
