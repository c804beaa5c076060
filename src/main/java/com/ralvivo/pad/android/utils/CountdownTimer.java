/*
 * Runs a descending countdown on an RxJava interval bound to the lifecycle of the given
 * LifecycleOwner, and delivers each remaining value to a CountdownListener on the Android main
 * thread. The listener first receives the Disposable so it can cancel early. It then gets onTick
 * for every value above zero and onFinished once the count reaches zero. The stream is disposed at
 * ON_DESTROY, and in that case onFinished never arrives.
 */
package com.ralvivo.pad.android.utils;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.trello.lifecycle2.android.lifecycle.AndroidLifecycle;
import com.trello.rxlifecycle2.LifecycleProvider;

import io.reactivex.Observable;
import io.reactivex.Observer;
import mainthread.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import java.util.concurrent.TimeUnit;

public class CountdownTimer {
    /**
     * seconds is the gap between emissions, not the total, so a run lasts timeout × seconds. With
     * timeout 3 and seconds 1, the values are 3 at once, then 2 and 1 as ticks, and 0 (finished)
     * after three seconds. context must implement LifecycleOwner or the cast throws.
     */
    public static void startCountdown(final int timeout, int seconds, Context context, final CountdownListener listener){
        LifecycleProvider<Lifecycle.Event> lifecycle = AndroidLifecycle.createLifecycleProvider((LifecycleOwner)context);
        //timeout倒计时
        Observable.interval(0, seconds, TimeUnit.SECONDS)//间隔时间0~1,1~2....
                .take(timeout + 1)//总时间
                .map(new Function<Long, Long>() {
                    @Override
                    public Long apply(Long aLong) {//对应上面的间隔时间，第一次调用apply，传入0，第二次调用，传入1....
                        return timeout - aLong;//第一次传入0，返回timeout - 0 ; 第二次传入1,返回 timeout - 1；依次类推
                    }
                }).compose(lifecycle.bindUntilEvent(Lifecycle.Event.ON_DESTROY))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onNext(Long value) {
                        Log.e("DownloadActivity", "onNext: " +value );
                        //当剩0s时,value 为0
                        if (value == 0){
                            listener.onFinished();
                        }else{
                            listener.onTick(value);
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable subscription) {
                        // This runs during the subscribe call, before the first value, so the
                        // caller holds the Disposable right away.
                        listener.onSubscribe(subscription);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors are only logged, and the listener is not told.
                        Log.e("DownloadActivity", "onError: " );
                    }
                });
    }

    public interface CountdownListener{
        void onSubscribe(Disposable d);
        void onTick(long l);
        void onFinished();
    }
}
