package com.elvaren.base.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elvaren.base.util.log.Logger;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * The app's one event bus. {@link #post} hands an event to every subscriber registered for the
 * event's class (or a class it extends); other subscribers never see it. Subscribers run on the
 * main thread: at once when the event is posted there, otherwise as soon as the main looper gets
 * to it, in posting order.
 */
public final class RxBus {

    private static final String TAG = "RxBus";

    private static volatile RxBus instance;

    private final Subject<Object> bus = PublishSubject.create().toSerialized();
    private final Handler mainHandler;

    private RxBus() {
        Looper mainLooper = Looper.getMainLooper();
        mainHandler = mainLooper != null ? new Handler(mainLooper) : null;
    }

    public static RxBus getInstance() {
        RxBus bus = instance;
        if (bus == null) {
            synchronized (RxBus.class) {
                bus = instance;
                if (bus == null) {
                    bus = new RxBus();
                    instance = bus;
                }
            }
        }
        return bus;
    }

    /**
     * Delivers the event to the subscribers of its class. A null event is dropped.
     */
    public void post(Object event) {
        if (event == null) {
            Logger.e(TAG, "post(null) ignored");
            return;
        }
        if (mainHandler == null || Looper.myLooper() == mainHandler.getLooper()) {
            bus.onNext(event);
        } else {
            mainHandler.post(() -> bus.onNext(event));
        }
    }

    /**
     * Calls onEvent for each event of the given type posted from now on, until the returned
     * Disposable is disposed. An exception thrown by onEvent is logged and the subscription stays.
     */
    public <T> Disposable register(Class<T> eventType, Consumer<? super T> onEvent) {
        return bus.ofType(eventType).subscribe(event -> deliver(onEvent, event));
    }

    private static <T> void deliver(Consumer<? super T> onEvent, T event) {
        try {
            onEvent.accept(event);
        } catch (Throwable t) {
            Logger.e(TAG, "subscriber of " + event.getClass().getName() + " failed: "
                    + Log.getStackTraceString(t));
        }
    }
}
