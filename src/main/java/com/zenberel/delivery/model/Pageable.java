/*
 * Base class for server-backed lists that load a first page through update() and further pages
 * through loadMore(). Both run the subclass's perform method on the executor and post the result
 * back through the handler. The progress flags, last error and listener calls are handled in those
 * posted runnables. Both perform methods hold one lock, so an update and a page never change the
 * data at the same time.
 */
package com.zenberel.delivery.model;

import android.os.Looper;

import com.zenberel.delivery.model.server.Consts;
import com.zenberel.utils.Log;

import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public abstract class Pageable<T> extends Updatable
{
    private static final long serialVersionUID = 1L;
    /**
     * Transient like the other observers; initializeTransientFields creates it again after
     * deserialization.
     */
    protected transient WeakObserver<OnPagingListener> pagingObserver;
    
    public interface OnPagingListener
    {
        public abstract void onPagingStrated(Pageable<?> updatable);
        public abstract void onPagingComplete(Pageable<?> updatable);
        public abstract void onPagingFailed(Pageable<?> updatable, Consts.Errors error);
    }
    
    public boolean isPagingInProgress()
    {
        return pagingInProgress;
    }

    public Consts.Errors getLastPagingError()
    {
        return lastPagingError;
    }

    /**
     * Set by loadMore and cleared only in the posted result runnable, so a second loadMore call
     * before the result arrives does nothing.
     */
    protected transient boolean pagingInProgress;
    protected transient Consts.Errors lastPagingError;
    /**
     * Held around performUpdate and performPaging so the two never run together on executor
     * threads.
     */
    private transient ReentrantLock upDownLock;
    
    @Override
    protected void initializeTransientFields()
    {
        super.initializeTransientFields();
        upDownLock = new ReentrantLock();
        pagingObserver = new WeakObserver<OnPagingListener>();
    }
    
    public abstract boolean canLoadMore();
    protected abstract int getPageSize();

    protected abstract Consts.Errors performPaging();
    public abstract List<T> getItems();
    
    /**
     * Work is started only on the main looper's thread, so updateInProgress is always read and
     * written there.
     */
    @Override
    public void update()
    {
        // A call from another thread is posted to the handler and repeated from there.
        if (Looper.myLooper() != Looper.getMainLooper())
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Pageable.this.update();
                }
            });
            return;
        }
        // While an update is running, more calls are ignored rather than queued.
        if (!updateInProgress)
        {
            updateInProgress = true;
            // The attempt time is stored before the work starts; lastUpdateDate is set only when
            // the update succeeds.
            lastUpdateAttemptDate = new Date().getTime();
            for (OnUpdateListener l : updateObserver.getListeners())
            {
                l.onUpdateStrated(Pageable.this);
            }
            executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Update and paging share this lock, so an update waits for any page being
                        // loaded.
                        upDownLock.lock();
                        final Consts.Errors error = performUpdate();
                        upDownLock.unlock();
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The flag is cleared on the handler thread before listeners run,
                                // so a listener may start a new update at once.
                                updateInProgress = false;
                                lastUpdateError = error;
                                if (error == null)
                                {
                                    lastUpdateDate = new Date().getTime();
                                    
                                    Log.v("Update complete "+Pageable.this.getClass().getSimpleName());
                                    for (OnUpdateListener l : updateObserver.getListeners())
                                    {
                                        l.onUpdateComplete(Pageable.this);
                                    }
                                }
                                else
                                {
                                    Log.w("Cannot update "+Pageable.this.getClass().getSimpleName());
                                    for (OnUpdateListener l : updateObserver.getListeners())
                                    {
                                        l.onUpdateFailed(Pageable.this, error);
                                    }
                                }
                            }
                        });
                    }
                    catch (final Exception e)
                    {
                        // An exception in the worker is thrown again on the handler thread, so it
                        // shows there instead of being lost in the executor.
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                throw new RuntimeException(e);
                            }
                        });
                    }
                }
            });
        }
    }
    
    /**
     * Unlike update, this does not move to the main looper, so pagingInProgress is tested on the
     * caller's thread.
     */
    public void loadMore()
    {
        // While a page is loading, more calls are ignored; PageableAdapter relies on this because
        // it calls loadMore every time the load-more cell is drawn.
        if (!pagingInProgress)
        {
            pagingInProgress = true;
            for (OnPagingListener l : pagingObserver.getListeners())
            {
                l.onPagingStrated(Pageable.this);
            }
            executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Waits for any update that is running, so performPaging sees the newest
                        // list already replaced.
                        upDownLock.lock();
                        final Consts.Errors error = performPaging();
                        upDownLock.unlock();
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                pagingInProgress = false;
                                lastPagingError = error;
                                if (error == null)
                                {
                                    Log.v("Additional page loaded "+Pageable.this.getClass().getSimpleName());
                                    for (OnPagingListener l : pagingObserver.getListeners())
                                    {
                                        l.onPagingComplete(Pageable.this);
                                    }
                                }
                                else
                                {
                                    Log.w("Cannot load additional page "+Pageable.this.getClass().getSimpleName());
                                    for (OnPagingListener l : pagingObserver.getListeners())
                                    {
                                        l.onPagingFailed(Pageable.this, error);
                                    }
                                }
                            }
                        });
                    }
                    catch (final Exception e)
                    {
                        // As in update, failures are thrown again on the handler thread.
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                throw new RuntimeException(e);
                            }
                        });
                    }
                }
            });
        }
    }
    
    public WeakObserver<OnPagingListener> getPagingObserver()
    {
        return pagingObserver;
    }
}
