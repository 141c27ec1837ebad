/*
 * Renders previews of whiteboard pages into direct-access bitmaps through a native page preview
 * object. Both generateCanvasImage overloads and finishCanvasImageGeneration are queued on the
 * whiteboard thread as FutureTasks, while enableTextRendering calls native code directly on the
 * caller's thread. Each render call gets a long handle back from native code, wraps it in
 * NativeFutureBooleanBridge and returns that wrapper's get() result as the task's result.
 * dispose() frees the handle once, and finalize() calls it as a fallback.
 */
package com.norletor.bindings.whiteboard;

import android.graphics.RectF;
import com.norletor.enw.whiteboardlite.IDirectAccessBitmap;
import com.norletor.enw.whiteboardlite.IWhiteboardMethodRunner;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class PagePreviewBridge implements IPagePreview {
  private IWhiteboardMethodRunner _whiteboardMethodRunner;
  /**
   * Package-private, unlike the runner field, so other classes in this package can read it.
   */
  long _nativeHandle;

  public PagePreviewBridge(long nativeHandle, IWhiteboardMethodRunner whiteboardMethodRunner) {
    _whiteboardMethodRunner = whiteboardMethodRunner;
    _nativeHandle = nativeHandle;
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

  public void enableTextRendering(boolean enable) {
    enableTextRendering(_nativeHandle, enable);
  }

  public Future<Boolean> generateCanvasImage(final UUID page_id, final IDirectAccessBitmap out_canvas_image) {
    FutureTask<Boolean> task = new FutureTask<>(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        // The UUID is split into its two 64-bit halves for the native side. The bitmap must be a
        // DirectAccessBitmapBridge; any other IDirectAccessBitmap fails the cast inside the task,
        // and the ClassCastException comes out of the returned Future's get() as an
        // ExecutionException.
        return new NativeFutureBooleanBridge(generateCanvasImage1(_nativeHandle, page_id.getMostSignificantBits(), page_id.getLeastSignificantBits(), ((DirectAccessBitmapBridge)out_canvas_image).getNativeHandle())).get();
      }
    });
    _whiteboardMethodRunner.executeOnWhiteboardThread(task);
    return task;
  }

  public Future<Boolean> generateCanvasImage(final UUID page_id, final RectF crop_rect, final IDirectAccessBitmap out_canvas_image) {
    FutureTask<Boolean> task = new FutureTask<>(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        // Crop edges go in top, left, bottom, right order to match the native parameter list, not
        // in RectF's left, top, right, bottom field order.
        return new NativeFutureBooleanBridge(generateCanvasImage2(_nativeHandle, page_id.getMostSignificantBits(), page_id.getLeastSignificantBits(), crop_rect.top, crop_rect.left, crop_rect.bottom, crop_rect.right, ((DirectAccessBitmapBridge) out_canvas_image).getNativeHandle())).get();
      }
    });
    _whiteboardMethodRunner.executeOnWhiteboardThread(task);
    return task;
  }

  public Future<Void> finishCanvasImageGeneration() {
    FutureTask<Void> task = new FutureTask<>(new Callable<Void>() {
      public Void call() throws Exception {
        finishCanvasImageGeneration(_nativeHandle);
        return null;
      }
    });
    _whiteboardMethodRunner.executeOnWhiteboardThread(task);
    return task;
  }

  static native void enableTextRendering(long nativeHandle, boolean enable);
  static native long generateCanvasImage1(long nativeHandle, long page_id_msb, long page_id_lsb, long out_canvas_image_handle);
  static native long generateCanvasImage2(long nativeHandle, long page_id_msb, long page_id_lsb, float crop_rect_top, float crop_rect_left, float crop_rect_bottom, float crop_rect_right, long out_canvas_image_handle);
  static native void finishCanvasImageGeneration(long nativeHandle);
  static native void freeNativeHandle(long nativeHandle);
}
