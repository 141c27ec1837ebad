/*
 * Wraps a native navigation controller so callers can render the canvas and move to an anchor
 * point. Each public call puts its native call in a FutureTask, passes it to the whiteboard method
 * runner and returns it, so the native code runs on the whiteboard thread and callers wait with
 * get(). dispose() frees the handle once, and finalize() calls it as a fallback.
 */
package com.norletor.bindings.whiteboard;

import android.graphics.Bitmap;
import com.norletor.enw.whiteboardlite.IWhiteboardMethodRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class NavigationControllerBridge implements INavigationController {
  private long _nativeHandle = 0;
  private IWhiteboardMethodRunner _whiteboardMethodRunner;

  public NavigationControllerBridge(long handle, IWhiteboardMethodRunner whiteboardMethodRunner) {
    _nativeHandle = handle;
    _whiteboardMethodRunner = whiteboardMethodRunner;
  }

  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    dispose();
  }

  /**
   * Repeated calls are harmless: after the first free the handle is zero, so later calls,
   * including the one from finalize(), free nothing.
   */
  public void dispose() {
    if (_nativeHandle != 0) {
      freeNativeHandle(_nativeHandle);
      _nativeHandle = 0;
    }
  }

  @Override
  public Future<Boolean> generateCanvasImage(final float dpi_scalar, final float page_screen_width, final Bitmap out_canvas_image) {
    FutureTask<Boolean> task = new FutureTask<>(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        // _nativeHandle is read when the task runs, not when it is queued, so a dispose() between
        // the two hands the native call a zero handle.
        return generateCanvasImage(_nativeHandle, dpi_scalar, page_screen_width, out_canvas_image);
      }
    });
    _whiteboardMethodRunner.executeOnWhiteboardThread(task);
    return task;
  }

  @Override
  public Future<Void> navigateToAnchorPoint(final float anchor_point_x, final float anchor_point_y) {
    FutureTask<Void> task = new FutureTask<>(new Callable<Void>() {
      public Void call() throws Exception {
        navigateToAnchorPoint(_nativeHandle, anchor_point_x, anchor_point_y);
        return null;
      }
    });
    _whiteboardMethodRunner.executeOnWhiteboardThread(task);
    return task;
  }

  private static native boolean generateCanvasImage(long nativeHandle, float dpi_scalar, float page_screen_width, Bitmap out_canvas_image);

  private static native void navigateToAnchorPoint(long nativeHandle, float anchor_point_x, float anchor_point_y);

  private static native void freeNativeHandle(long nativeHandle);
}
