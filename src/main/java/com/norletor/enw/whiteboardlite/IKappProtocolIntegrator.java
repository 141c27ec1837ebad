/*
 * Joins local ink capture with the Kapp protocol's local input source and remote input sink.
 * Outgoing messages are generated on demand, and incoming strokes are queued and then processed.
 */
package com.norletor.enw.whiteboardlite;

import com.norletor.kappprotocol.core.ILocalInputSource;
import com.norletor.kappprotocol.core.IRemoteInputSink;
import com.norletor.smartgraphictypes.IConstStrokeTrajectoryList;
import com.norletor.smartgraphictypes.IStrokeTrajectoryList;

import java.io.InputStream;

public interface IKappProtocolIntegrator
{
    ILocalInputSource  getLocalInputSource();
    IRemoteInputSink   getRemoteInputSink();

    ILocalInkCapturer  getLocalInputCapturer();

    // Generate the next outgoing message, when needed.
    void               generateOutgoingMessage();

    /**
     * Works with enqueueIncomingStrokes and hasMoreIncomingMessages on the incoming side of the
     * protocol.
     */
    void               processIncomingMessages();

    void                     enqueueIncomingStrokes(IConstStrokeTrajectoryList strokes);
    boolean                  hasMoreIncomingMessages();

    void                     clear();

    /**
     * The stream starts from the given timestamp; loadSnapshot reads such a stream back into a
     * stroke list.
     */
    InputStream              createSnapshot(long start_from_this_timestamp);
    IStrokeTrajectoryList    loadSnapshot  (InputStream file_path_or_save_doc);
}
