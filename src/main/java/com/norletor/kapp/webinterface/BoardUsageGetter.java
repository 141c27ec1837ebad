/*
 * Asks the service once whether a board is in use and delivers a single answer to the listener.
 * The constructor queues the web request on the scheduler's thread and arms a 10-second timeout on
 * a separate handler. Whichever finishes first sets done under sync and calls the listener; the
 * other then returns without reporting. A timeout reports the usage as unknown.
 */
package com.norletor.kapp.webinterface;

import android.os.Handler;

import com.norletor.kapp.rclogger.RCLog;
import com.norletor.kapp.util.BackgroundHandler;

/**
 * Retrieves board usage from the service once, or reports it as unknown on timeout
 */
public class BoardUsageGetter extends AbstractWebServiceScheduler {
    private static final String TAG = BoardUsageGetter.class.getSimpleName();
    /**
     * Milliseconds.
     */
    private static final long REQUEST_TIMEOUT = 10 * 1000;

    private final String serviceAddress;
    private final String boardId;
    private final Listener listener;
    private final BoardUsageWebService webService;

    private boolean done;
    /**
     * Separate from the base class's private lock; guards only done and the listener call.
     */
    private final Object sync = new Object();

    public interface Listener {
        /**
         * If not usageKnown then inUse is false
         * Otherwise inUse must be checked
         */
        void receivedBoardUsage(boolean usageKnown, boolean inUse);
    }

    public BoardUsageGetter(String aServiceAddress,
                            String aBoardId,
                            Listener aListener)
    {
        this(aServiceAddress, aBoardId, aListener,
                new BoardUsageWebService(), BackgroundHandler.sharedInstance(), null);
    }

    private BoardUsageGetter(String aServiceAddress,
                             String aBoardId,
                             Listener aListener,
                             BoardUsageWebService aWebService,
                            Handler timeoutHandler,
                            Handler aHandler)
    {
        // A refresh delay of 0 has no effect because this class never schedules a delayed refresh.
        // A null aHandler, as passed by the public constructor, makes the base class start its own
        // thread.
        super(TAG, 0, aHandler);

        RCLog.d(TAG, "BoardUsageGetter: %s, %s", aServiceAddress, aBoardId);

        serviceAddress = aServiceAddress;
        boardId = aBoardId;
        listener = aListener;
        webService = aWebService;

        // Both the request and the timeout are asynchronous, so the constructor returns without
        // blocking.
        scheduleRefresh();

        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (sync) {
                    if (done)
                        return;
                    done = true;

                    listener.receivedBoardUsage(false, false);
                }
            }
        }, REQUEST_TIMEOUT);
    }

    /**
     * Lets a test supply the web service and both handlers instead of the shared defaults.
     */
    public static BoardUsageGetter createForTesting(String aServiceAddress,
                                                    String aBoardId,
                                                    Listener aListener,
                                                    BoardUsageWebService aWebService,
                                                    Handler timeoutHandler,
                                                    Handler aHandler)
    {
        return new BoardUsageGetter(aServiceAddress, aBoardId, aListener,
                aWebService, timeoutHandler, aHandler);
    }

    protected void refresh()
    {
        RCLog.d(TAG, "refresh");

        BoardUsageWebService.GetUsageRequest request =
                new BoardUsageWebService.GetUsageRequest();
        request.serviceAddress = serviceAddress;
        request.boardId = boardId;
        // Blocks on the scheduler's thread; a result that arrives after the timeout is discarded
        // below.
        BoardUsageWebService.BoardUsage result =
                webService.getBoardUsage(request);

        synchronized (sync) {
            if (done)
                return;
            done = true;

            // The listener runs on whichever thread finished first, the scheduler's or the timeout
            // handler's, while sync is held.
            listener.receivedBoardUsage(result.usageKnown, result.inUse);
        }
    }
}
