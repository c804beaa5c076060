package com.trello.lifecycle2.android.lifecycle;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.trello.rxlifecycle2.LifecycleProvider;
import com.trello.rxlifecycle2.LifecycleTransformer;
import com.trello.rxlifecycle2.OutsideLifecycleException;
import com.trello.rxlifecycle2.RxLifecycle;

import io.reactivex.Observable;
import io.reactivex.functions.Function;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Stand-in for rxlifecycle-android-lifecycle's provider: the served 2.2.2 artifact is built on the
 * pre-AndroidX android.arch.lifecycle types, so this one follows an androidx LifecycleOwner and
 * binds through the real rxlifecycle 2.2.2 core.
 */
public final class AndroidLifecycle implements LifecycleProvider<Lifecycle.Event>, LifecycleEventObserver {
    private final BehaviorSubject<Lifecycle.Event> events = BehaviorSubject.create();

    private AndroidLifecycle() {
    }

    public static LifecycleProvider<Lifecycle.Event> createLifecycleProvider(LifecycleOwner owner) {
        AndroidLifecycle provider = new AndroidLifecycle();
        owner.getLifecycle().addObserver(provider);
        return provider;
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        events.onNext(event);
        if (event == Lifecycle.Event.ON_DESTROY) {
            source.getLifecycle().removeObserver(this);
        }
    }

    @Override
    public Observable<Lifecycle.Event> lifecycle() {
        return events.hide();
    }

    @Override
    public <T> LifecycleTransformer<T> bindUntilEvent(Lifecycle.Event event) {
        return RxLifecycle.bindUntilEvent(events, event);
    }

    /** Binds until the event that ends the current lifecycle state. */
    @Override
    public <T> LifecycleTransformer<T> bindToLifecycle() {
        return RxLifecycle.bind(events, new Function<Lifecycle.Event, Lifecycle.Event>() {
            @Override
            public Lifecycle.Event apply(Lifecycle.Event event) {
                switch (event) {
                    case ON_CREATE:
                    case ON_STOP:
                        return Lifecycle.Event.ON_DESTROY;
                    case ON_START:
                    case ON_PAUSE:
                        return Lifecycle.Event.ON_STOP;
                    case ON_RESUME:
                        return Lifecycle.Event.ON_PAUSE;
                    default:
                        throw new OutsideLifecycleException("Cannot bind to lifecycle after " + event);
                }
            }
        });
    }
}
