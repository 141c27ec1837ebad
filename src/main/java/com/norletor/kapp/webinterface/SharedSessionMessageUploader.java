/*
 * Collects ink, snapshot and viewport messages from an upload MessageQueue, joins each stroke's
 * parts into one WebMessage and posts batches to the shared whiteboard server. Each refresh fills
 * completedStrokes, up to 1000 entries, while holding the sync lock, and records each finished
 * entry in the WebMessageEchoFilter so the download side can drop its echo. The batch is sent
 * outside the lock. A failed upload keeps the batch for the next try; a successful one starts a
 * new list and notifies the Listener.
 */
package com.norletor.kapp.webinterface;

import android.os.Handler;

import com.fendevio.protocol.InkMessage;
import com.fendevio.protocol.Message;
import com.norletor.kapp.history.MessageQueue;
import com.norletor.kapp.rclogger.RCLog;
import com.norletor.kapp.webinterface.SharedSessionWebService.AddMessagesRequest;
import com.norletor.kapp.webinterface.SharedSessionWebService.OpStatus;
import com.norletor.kapp.webinterface.SharedSessionWebService.WebMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Class responsible for uploading newly recorded history messages to the shared whiteboard server. Messages are
 * uploaded asynchronously.
 */
public class SharedSessionMessageUploader extends AbstractWebServiceScheduler {
    private static final String TAG = "MessageUploader";
    /**
     * Interval in milliseconds, used both by the base scheduler and as the longest blocking poll.
     */
    private static final long SESSION_CHECK_INTERVAL = 1300;
    private static final int ADD_MESSAGE_LIMIT = 1000;

    /**
     * Callback interface for notification when messages have been added to the web service or a request terminates
     * with an error.
     */
    public interface Listener {
        void messagesAdded();

        void sessionError(OpStatus status);
    }

    private final MessageQueue uploadQueue;
    private final Listener listener;
    private final SharedSessionWebService webService;
    private final AddMessagesRequest requestTemplate;
    private final WebMessageEchoFilter echoFilter;
    /**
     * Finished entries waiting to be uploaded. They survive a failed upload and are sent again
     * with the next batch.
     */
    private List<WebMessage> completedStrokes = new ArrayList<>();
    /**
     * Strokes still being recorded, keyed by contact number, so strokes from different contacts
     * build separate entries.
     */
    private Map<Integer, WebMessage> incompleteStrokes = new HashMap<>();
    /**
     * Given out when an entry is finished, starting at 0, so ids follow the order strokes end
     * rather than the order they begin.
     */
    private int sequenceId;
    /**
     * Guards the two stroke collections between refresh and close.
     */
    private Object sync = new Object();
    private boolean closing;

    /**
     * Constructor. Enables mocking of web service object for testing.
     */
    private SharedSessionMessageUploader(AddMessagesRequest addMessagesRequest, MessageQueue uploadQueue,
        WebMessageEchoFilter echoFilter, Listener listener, SharedSessionWebService webService, Handler handler) {
        super(TAG, SESSION_CHECK_INTERVAL, handler);
        RCLog.d(TAG, "SharedSessionMessageUploader: %s", addMessagesRequest);
        this.listener = listener;
        if (webService == null) {
            this.webService = new SharedSessionWebService();
        } else {
            this.webService = webService;
        }
        this.uploadQueue = uploadQueue;
        this.echoFilter = echoFilter;
        requestTemplate = addMessagesRequest;
        sequenceId = 0;
        scheduleRefresh();
    }

    public SharedSessionMessageUploader(AddMessagesRequest addMessagesRequest, MessageQueue uploadQueue,
            WebMessageEchoFilter echoFilter, Listener listener) {
        this(addMessagesRequest, uploadQueue, echoFilter, listener, null, null);
    }

    public static SharedSessionMessageUploader createForTesting(AddMessagesRequest addMessagesRequest,
            MessageQueue uploadQueue, WebMessageEchoFilter echoFilter, Listener listener,
            SharedSessionWebService webService, Handler handler) {
        return new SharedSessionMessageUploader(addMessagesRequest, uploadQueue, echoFilter, listener, webService,
                handler);
    }

