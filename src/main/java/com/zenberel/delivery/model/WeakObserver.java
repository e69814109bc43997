package com.zenberel.delivery.model;

import com.zenberel.utils.Observer;

/**
 * Observer whose addListener keeps only a weak reference, so a screen or adapter that forgets to
 * unregister from a long-lived list does not stay in memory because of it.
 */
public class WeakObserver<T> extends Observer<T> {

    public void addListener(T listener) {
        addWeakListener(listener);
    }
}
