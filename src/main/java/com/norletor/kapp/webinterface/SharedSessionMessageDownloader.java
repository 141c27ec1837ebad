/*
 * Polls the shared whiteboard server for history messages added since the last seen sequence id
 * and passes them to a Listener. Messages this client uploaded itself are skipped through the
 * shared WebMessageEchoFilter. Each refresh copies the request template, fetches up to 1000
 * entries, moves sequenceId past the last list received and schedules a delayed refresh. When
 * built with a non-zero syncEndTime, the first refresh sends SyncBegin. A later refresh sends
 * SyncEnd once a stroke is newer than that time or the server returns nothing.
 */
package com.norletor.kapp.webinterface;

import android.os.Handler;

import com.fendevio.protocol.Message;
import com.fendevio.protocol.StrokeBegin;
import com.fendevio.protocol.SyncBegin;
import com.fendevio.protocol.SyncEnd;
import com.fendevio.protocol.Viewport;
import com.norletor.kapp.rclogger.RCLog;
import com.norletor.kapp.util.TimedSnapshot;
import com.norletor.kapp.webinterface.SharedSessionWebService.GetMessagesRequest;
import com.norletor.kapp.webinterface.SharedSessionWebService.NewMessagesList;
import com.norletor.kapp.webinterface.SharedSessionWebService.OpStatus;
import com.norletor.kapp.webinterface.SharedSessionWebService.WebMessage;
import com.norletor.kapp.webinterface.SharedSessionWebService.WebMessageList;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Class responsible for getting newly added history messages from the shared whiteboard server. Messages are
 * downloaded asynchronously.
 */
public class SharedSessionMessageDownloader extends AbstractWebServiceScheduler {
    private static final String TAG = "MessageDownloader";
    /**
     * Interval handed to the base scheduler between refreshes.
     */
    private static final long SESSION_CHECK_INTERVAL = 1900;
    private static final int GET_MESSAGE_LIMIT = 1000;

    private final Listener listener;
    private final SharedSessionWebService webService;
    private final GetMessagesRequest requestTemplate;
    private final WebMessageEchoFilter echoFilter;
    /**
     * Next server sequence id to ask for. It starts at 0 and becomes one past the last list
     * received.
     */
    private int sequenceId;
    /**
     * Catch-up boundary. While it is positive, a newer stroke or an empty response ends the sync;
     * it is then set to 0, so SyncEnd is sent only once.
     */
    private long syncEndTime;
    /**
     * True only for a non-zero syncEndTime, and cleared after the first refresh, so SyncBegin is
     * sent at most once.
     */
    private boolean needSyncBegin;

    public SharedSessionMessageDownloader(GetMessagesRequest getMessagesRequest, long syncEndTime,
                                            WebMessageEchoFilter echoFilter, Listener listener) {
        this(getMessagesRequest, syncEndTime, echoFilter, listener, null, null);
    }

    public static SharedSessionMessageDownloader createForTesting(GetMessagesRequest getMessagesRequest,
                                long syncEndTime, WebMessageEchoFilter echoFilter, Listener listener,
                                SharedSessionWebService webService, Handler handler) {
        return new SharedSessionMessageDownloader(getMessagesRequest, syncEndTime, echoFilter, listener,
                webService, handler);
    }

    private SharedSessionMessageDownloader(GetMessagesRequest getMessagesRequest, long syncEndTime,
                WebMessageEchoFilter echoFilter, Listener listener, SharedSessionWebService webService,
                Handler handler) {
        super(TAG, SESSION_CHECK_INTERVAL, handler);
        RCLog.d(TAG, "SharedSessionMessageUploader: %s", getMessagesRequest);
        this.listener = listener;
        if (webService == null) {
            this.webService = new SharedSessionWebService();
        } else {
            this.webService = webService;
        }
        this.echoFilter = echoFilter;
        requestTemplate = getMessagesRequest;
        this.syncEndTime = syncEndTime;
        needSyncBegin = syncEndTime != 0;
        sequenceId = 0;
        scheduleRefresh();
    }

