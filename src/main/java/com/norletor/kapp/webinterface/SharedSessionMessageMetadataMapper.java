/*
 * Reads an upload MessageQueue on the scheduler and turns each WORKSPACE message into new
 * workspace bounds for a SharedSessionUpdater. Messages of every other type are taken from the
 * queue and dropped. Each refresh keeps reading until the queue returns NullMessage.NULL_MESSAGE,
 * then schedules the next refresh. Closing the mapper also closes the queue it was given.
 */
package com.norletor.kapp.webinterface;

import android.graphics.Rect;
import android.os.Handler;

import com.fendevio.protocol.Message;
import com.fendevio.protocol.NullMessage;
import com.fendevio.protocol.Workspace;
import com.norletor.kapp.history.MessageQueue;
import com.norletor.kapp.rclogger.RCLog;
import com.norletor.kapp.util.KappAssert;

/**
 * Class responsible for updating whiteboard session parameters based on history messages in the upload queue.
 * Currently this is the shared session workspace bounds.
 */
public class SharedSessionMessageMetadataMapper extends AbstractWebServiceScheduler {
    private static final String TAG = "MetadataMapper";
    /**
     * Interval handed to the base scheduler.
     */
    private static final long SESSION_CHECK_INTERVAL = 2000;

    private final MessageQueue uploadQueue;
    private final SharedSessionUpdater updater;

    public SharedSessionMessageMetadataMapper(MessageQueue uploadQueue, SharedSessionUpdater updater) {
        this(uploadQueue, updater, null);
    }

    public static SharedSessionMessageMetadataMapper createForTesting(MessageQueue uploadQueue,
                                    SharedSessionUpdater updater, Handler handler) {
        return new SharedSessionMessageMetadataMapper(uploadQueue, updater, handler);
    }

    private SharedSessionMessageMetadataMapper(MessageQueue uploadQueue, SharedSessionUpdater updater, Handler handler) {
        super(TAG, SESSION_CHECK_INTERVAL, handler);
        RCLog.d(TAG, "SharedSessionMessageMetadataMapper");
        this.uploadQueue = uploadQueue;
        this.updater = updater;
        scheduleRefresh();
    }

    // Closeable
    @Override
    public void close() {
        RCLog.d(TAG, "close");
        // The mapper closes the queue it was given before closing its scheduler.
        uploadQueue.close();
        super.close();
    }

    // AbstractWebServiceScheduler
    @Override
    protected void refresh() {
        RCLog.d(TAG, "refresh");
        for (;;) {
            // The loop ends only on the NULL_MESSAGE marker. A null return fails the assertion
            // below instead.
            Message message = uploadQueue.take();
            if (message == NullMessage.NULL_MESSAGE) {
                break;
            }
            KappAssert.assertNotNull(message);
            processMessage(message);
        }
        // Rescheduled after every read of the queue, whether or not any workspace message was
        // found.
        scheduleRefresh();
    }

    private void processMessage(Message message) {
        switch (message.type()) {
        case WORKSPACE:
            processWorkspace((Workspace) message);
            break;

        default:
            break;
        }
    }

    private void processWorkspace(Workspace workspace) {
        // Rect takes left, top, right and bottom in that order, matching the workspace's outer
        // coordinates. The updater asserts that it was built from a creation request, so this only
        // works against a session this client created.
        Rect bounds = new Rect(workspace.leftmost(), workspace.topmost(), workspace.rightmost(),
                workspace.bottommost());
        RCLog.d(TAG, "Updating workspace bounds: %s", bounds);
        this.updater.updateWorkspaceBounds(bounds);
    }
}
