/*
 * Base for data that refreshes itself from a server: subclasses supply performUpdate and a refresh
 * interval, and update runs one refresh at a time. update continues on the main thread, tells
 * listeners it has started, and runs performUpdate on a shared pool of three threads. The outcome
 * is then posted back to the main thread, where it is recorded and listeners hear of completion or
 * failure. needsUpdate combines a fixed minimum gap between attempts with the subclass interval
 * since the last success.
 */
package com.zenberel.delivery.model;

import android.os.Handler;
import android.os.Looper;

import com.zenberel.delivery.model.server.Consts;
import com.zenberel.utils.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class Updatable implements Serializable {

    /**
     * Minimum gap of 15 seconds between attempts, counted from when an attempt starts, whether or
     * not it succeeded.
     */
    private static final long MIN_TIME_BETWEEN_UPDATED_MS = 15000;

    private static final long serialVersionUID = 1L;
    /**
     * Only this timestamp is serialized. The transient state resets after deserialization, so a
     * restored object is idle, with no recorded error and no attempt time.
     */
    protected long lastUpdateDate;
    protected transient long lastUpdateAttemptDate;
    protected transient boolean updateInProgress;
    protected transient Consts.Errors lastUpdateError;
    protected transient WeakObserver<OnUpdateListener> updateObserver;

    /**
     * Shared by every instance using this pool, so at most three performUpdate calls run at once;
     * handler delivers results to the main thread.
     */
    protected static Executor executor = Executors.newFixedThreadPool(3);
    protected static Handler handler = new Handler(Looper.getMainLooper());

    protected Updatable() {
        initializeTransientFields();
    }

    /**
     * Deserialization does not run this class's constructor, so the listener container is rebuilt
     * here; without this, updateObserver would be null.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        initializeTransientFields();
    }

    protected void initializeTransientFields() {
        updateObserver = new WeakObserver<OnUpdateListener>();
    }

    public static interface OnUpdateListener {
        void onUpdateStrated(Updatable updatable);

        void onUpdateComplete(Updatable updatable);

        void onUpdateFailed(Updatable updatable, Consts.Errors error);
    }

    public long getLastUpdateDate() {
        return this.lastUpdateDate;
    }

    public boolean isUpdateInProgress() {
        return this.updateInProgress;
    }

    /**
     * Always false while an update runs. Example with a 60-second subclass interval: an attempt 20
     * seconds ago and a success 70 seconds ago give true, while an attempt 10 seconds ago gives
     * false whatever the success time.
     */
    public boolean needsUpdate() {
        boolean result = false;
        if (!updateInProgress) {
            final long time = new Date().getTime();
            result = time - lastUpdateAttemptDate >= getMinTimeBetweenUpdates() && time - lastUpdateDate > getTimeBetweenUpdates();
        }

        return result;
    }

    public long getMinTimeBetweenUpdates() {
        return MIN_TIME_BETWEEN_UPDATED_MS;
    }

    /**
     * Non-zero once any update has succeeded, including one recorded before serialization.
     */
    public boolean hasCache() {
        return lastUpdateDate != 0;
    }

    public Consts.Errors getLastError() {
        return this.lastUpdateError;
    }

    /**
     * updateInProgress and the listener calls are touched only on the main thread, so calls from
     * other threads are posted there. A call made while an update runs does nothing.
     */
    public void update() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    update();
                }
            });
        } else if (!updateInProgress) {
            updateInProgress = true;
            lastUpdateAttemptDate = new Date().getTime();
            for (OnUpdateListener listener : updateObserver.getListeners()) {
                listener.onUpdateStrated(Updatable.this);
            }

            executor.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        final Consts.Errors error = performUpdate();
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                updateInProgress = false;
                                lastUpdateError = error;

                                // A null error means success. Only then does lastUpdateDate
                                // advance, so failed attempts count toward the minimum gap but not
                                // toward the interval.
                                if (error == null) {
                                    lastUpdateDate = new Date().getTime();
                                    Log.v("Update complete " + Updatable.this.getClass().getSimpleName());
                                    for (OnUpdateListener listener : updateObserver.getListeners()) {
                                        listener.onUpdateComplete(Updatable.this);
                                    }
                                } else {
                                    Log.w("Cannot update " + Updatable.this.getClass().getSimpleName() + " " + lastUpdateError);
                                    for (OnUpdateListener listener : updateObserver.getListeners()) {
                                        listener.onUpdateFailed(Updatable.this, error);
                                    }
                                }
                            }
                        });
                    }
                    catch (Exception e) {

                        // An exception from performUpdate is rethrown on the main thread, wrapped
                        // in RuntimeException, where this class does not catch it.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                throw new RuntimeException(e);
                            }
                        });
                    }
                }
            });
        }
    }

    public WeakObserver<OnUpdateListener> getUpdateObserver() {
        return updateObserver;
    }

    public void addOnUpdateListener(OnUpdateListener listener) {
        updateObserver.addListener(listener);
    }

    public void removeOnUpdateListener(OnUpdateListener listener) {
        updateObserver.removeListener(listener);
    }

    /**
     * Runs on an executor thread; returns null on success or the error to report.
     */
    protected abstract Consts.Errors performUpdate();
    protected abstract long getTimeBetweenUpdates();
}