    // AbstractWebServiceScheduler
    @Override
    protected void refresh() {
        RCLog.d(TAG, "refresh");

        if (needSyncBegin) {
            // Sent before the first fetch, so the listener gets SyncBegin ahead of any catch-up
            // messages.
            listener.receivedMessages(Collections.singletonList((Message) new SyncBegin(2)));
            needSyncBegin = false;
        }

        // A new request is built on each refresh, so an authorization set through setAuthorization
        // is used by the next fetch.
        GetMessagesRequest request = new GetMessagesRequest() {
            {
                serviceAddress = requestTemplate.serviceAddress;
                sessionId = requestTemplate.sessionId;
                authorization = requestTemplate.authorization;
                timeChange = requestTemplate.timeChange;
                limit = GET_MESSAGE_LIMIT;
                sequenceId = SharedSessionMessageDownloader.this.sequenceId;
            }
        };

        abortWhenClosed(request);
        NewMessagesList messages = webService.getMessages(request);
        // A failure after close returns without a callback or a reschedule. Otherwise the error is
        // reported and the same sequenceId is asked for again later, so no messages are skipped.
        if (messages.status != OpStatus.SUCCESS) {
            if (isClosed()) {
                return;
            }
            listener.sessionError(messages.status);
            scheduleDelayedRefresh();
            return;
        }

        // An empty response while syncEndTime is positive means the client has caught up, so
        // SyncEnd is due even with no strokes.
        boolean messageToProcess = syncEndTime > 0 && messages.messages.isEmpty();
        boolean endSync = false;
        for (WebMessageList strokes : messages.messages) {
            // Set once per list, so the next request starts right after the last list returned;
            // for example, lists 7 and 8 leave sequenceId at 9.
            sequenceId = strokes.sequenceId + 1;
            for (WebMessage stroke : strokes.strokes) {
                // remove returns true, and uses up the key, for an entry this client uploaded.
                // Only entries that don't match are delivered.
                if (!echoFilter.remove(stroke)) {
                    listener.receivedMessages(stroke.messages);
                    endSync = true;
                }
                // getTime is reached only while syncEndTime is positive. Example: with syncEndTime
                // 5000, a stroke at 5200 ends the sync after this batch.
                if (syncEndTime > 0 && getTime(stroke) > syncEndTime) {
                    messageToProcess = true;
                }
            }
        }

        // SyncEnd comes after the batch's delivered messages. Because syncEndTime is reset to 0,
        // later refreshes never send it again.
        if (messageToProcess) {
            syncEndTime = 0;
            listener.receivedMessages(Collections.singletonList((Message) new SyncEnd()));
        } else if (!endSync) {
            listener.receivedMessages(Arrays.<Message>asList());
        }

        scheduleDelayedRefresh();
    }

    /**
     * Reads the time of the entry's first message: the stroke begin time, the snapshot time or the
     * viewport timestamp. Any other first message type throws IllegalArgumentException.
     */
    private long getTime(WebMessage stroke) {
        Message m = stroke.messages.get(0);

        switch (m.type()) {
        case STROKE_BEGIN:
            return ((StrokeBegin) m).t();

        case SNAPSHOT:
            return ((TimedSnapshot) m).t();

        case VIEWPORT:
            return ((Viewport) m).timestamp();
        }

        throw new IllegalArgumentException("No time available for m:" + m);
    }

    /**
     * Changes the template, so the new value is used from the next request that refresh builds.
     */
    public void setAuthorization(String authorization) {
        requestTemplate.authorization = authorization;
    }

    /**
     * Receives message batches, including SyncBegin, SyncEnd and empty batches, plus the status of
     * each failed fetch.
     */
    public interface Listener {
        void receivedMessages(Collection<Message> messages);

        void sessionError(OpStatus status);
    }
}
