package com.zenberel.utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list of listeners. Each listener is held either strongly or weakly: a weakly held one goes
 * away by itself once nothing else references it. Adding a listener that is already present
 * changes nothing. getListeners returns a snapshot, so listeners may add or remove themselves
 * while being notified. All methods may be called from any thread.
 */
public class Observer<T> {

    private final List<Holder<T>> holders = new ArrayList<Holder<T>>();

    private interface Holder<T> {
        T get();
    }

    private static class StrongHolder<T> implements Holder<T> {
        private final T listener;

        StrongHolder(T listener) {
            this.listener = listener;
        }

        @Override
        public T get() {
            return listener;
        }
    }

    private static class WeakHolder<T> implements Holder<T> {
        private final WeakReference<T> listener;

        WeakHolder(T listener) {
            this.listener = new WeakReference<T>(listener);
        }

        @Override
        public T get() {
            return listener.get();
        }
    }

    public synchronized void addStrongListener(T listener) {
        if (listener != null && !contains(listener)) {
            holders.add(new StrongHolder<T>(listener));
        }
    }

    public synchronized void addWeakListener(T listener) {
        if (listener != null && !contains(listener)) {
            holders.add(new WeakHolder<T>(listener));
        }
    }

    /**
     * Removes the listener however it was added. Cleared weak entries are dropped on the way.
     */
    public synchronized void removeListener(T listener) {
        Iterator<Holder<T>> iterator = holders.iterator();
        while (iterator.hasNext()) {
            T current = iterator.next().get();
            if (current == null || current == listener) {
                iterator.remove();
            }
        }
    }

    /**
     * Snapshot of the live listeners in the order they were added.
     */
    public synchronized List<T> getListeners() {
        List<T> result = new ArrayList<T>(holders.size());
        Iterator<Holder<T>> iterator = holders.iterator();
        while (iterator.hasNext()) {
            T current = iterator.next().get();
            if (current == null) {
                iterator.remove();
            } else {
                result.add(current);
            }
        }
        return result;
    }

    private boolean contains(T listener) {
        for (Holder<T> holder : holders) {
            if (holder.get() == listener) {
                return true;
            }
        }
        return false;
    }
}
