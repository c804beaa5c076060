package app.scheduler;

import java.util.concurrent.Callable;

import io.reactivex.Scheduler;

import io.reactivex.exceptions.Exceptions;

import io.reactivex.functions.Function;

/**
 * Plugins for customizing Schedulers.
 */
public final class SchedulerPlugins {

  /**
   * Both hooks are volatile and are read once into a local, so a change made concurrently cannot
   * fall between the null check and the call.
   */
  private static volatile Function<Callable<Scheduler>, Scheduler> initHandler;

  private static volatile Function<Scheduler, Scheduler> schedulerHandler;

  /**
   * Every Throwable, checked ones included, is passed to Exceptions.propagate, and whatever that returns is
   * thrown.
   */
  static <T, R> R callHandler(Function<T, R> f, T value) {
    try {
      return f.apply(value);
    } catch (Throwable ex) {
      throw Exceptions.propagate(ex);
    }
  }

  static Scheduler applyInitHandler(Function<Callable<Scheduler>, Scheduler> f, Callable<Scheduler> callable) {
    Scheduler r = callHandler(f, callable);
    // A hook that returns null is rejected with the same message used for the callable path.
    if (r == null) {
      throw new NullPointerException("Scheduler Callable returned null");
    }
    return r;
  }

  static Scheduler callScheduler(Callable<Scheduler> callable) {
    try {
      Scheduler scheduler = callable.call();
      if (scheduler == null) {
        throw new NullPointerException("Scheduler Callable returned null");
      }
      return scheduler;
    } catch (Throwable ex) {
      throw Exceptions.propagate(ex);
    }
  }

  /**
   * Calls the associated hook function.
   * @param schedulerCallable the hook's input value
   * @return the value returned by the hook, or by the callable if no hook is set
   */
  public static Scheduler initScheduler(Callable<Scheduler> schedulerCallable) {
    // Null input is rejected before any hook is consulted.
    if (schedulerCallable == null) {
      throw new NullPointerException("scheduler == null");
    }
    Function<Callable<Scheduler>, Scheduler> f = initHandler;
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
  public static Scheduler onScheduler(Scheduler scheduler) {
    if (scheduler == null) {
      throw new NullPointerException("scheduler == null");
    }
    Function<Scheduler, Scheduler> f = schedulerHandler;
    if (f == null) {
      return scheduler;
    }
    return callHandler(f, scheduler);
  }
}
