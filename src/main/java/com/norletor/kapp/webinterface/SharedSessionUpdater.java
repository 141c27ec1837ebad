/*
 * Creates or joins a shared whiteboard session, then keeps it in step with the server on the
 * scheduler. The first refresh calls createSession or joinSession, depending on which constructor
 * was used. Later refreshes either fetch the session or, when updateSessionName or
 * updateWorkspaceBounds left values waiting, send an update. Each successful result replaces
 * sharedSession and goes to the Listener. close(boolean) sets closing, and the refresh that
 * follows deletes the created session or removes the joined user.
 */
package com.norletor.kapp.webinterface;

import android.graphics.Rect;
import android.os.Handler;

import com.norletor.kapp.rclogger.RCLog;
import com.norletor.kapp.util.KappAssert;
import com.norletor.kapp.webinterface.SharedSessionWebService.JoinSessionRequestParameter;
import com.norletor.kapp.webinterface.SharedSessionWebService.OpStatus;
import com.norletor.kapp.webinterface.SharedSessionWebService.SessionCreationRequest;
import com.norletor.kapp.webinterface.SharedSessionWebService.SessionRequest;
import com.norletor.kapp.webinterface.SharedSessionWebService.SessionUpdateParameter;
import com.norletor.kapp.webinterface.SharedSessionWebService.SharedSession;
import com.norletor.kapp.webinterface.SharedSessionWebService.UserSession;

/**
 * Class responsible for talking to the shared whiteboard server and updating session properties. New properties can
 * be set asynchronously.
 */
public class SharedSessionUpdater extends AbstractWebServiceScheduler {
    private static final String TAG = SharedSessionUpdater.class.getSimpleName();
    private static final long SESSION_CHECK_INTERVAL = 3100;

    /**
     * Callback interface for notification when a web service operation returns a result or error status.
     */
    public interface Listener {
        /** Session has been created as a result of this update which started from a creation request */
        void sessionCreated(SharedSession session);

        /** Session has been joined as a result of this update which started from a join request */
        void sessionJoined(UserSession session);

        /** Session has been updated with information from the server */
        void sessionUpdated(SharedSession session);

        /** Problem updating session. Note: this callback can be called multiple times */
        void sessionError(OpStatus status);

        /** On close, once after fully closed */
        void closed();
    }

    private final Listener listener;
    private final SharedSessionWebService webService;

    /**
     * Non-null in creation mode. It selects createSession and deleteSession over the join calls
     * and is required by the update methods.
     */
    private SessionCreationRequest creationRequest;
    /**
     * Name waiting to be sent. It is kept until the server reports the same name.
     */
    private String newSessionName;
    /**
     * Bounds waiting to be sent. They are kept until the server reports equal bounds.
     */
    private Rect newWorkspaceBounds;

    /**
     * Non-null in join mode. It is also used to join again when the auth token stops being valid.
     */
    private JoinSessionRequestParameter joinRequest;
    /**
     * Last successful server state. It is null until the first create or join succeeds, and null
     * again after the closing refresh.
     */
    private SharedSession sharedSession;
    /**
     * Address taken from the create or join result and used for every later request.
     */
    private String serviceAddress;

    private boolean closing;
    private Object sync = new Object();

    /**
     * Constructor. Enables mocking of web service object for testing.
     */
    private SharedSessionUpdater(SessionCreationRequest creationRequest, JoinSessionRequestParameter joinRequest,
            Listener listener, SharedSessionWebService webService, Handler handler) {

        super(TAG, SESSION_CHECK_INTERVAL, handler);
        RCLog.d(TAG, "SharedSessionUpdater: %s, %s", creationRequest, joinRequest);
        if (webService == null) {
            this.webService = new SharedSessionWebService();
        } else {
            this.webService = webService;
        }
        this.listener = listener;
        this.creationRequest = creationRequest;
        this.joinRequest = joinRequest;
        scheduleRefresh();
    }


    public SharedSessionUpdater(SessionCreationRequest creationRequest, Listener listener) {
         this(creationRequest, null, listener, null, null);
    }

    public SharedSessionUpdater(JoinSessionRequestParameter joinRequest, Listener listener) {
        this(null, joinRequest, listener, null, null);
    }

    public static SharedSessionUpdater createForTesting(SessionCreationRequest creationRequest,
               JoinSessionRequestParameter joinRequest, Listener listener,
               SharedSessionWebService webService, Handler handler) {
         return new SharedSessionUpdater(creationRequest, joinRequest, listener, webService, handler);
    }

    public void updateSessionName(String sessionName) {
        RCLog.d(TAG, "updateSessionName: " + sessionName);
        // Only a created session may be renamed. The value is sent on a later refresh.
        KappAssert.assertTrue("SharedSessionUpdater creation request null for update session name",
                creationRequest != null);
        synchronized (sync) {
            this.newSessionName = sessionName;
        }
    }

    public void updateWorkspaceBounds(Rect workspaceBounds) {
        RCLog.d(TAG, "updateWorkspaceBounds: %s", workspaceBounds);
        KappAssert.assertTrue("SharedSessionUpdater creation request null for update workspace bounds",
                creationRequest != null);
        synchronized (sync) {
            this.newWorkspaceBounds = workspaceBounds;
        }
    }

    // Closeable
    // Must not be used; call close(boolean) instead
    @Override
    public void close() {
        KappAssert.fail("Call the other close");
    }

