/*
 * Keeps the service told whether a board is in use and under which session id. Callers set the
 * desired state with updateInUse and updateSessionId. refresh snapshots that state under sync,
 * posts it outside the lock, and records it as last sent only on success. It then schedules the
 * next post after UPDATE_INTERVAL. Posting stops once "not in use" has been sent successfully and
 * starts again when the board is marked in use.
 */
package com.norletor.kapp.webinterface;

import android.os.Handler;

import com.norletor.kapp.rclogger.RCLog;

import java.util.Objects;

public class BoardUsageUpdater extends AbstractWebServiceScheduler {
    private static final String TAG = BoardUsageUpdater.class.getSimpleName();

    private static final long UPDATE_INTERVAL = 10 * 1000;

    private final String serviceAddress;
    private final String boardId;
    private final BoardUsageWebService webService;

    /**
     * Values last accepted by the service. refresh checks lastInUse, and updateSessionId compares
     * against lastSessionId.
     */
    private boolean lastInUse;
    private String lastSessionId;

    /**
     * Desired state, written by the update methods from any thread.
     */
    private boolean inUse;
    private String sessionId;

    /**
     * Separate from the base class's lock. The update methods take this lock first and the base
     * class's inside scheduleRefresh.
     */
    private Object sync = new Object();

    public BoardUsageUpdater(String aServiceAddress,
                             String aBoardId)
    {
        this(aServiceAddress, aBoardId, new BoardUsageWebService(), null);
    }

    private BoardUsageUpdater(String aServiceAddress,
                             String aBoardId,
                             BoardUsageWebService aWebService,
                             Handler aHandler)
    {
        super(TAG, UPDATE_INTERVAL, aHandler);

        RCLog.d(TAG, "BoardUsageUpdater: %s", aBoardId);

        serviceAddress = aServiceAddress;
        boardId = aBoardId;
        webService = aWebService;

        scheduleRefresh();
    }

    public static BoardUsageUpdater createForTesting(String aServiceAddress,
                                                     String aBoardId,
                                                     BoardUsageWebService aWebService,
                                                     Handler aHandler)
    {
        return new BoardUsageUpdater(aServiceAddress, aBoardId,
                                     aWebService, aHandler);
    }

    public void updateInUse(boolean aInUse)
    {
        RCLog.d(TAG, "updateInUse: " + aInUse);

        synchronized (sync) {
            if (inUse != aInUse) {
                inUse = aInUse;
            }
            // Scheduled even when the value is unchanged; scheduleRefresh merges duplicate
            // requests.
            scheduleRefresh();
        }
    }

    public void updateSessionId(String aSessionId)
    {
        RCLog.d(TAG, "updateSessionId: " + aSessionId);

        synchronized (sync) {
            //Re-register when the session id differs from the last one sent
            boolean forceUpdate = inUse &&
                    !Objects.equals(lastSessionId, aSessionId);

            sessionId = aSessionId;

            // When not in use, or when the id matches the last one sent, the new id simply goes
            // out with the next post.
            if (forceUpdate)
                scheduleRefresh();
        }
    }

    protected void refresh()
    {
        RCLog.d(TAG, "refresh");

        BoardUsageWebService.SetUsageRequest setUsageRequest =
                new BoardUsageWebService.SetUsageRequest();

        synchronized (sync) {
            // Nothing is posted until the board has been in use at least once. For example,
            // updateInUse(true) posts true and repeats every 10 s. updateInUse(false) then posts
            // false once; after it succeeds, lastInUse and inUse are both false, so the next run
            // returns here without rescheduling and the cycle stops.
            if (!lastInUse && !inUse)
                return;

            setUsageRequest.serviceAddress = serviceAddress;
            setUsageRequest.boardId = boardId;
            setUsageRequest.inUse = inUse;
            setUsageRequest.sessionId = sessionId;
        }

        // Blocking network call made outside sync, so update calls are not held up by I/O.
        boolean succeeded = webService.setBoardUsage(setUsageRequest);

        // On failure the last-sent values stay unchanged, so a failed "false" leaves lastInUse
        // true and the post is retried after the interval.
        if (succeeded)
        {
            synchronized (sync) {
                lastInUse = setUsageRequest.inUse;
                lastSessionId = setUsageRequest.sessionId;
            }
        }

        // Runs after both success and failure; duplicate schedules are merged by the base class.
        scheduleDelayedRefresh();
    }
}
