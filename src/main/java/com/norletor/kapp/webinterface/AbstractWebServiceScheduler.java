/*
 * Runs a subclass's refresh() on one handler thread: either a supplied Handler, or a HandlerThread
 * it creates and owns. scheduleRefresh queues at most one immediate refresh, and
 * scheduleDelayedRefresh at most one refresh after refreshDelay milliseconds. pause makes queued
 * refreshes do nothing, and resume queues a fresh one. close is final: later schedule, pause and
 * resume calls are ignored, and a request registered with abortWhenClosed is aborted.
 */
package com.norletor.kapp.webinterface;

import android.os.Handler;
import android.os.HandlerThread;

import com.norletor.kapp.rclogger.RCLog;

public abstract class AbstractWebServiceScheduler {
    private final String TAG;

    /**
     * Non-null only when this object created the thread; close quits the thread only in that case.
     */
    private final HandlerThread handlerThread;
    private final Handler handler;
    private final long refreshDelay;

    private Object sync = new Object();
    private boolean paused;
    private boolean closed;
    private boolean refreshPending;
    private boolean delayedRefreshPending;
    private AbstractKappWebService.Request abortWhenClosedRequest;

    public AbstractWebServiceScheduler(String tag,
                               long aRefreshDelay,
                               Handler aHandler)
    {
        TAG = tag;
        if (aHandler == null) {
            //No handler given: run on an own thread
            handlerThread = new HandlerThread(tag);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        } else {
            handlerThread = null;
            handler = aHandler;
        }

        refreshDelay = aRefreshDelay;
    }

    protected boolean isClosed()
    {
        synchronized (sync) {
            return closed;
        }
    }

    //While paused, scheduled refreshes are skipped
    public void pause()
    {
        synchronized (sync) {
            if (closed)
                return;

            paused = true;
        }
    }

    public void resume()
    {
        synchronized (sync) {
            if (closed)
                return;

            paused = false;
            scheduleRefresh();
        }
    }

    public void close()
    {
        RCLog.d(TAG, "close (abstract)");

        synchronized (sync) {
            if (closed)
                return;

            closed = true;

            if (abortWhenClosedRequest != null)
                abortWhenClosedRequest.abort();

            // With an owned thread, closed() is queued behind pending work, and quitSafely still
            // delivers messages already due, so closed() runs. Delayed refreshes not yet due are
            // dropped. With a supplied handler, closed() is never called.
            if (handlerThread != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        closed();
                    }
                });
                handlerThread.quitSafely();
            }
        }
    }

    /**
     * Hook run on the owned thread after close; empty by default.
     */
    protected void closed()
    {}

    protected abstract void refresh();

    protected void scheduleRefresh()
    {
        synchronized (sync) {
            if (closed)
                return;

            // Coalesces bursts: ten calls before the thread gets to run produce a single refresh.
            if (refreshPending)
                return;

            refreshPending = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (sync) {
                        // The flag is cleared before refresh() runs, so refresh can queue the next
                        // one itself. A paused run still clears it, which leaves nothing queued
                        // until resume.
                        refreshPending = false;
                        if (paused)
                            return;
                    }
                    refresh();
                }
            });
        }
    }

    protected void scheduleDelayedRefresh()
    {
        synchronized (sync) {
            if (closed)
                return;

            // An immediate refresh already queued makes a delayed one redundant, so none is added.
            if (refreshPending || delayedRefreshPending)
                return;

            delayedRefreshPending = true;

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (sync) {
                        delayedRefreshPending = false;
                    }
                    if (paused)
                        return;

                    refresh();
                }
            }, refreshDelay);
        }
    }

    /**
     * Only the most recent request is kept. If the scheduler is already closed, the request is
     * aborted at once.
     */
    protected void abortWhenClosed(AbstractKappWebService.Request request)
    {
        synchronized (sync) {
            if (closed)
                request.abort();

            abortWhenClosedRequest = request;
        }
    }
}