    /**
     * With async true and a live session, one more refresh is scheduled, and its closing branch
     * deletes the session or the user. With async false, no server call is started here.
     */
    public void close(boolean async) {
        RCLog.d(TAG, "close");
        synchronized (sync) {
            closing = true;

            if(sharedSession != null && async) {
                scheduleRefresh();
            }

            super.close();
        }
    }

    @Override
    protected void refresh() {
        RCLog.d(TAG, "refresh");
        SessionRequest request;
        SharedSession newSession;

        // The closing branch makes at most one server call and never reschedules.
        if (closing) {
            if (sharedSession == null) {
                return;
            }

            // The creator deletes the whole session; a joiner only removes its own user.
            if (creationRequest != null) {
                webService.deleteSession(makeSessionRequest());
            } else {
                webService.deleteUser(makeSessionRequest());
            }

            sharedSession = null;

            return;
        }

        UserSession userSession = null;
        // Create or join again when there is no session yet, or when the token was cleared after
        // INVALID_AUTH_TOKEN.
        if (sharedSession == null || sharedSession.authorization == null) {
            if (creationRequest != null) {
                abortWhenClosed(creationRequest);
                newSession = webService.createSession(creationRequest);
            } else {
                abortWhenClosed(joinRequest);
                userSession = webService.joinSession(joinRequest);
                // The join result is copied into a SharedSession. Fields it doesn't carry, such as
                // workspace bounds, stay unset until a later getSession.
                newSession = new SharedSession();
                newSession.status = userSession.status;
                newSession.sessionName = userSession.sessionName;
                newSession.sessionId = userSession.sessionId;
                newSession.authorization = userSession.authToken;
                newSession.serverTime = userSession.serverTime;
                newSession.serviceAddress = userSession.serviceAddress;
            }

            if (newSession != null) {
                serviceAddress = newSession.serviceAddress;
            }
        } else if (newSessionName == null && newWorkspaceBounds == null) {
            // With nothing waiting to be sent, the session is only fetched.
            request = makeSessionRequest();
            abortWhenClosed(request);
            newSession = webService.getSession(request);
        } else {
            SessionUpdateParameter updateParameter = new SessionUpdateParameter() {
                {
                    serviceAddress = SharedSessionUpdater.this.serviceAddress;
                    sessionId = sharedSession.sessionId;
                    authorization = sharedSession.authorization;
                    // Only values that are waiting are flagged as changed; the other flag stays
                    // false.
                    if (newSessionName != null) {
                        sessionNameChanged = true;
                        sessionName = newSessionName;
                    }

                    if (newWorkspaceBounds != null) {
                        workspaceBoundsChanged = true;
                        workspaceBounds = newWorkspaceBounds;
                    }
                }
            };

            abortWhenClosed(updateParameter);
            newSession = webService.updateSession(updateParameter);
        }

        if (newSession.status != OpStatus.SUCCESS) {
            // Failures after close are dropped without callbacks.
            if (isClosed()) {
                return;
            }

            // Rejoin the session when the authorization token is no longer valid.
            if (joinRequest != null && sharedSession != null && newSession.status == OpStatus.INVALID_AUTH_TOKEN) {
                sharedSession.authorization = null;
                scheduleRefresh();
            } else {
                listener.sessionError(newSession.status);
                // A failed first create or join ends the cycle: the error is reported and nothing
                // is rescheduled.
                if (sharedSession == null) {
                    return;
                }

                if (userSession != null) {
                    // A failed rejoin is retried only for these statuses; any other status stops
                    // refreshing.
                    switch (userSession.status) {
                        case NO_RESPONSE:
                        case SERVICE_NOT_FOUND:
                        case INTERNAL_ERROR:
                        case INTERNAL_SERVER_ERROR:
                        break;

                        default:
                            return;
                    }
                }

                scheduleDelayedRefresh();
            }

            return;
        }

        SharedSession oldSession = sharedSession;
        sharedSession = newSession;
        // After a rejoin, oldSession is still set, so the listener gets sessionUpdated rather than
        // sessionJoined.
        if (oldSession == null) {
            if (userSession != null) {
                listener.sessionJoined(userSession);
            } else {
                listener.sessionCreated(sharedSession);
            }
        } else {
            listener.sessionUpdated(sharedSession);
        }

        if (userSession != null) {
            // After a join, scheduleRefresh is used rather than the delayed form, so a getSession
            // can fill in the fields the join result lacked.
            scheduleRefresh();
        } else {
            scheduleDelayedRefresh();
        }

        synchronized (sync) {
            // Waiting values are cleared only when the server returns them. For example, after
            // renaming to A, a response named A clears it, while any other name keeps it to be
            // sent again.
            if (newSessionName != null && newSessionName.equals(sharedSession.sessionName)) {
                newSessionName = null;
            }
            if (newWorkspaceBounds != null && sharedSession.workspaceBounds != null
                    && newWorkspaceBounds.equals(sharedSession.workspaceBounds)) {
                newWorkspaceBounds=null;
            }
        }
    }

    @Override
    protected void closed() {
        // Forwards the base scheduler's closed notification to the listener.
        listener.closed();
    }

    /**
     * Needs a non-null sharedSession.
     */
    private SessionRequest makeSessionRequest() {
        return new SessionRequest() {
            {
                serviceAddress = SharedSessionUpdater.this.serviceAddress;
                sessionId = sharedSession.sessionId;
                authorization = sharedSession.authorization;
            }
        };
    }
}
