package com.cv.media.lib.common_utils.rxjava;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * A failed stream still goes to the next stream() caller; the calls after it get a fresh one.
 */
public class StreamController<T> {
    private PublishSubject<T> subject = PublishSubject.create();

    public synchronized Observable<T> stream() {
        PublishSubject<T> current = subject;
        if (current.hasThrowable()) {
            subject = PublishSubject.create();
        }
        return current;
    }

    public synchronized void push(T item) {
        subject.onNext(item);
    }

    public synchronized void error(Throwable e) {
        subject.onError(e);
    }
}
