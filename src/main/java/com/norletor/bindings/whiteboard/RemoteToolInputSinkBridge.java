/*
 * Forwards remote attention-tool events to a native input sink. handleEvent queues the native call
 * on the whiteboard thread and returns the FutureTask. dispose() frees the native handle once, and
 * finalize() acts as a fallback.
 */
package com.norletor.bindings.whiteboard;

import com.norletor.enw.whiteboardlite.IWhiteboardMethodRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class RemoteToolInputSinkBridge implements IRemoteToolInputSink {
  private long _nativeHandle;
  private IWhiteboardMethodRunner _whiteboardMethodRunner;

  public RemoteToolInputSinkBridge(long nativeHandle, IWhiteboardMethodRunner whiteboardMethodRunner) {
    _nativeHandle = nativeHandle;
    _whiteboardMethodRunner = whiteboardMethodRunner;
  }

  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    dispose();
  }

  public void dispose() {
    if (_nativeHandle != 0) {
      freeNativeHandle(_nativeHandle);
      _nativeHandle = 0;
    }
  }

  public Future<Void> handleEvent(final AttentionToolEventArg eventArg) {
    FutureTask<Void> task = new FutureTask<>(new Callable<Void>() {
      public Void call() throws Exception {
        // Uses the handle value current when the task runs, so a dispose() before the task runs
        // passes zero to native code.
        handleEvent(_nativeHandle, eventArg);
        return null;
      }
    });
    _whiteboardMethodRunner.executeOnWhiteboardThread(task);
    return task;
  }

  private static native void handleEvent(long nativeHandle, AttentionToolEventArg event);

  private static native void freeNativeHandle(long nativeHandle);
}
