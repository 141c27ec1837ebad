package com.norletor.enw.kapp;

import android.util.Log;

import com.norletor.enw.whiteboardlite.IRemoteInkService;
import com.norletor.enw.whiteboardlite.IStrokeHistory;
import com.norletor.enw.whiteboardlite.IWhiteboardLite;
import com.norletor.kappprotocol.core.FactoryCreator;
import com.norletor.kappprotocol.core.ISnapshotLoader;
import com.norletor.smartgraphictypes.IStrokeTrajectoryList;

import java.io.IOException;
import java.io.InputStream;

/**
 * This is an implementation of {@link IWhiteboardSerializer} that works for serialization and deserialization of
 * whiteboard data into a stream that uses the Snapshot interface. This will create a single Snapshot packet represents
 * the entire whiteboard.
 * 
 * It uses {@link IWhiteboardLite} as the local whiteboard interface.
 */
public class KeyframeWhiteboardSerializer implements IWhiteboardSerializer
{
    private static final String TAG = KeyframeWhiteboardSerializer.class.getSimpleName();

    private final IWhiteboardLite whiteboardLite;

    /** 
     * Construct the serializer
     * @param wbl The whiteboard to serialize.
     */
    public KeyframeWhiteboardSerializer(IWhiteboardLite wbl)
    {
        whiteboardLite = wbl;
    }

    @Override
    public InputStream serialize() throws IOException
    {
        Log.d(TAG, "serialize(): empty --> " + whiteboardLite.getWorkspace().isEmpty());
        whiteboardLite.createStrokeHistory();
        final IStrokeTrajectoryList strokeTrajectoryList = whiteboardLite.getRemoteInkService()
                .GetLocalSnapshotTrajectories(0);

        Log.d(TAG, "Keyframe stroke count: " + strokeTrajectoryList.size());

        // Encodes all strokes into one snapshot packet. An empty whiteboard encodes a list of size
        // 0.
        return FactoryCreator.CreateSnapshotFactory().getCreator().encode(strokeTrajectoryList);
    }

    /**
     * When waitForRendering is true, this blocks the calling thread until the workspace's pending
     * annotation watch list is empty.
     */
    @Override
    public void deserialize(InputStream snapShot, boolean waitForRendering)
    {
        Log.d(TAG, "deserialize()");
        final IRemoteInkService remoteInkService = whiteboardLite.getRemoteInkService();

        // Strokes go into a fresh history, and that whole history is handed to the bulk loader as
        // one keyframe.
        final IStrokeHistory inkHistory = whiteboardLite.createStrokeHistory();
        final ISnapshotLoader loader = FactoryCreator.CreateSnapshotFactory().getLoader();
        // beginLoading, load and endLoading must run in this order before the strokes are
        // enumerated.
        loader.beginLoading();
        loader.load(snapShot);
        loader.endLoading();

        inkHistory.addStrokes(loader.enumerateStrokeTrajectory());

        // Load snapshot to the whiteboard.
        remoteInkService.getStrokeBulkLoader().loadStrokeKeyFrame(inkHistory);

        // At this stage the whiteboard should have completed the load but the whiteboard might not actually have
        // rendered all items. Here we will wait until the whiteboard actually batch load all the items till
        // GL thread.
        if (waitForRendering)
        {
            Log.d(TAG, "Waiting for pending annotation watch list to empty.");
            whiteboardLite.getWorkspace().WaitForPendingAnnotationWatchListToEmpty();
        }

        Log.d(TAG, "Whiteboard content deserialization done.");
    }
}
