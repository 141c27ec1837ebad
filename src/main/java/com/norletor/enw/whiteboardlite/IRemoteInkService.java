package com.norletor.enw.whiteboardlite;

import com.norletor.smartgraphictypes.IStrokeTrajectoryList;

/**
 * Gives access to injection, capture, bulk loading and key frames for shared ink.
 */
public interface IRemoteInkService
{
    IStrokeInjector             getStrokeInjector();
    ILocalInkCapturer           getLocalInkCapturer();

    // For checking whether we really need a preview update or not
    boolean                     isLocalSnapshotEmpty();

    // Timestamp
    void                        setTimestampProvider        (ITimestampProvider timestamp_provider);
    /**
     * Undoes setTimestampProvider and returns to the built-in timestamp source.
     */
    void                        restoreDefaultTimestampProvider();

    // Stroke Bulk loading
    IStrokeBulkLoader           getStrokeBulkLoader         ();

    // Stroke Key Frame
    IStrokeKeyFrame             createStrokeKeyFrame();

    // Retrieve stroke data converted to our generic format from our underlying
    // ink strokes' internal data structure.
    IStrokeTrajectoryList       GetLocalSnapshotTrajectories(long start_from_this_timestamp_but_zero_means_ink_delta);

    // Clear (reset) the ink object.
    void                        clear();
}
