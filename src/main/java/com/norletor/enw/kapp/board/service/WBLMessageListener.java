package com.norletor.enw.kapp.board.service;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.fendevio.protocol.DeviceReset;
import com.fendevio.protocol.Message;
import com.fendevio.protocol.MessageType;
import com.fendevio.protocol.NullMessage;
import com.norletor.enw.kapp.board.coreInterface.MessageUtils;
import com.norletor.enw.kapp.board.coreInterface.RemoteMessageListener;
import com.norletor.kappprotocol.core.IRemoteInputSink;

import java.io.ByteArrayInputStream;
import java.util.LinkedList;
import java.util.concurrent.Future;

/**
 * Name: WBLMessageListener.java<br>
 * Description: Class to listen for messages and inject them into the whiteboard<br>
 **/

public class WBLMessageListener implements RemoteMessageListener {
    private static final String TAG = "WBLMessageListener";
    private static final long APPLY_PAN_LIMIT_DELAY_MS = 1000;
    private static final long DELAY_TIMEOUT = 500;
    private final Context context;
    private final IRemoteInputSink sink;
    private final Handler wbhandler;
    /**
     * Guards pending and pendingKeepalive. The sink is also fed while holding it.
     */
    private Object synchronizingObject = new Object();
    /**
     * True while a delayed NullMessage retry is posted, so at most one retry is scheduled.
     */
    private boolean pendingKeepalive;
    private LinkedList<Message> pending;
    private int receivedCount = 0;
    /**
     * Used to track a future that indicates if we're allowed to process 
     * the ink or not.
     */
    Future<Boolean> shouldWait = null;
    KappBoardService.IShouldWaitQuery shouldWaitQuery = null;

    /**
     * Constructor
     *
     * @param context    Android context
     * @param sink       remote input sink (WBL instance)
     * @param wbhandler  WBL Handler
     */
    public WBLMessageListener(Context context, IRemoteInputSink sink, Handler wbhandler) {
        pending = new LinkedList<>();
        this.context = context;
        this.sink = sink;
        this.wbhandler = wbhandler;
    }

    /**
     * Query an object which returns futures we can use to determine if we are to skip processing
     * while we are busy.
     *
     * @param shouldWaitQuery the query object
     */
    public void setInkInjectFutureQuery(KappBoardService.IShouldWaitQuery shouldWaitQuery) {
        this.shouldWaitQuery = shouldWaitQuery;
    }

    /**
     * Remove all pending messages.
     */
    public void clearPendingMessages() {
        synchronized (synchronizingObject) {
            pending.clear();
        }
    }

    /**
     * Post a delayed NullMessage so that pending messages are retried later, unless one is
     * already scheduled.
     */
    private void scheduleNullMessage() {
        synchronized (synchronizingObject) {
            if (!pendingKeepalive) {
                Log.d(TAG, "Skipping processing of inbound message right now, as we're not " +
                        "allowed to start injecting ink.");
                wbhandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        remoteMessageReceived(NullMessage.NULL_MESSAGE);
                    }
                }, DELAY_TIMEOUT);
                pendingKeepalive = true;
            }
        }
    }

    /**
     * Queues content messages received from a remote source and, unless ink injection has to
     * wait, passes the pending messages to the input sink.
     *
     * @param message received message
     */
    @Override
    public void remoteMessageReceived(Message message) {
        synchronized (synchronizingObject) {
            // The retry message clears the flag, so another retry can be scheduled if injection
            // must still wait.
            if (message.type() == MessageType.NULL && pendingKeepalive) {
                pendingKeepalive = false;
            }
            // Only content messages are queued. A NullMessage only triggers another attempt at the
            // existing queue.
            if (MessageUtils.isContentMessage(message)) {
                pending.addLast(message);
                Log.d(TAG, "Received message: " + (receivedCount++) + " --> " + message + " " +
                        "pending count: " + pending.size());
            }
            // A reset of the strokes clears the board.
            if (message.type() == MessageType.DEVICE_RESET && ((DeviceReset) message).resetStrokes()) {
                wbhandler.sendEmptyMessage(WBLProcessingHandler.WHAT_CLEAR_BOARD);
            }
            // With nothing queued there is nothing to inject, and no future is queried.
            if (pending.isEmpty()) {
                return;
            }
        }
        boolean isBusy = false;
        try {
            if (shouldWaitQuery != null) {
                // The future is requested once and reused across calls until it completes.
                if (shouldWait == null) {
                    shouldWait = shouldWaitQuery.query();
                }
                if (shouldWait != null) {
                    Log.d(TAG, "We have a ink future set.  Checking to see if it's done.");
                    if (!shouldWait.isDone()) {
                        Log.d(TAG, "Ink future isn't done.");
                        isBusy = true;
                    } else {
                        // Compared by identity with Boolean.FALSE. Any other result, including
                        // null, allows injection.
                        if (shouldWait.get() != Boolean.FALSE) {
                            Log.d(TAG, "Ink future is done, and we can inject ink.");
                            isBusy = false;
                            shouldWait = null;
                        } else {
                            Log.d(TAG, "Ink future is done but returns false.");
                            isBusy = true;
                            // Dropping a false future makes the next attempt query a fresh one.
                            shouldWait = null;
                        }
                    }
                    if (isBusy) {
                        scheduleNullMessage();
                        return;
                    } else {
                        // After one successful check the query is discarded. Later messages are
                        // injected without waiting until a new query is set.
                        shouldWaitQuery = null;
                    }
                }
            }
        } catch (Exception e) {
            // If the check throws, the queued messages are injected anyway.
            Log.d(TAG, "Unable to validate future for ink injection: ", e);
        }
        triggerProcessing();
    }

    private void triggerProcessing() {
        boolean sendPossible = false;
        synchronized (synchronizingObject) {
            if (pending.size() > 0) {
                // All pending messages go to the sink as one begin/end batch, in arrival order.
                sink.beginHandleMessageStream();
                while (!pending.isEmpty()) {
                    Message message = pending.pop();
                    ByteArrayInputStream bi = new ByteArrayInputStream(message.buffer);
                    sink.handleMessageStream(bi);
                }
                sink.endHandleMessageStream();
                sendPossible = true;
            }
        }

        if (sendPossible) {
            // The whiteboard handler is signalled after the lock is released.
            wbhandler.sendEmptyMessage(0);
        }
    }
}
