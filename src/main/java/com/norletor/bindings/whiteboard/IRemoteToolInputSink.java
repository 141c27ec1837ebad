/*
 * Accepts attention tool events one per call, each returning a Void Future.
 */
package com.norletor.bindings.whiteboard;

import java.util.concurrent.Future;

public interface IRemoteToolInputSink {
    Future<Void> handleEvent( AttentionToolEventArg event );
}
