/*
 * Reads and sets the state of a native selection adorner on the whiteboard thread. The runner is
 * not passed to the constructor but arrives through setRunner, which must be called before
 * setState or getState. AdornerState values cross to native code as ints through getValue and come
 * back through AdornerState.parseInt.
 */
package com.norletor.bindings.whiteboard;

import com.norletor.enw.whiteboardlite.IWhiteboardMethodRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class SelectionAdornerBridge implements ISelectionAdorner {
  private long _nativeHandle = 0;
  private IWhiteboardMethodRunner _whiteboardMethodRunner = null;

  public SelectionAdornerBridge(long nativeHandle) {
    _nativeHandle = nativeHandle;
  }

  /**
   * Until this is called the runner is null, and setState or getState would throw
   * NullPointerException on the caller's thread instead of through the Future.
   */
  public void setRunner(IWhiteboardMethodRunner runner) {
    _whiteboardMethodRunner = runner;
  }

  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    dispose();
  }

  public void dispose() {
    if (_nativeHandle != 0) {
      freeNativeHandle(_nativeHandle);
    }
    _nativeHandle = 0;
  }

  @Override
  public Future<Void> setState(final AdornerState state) {
    FutureTask<Void> task = new FutureTask<>(new Callable<Void>() {
      public Void call() throws Exception {
        setState(_nativeHandle, state.getValue());
        return null;
      }
    });
    _whiteboardMethodRunner.executeOnWhiteboardThread(task);
    return task;
  }

  @Override
  public Future<AdornerState> getState() {
    FutureTask<AdornerState> task = new FutureTask<>(new Callable<AdornerState>() {
      public AdornerState call() throws Exception {
        return AdornerState.parseInt(getState(_nativeHandle));
      }
    });
    _whiteboardMethodRunner.executeOnWhiteboardThread(task);
    return task;
  }

  private static native void setState(long nativeHandle, int state);
  private static native int getState(long nativeHandle);

  private static native void freeNativeHandle(long nativeHandle);
}