    // Closeable
    @Override
    public void close() {
        RCLog.d(TAG, "close");
        // Set before the queue is closed, so the fill loop breaks on its next poll instead of
        // building more entries.
        closing = true;
        uploadQueue.close();
        synchronized (sync) {
            super.close();
            completedStrokes.clear();
            incompleteStrokes.clear();
        }
    }

    // AbstractWebServiceScheduler
    @Override
    protected void refresh() {
        RCLog.d(TAG, "refresh");
        synchronized (sync) {
            // Combines stroke parts into WebMessage objects.
            boolean dequeueBlocking = completedStrokes.isEmpty();
            // Only finished entries count toward the 1000 limit. Messages of strokes still open do
            // not.
            while (completedStrokes.size() < ADD_MESSAGE_LIMIT) {
                Message message;
                if (dequeueBlocking) {
                    message = uploadQueue.poll(SESSION_CHECK_INTERVAL, TimeUnit.MILLISECONDS);
                } else {
                    message = uploadQueue.poll();
                }
                // A null poll means the queue was empty or the wait timed out. The request is
                // still sent below, possibly with an empty list.
                if (closing || message == null) {
                    break;
                }
                // Message types not listed here are taken from the queue and dropped.
                switch (message.type()) {
                    case SNAPSHOT:
                    case VIEWPORT:
                        // Snapshots and viewports are complete on their own, so each gets a
                        // sequence id right away.
                        WebMessage strokes = new WebMessage();
                        strokes.sequenceId = sequenceId++;
                        strokes.messages = Collections.singletonList(message);
                        completedStrokes.add(strokes);
                        echoFilter.add(strokes);
                        break;

                    case STROKE_BEGIN:
                        final Message beginMessage = message;
                        // A second STROKE_BEGIN for the same contact number replaces the open
                        // entry.
                        incompleteStrokes.put(((InkMessage) message).contactNumber(), new WebMessage() {
                            { // Instance initializer
                                messages = new ArrayList<>();
                                messages.add(beginMessage);
                            }
                        });
                        break;

                    case LINE_PATH:
                    case CURVE_PATH:
                    case CIRCLE_SHAPE:
                        // Needs a STROKE_BEGIN with the same contact number to have been taken
                        // earlier.
                        incompleteStrokes.get(((InkMessage) message).contactNumber()).messages.add(message);
                        break;

                    case STROKE_END:
                        // Example: a begin, two line paths and an end for contact 1 make one entry
                        // of four messages, with the next sequence id.
                        strokes = incompleteStrokes.remove(((InkMessage) message).contactNumber());
                        strokes.sequenceId = sequenceId++;
                        strokes.messages.add(message);
                        completedStrokes.add(strokes);
                        echoFilter.add(strokes);
                        break;
                }

                // After the first message, polls don't block, so only what is already queued is
                // taken.
                dequeueBlocking = false;
            }
        }

        // Builds the upload request from the template and the completed strokes.
        AddMessagesRequest request = new AddMessagesRequest() {
            {
                serviceAddress = requestTemplate.serviceAddress;
                sessionId = requestTemplate.sessionId;
                authorization = requestTemplate.authorization;
                timeChange = requestTemplate.timeChange;
                // The list itself is passed. On success completedStrokes is replaced, not cleared,
                // so this request's list is left as it was.
                messages = completedStrokes;
            }
        };

        abortWhenClosed(request);
        OpStatus status = webService.addMessages(request);
        // A failure after close is dropped without a callback. Otherwise the listener is told, and
        // the same batch is sent again after a delay.
        if (status != OpStatus.SUCCESS) {
            if (isClosed()) {
                return;
            }
            listener.sessionError(status);
            scheduleDelayedRefresh();
            return;
        }
        synchronized (sync) {
            // Replaced under the lock, because close clears the collections under the same lock.
            completedStrokes = new ArrayList<>();
        }
        scheduleRefresh();
        // messagesAdded fires only after a successful upload, once the next refresh has been
        // scheduled.
        listener.messagesAdded();
    }

    public void setAuthorization(String authorization) {
        // Changes the template; each request copies it when it is built.
        requestTemplate.authorization = authorization;
    }
}
