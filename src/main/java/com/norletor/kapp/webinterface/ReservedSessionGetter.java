package com.norletor.kapp.webinterface;

import android.os.Handler;

import com.norletor.kapp.rclogger.RCLog;
import com.norletor.kapp.util.KappAssert;

/**
 * Creates a reserved session on the save server and offers callbacks.
 *
 * Uses a Handler for scheduling.
 */
public class ReservedSessionGetter extends AbstractWebServiceScheduler {

    private static String TAG = ReservedSessionGetter.class.getSimpleName();
    private static long RETRY_DELAY = 2000;

    private final String serviceAddress;
    private final Listener listener;
    private SharedSessionWebService webService;

    private Object sync = new Object();

    public interface Listener {
        /** Service call succeeded and got reserved session id. */
        void reservedSessionUpdated(String reservedSessionId);
        /** Webservice call timed out. */
        void timedOut();
        /** Failed to reach the service. */
        void failedToReachService();
        /** Something caused an internal error. */
        void erred();
    }

    /** Create a Reserved Session Getter with the default web service and handler. */
    public ReservedSessionGetter(String serviceAddress, Listener listener) {
        this(serviceAddress, listener, null, null);
    }

    /** Create a Reserved Session Getter with an injected webService and handler for testing. */
    public static ReservedSessionGetter createForTesting(String serviceAddress, Listener listener, SharedSessionWebService webService, Handler refresherHandler) {
        return new ReservedSessionGetter(serviceAddress, listener, webService, refresherHandler);
    }

    /** Private constructor; schedules the first refresh. */
    private ReservedSessionGetter(String serviceAddress, Listener listener, SharedSessionWebService webService, Handler refresherHandler) {
        super(TAG, RETRY_DELAY, refresherHandler);

        this.serviceAddress = serviceAddress;
        this.listener = listener;

        // We inject this for automated tests.
        if (webService == null) {
            this.webService = new SharedSessionWebService();
        } else {
            this.webService = webService;
        }

        scheduleRefresh();
    }

    @Override
    protected void refresh() {
        RCLog.d(TAG, "refresh");

        AbstractKappWebService.Request req = new AbstractKappWebService.Request();
        req.serviceAddress = serviceAddress;
        SharedSessionWebService.ReservedSession reservedSession = webService.createReservedSession(req);

        if (reservedSession.status != SharedSessionWebService.OpStatus.SUCCESS) {
            switch (reservedSession.status) {
                case NO_RESPONSE:
                    RCLog.d(TAG, "refresh no response");
                    listener.timedOut();
                    break;
                case SERVICE_NOT_FOUND:
                    RCLog.d(TAG, "service not found");
                    listener.failedToReachService();
                    break;
                case INTERNAL_ERROR:
                    RCLog.d(TAG, "refresh erred: " + reservedSession.status);
                    listener.erred();
                    break;
                default:
                    // Assert out if we get an unexpected failure.
                    KappAssert.fail("Unexpected status:" + reservedSession.status);
                    return;
            }
        } else {
            RCLog.d(TAG, "refresh succeeded: %s", reservedSession.id);
            listener.reservedSessionUpdated(reservedSession.id);
        }
    }
}
