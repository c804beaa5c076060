/*
 * A sliding-window throttle over a caller-owned array of recent call times.
 */
package com.ralvivo.pad.android.utils;

import android.os.SystemClock;

public class RateLimiter {
    /**
     * 记录本次调用时间，若最近 time.length 次调用都发生在 limit 毫秒之内则返回 true
     */
    public static boolean isTooFrequent(long[] time, int limit) {
        // Example: with length 3 and limit 1000, calls at 0, 300 and 600 ms leave time[0] at 0,
        // which is at least 600 − 1000, so the result is true.
        System.arraycopy(time, 1, time, 0, time.length - 1);
        time[time.length - 1] = SystemClock.uptimeMillis();
        return time[0] >= SystemClock.uptimeMillis() - limit;
    }
}
