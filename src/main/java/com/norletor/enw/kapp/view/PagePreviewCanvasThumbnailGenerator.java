/*
 * Renders the whiteboard's current ink into a new bitmap of the requested size, optionally over a
 * background image. It copies the strokes from the remote ink service into a fresh stroke history
 * and wraps the target bitmap for direct pixel access. It then asks the page preview to draw
 * asynchronously and blocks until drawing finishes.
 */
package com.norletor.enw.kapp.view;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.norletor.enw.kapp.ICanvasThumbnailGenerator;
import com.norletor.enw.whiteboardlite.BackgroundImageProperties;
import com.norletor.enw.whiteboardlite.DirectAccessBitmapFactory;
import com.norletor.enw.whiteboardlite.IDirectAccessBitmap;
import com.norletor.enw.whiteboardlite.IPagePreviewLite;
import com.norletor.enw.whiteboardlite.IStrokeHistory;
import com.norletor.enw.whiteboardlite.IWhiteboardLite;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class PagePreviewCanvasThumbnailGenerator implements ICanvasThumbnailGenerator
{
    private final static String TAG = PagePreviewCanvasThumbnailGenerator.class.getSimpleName();

    private final IWhiteboardLite whiteboard;

    public PagePreviewCanvasThumbnailGenerator(IWhiteboardLite whiteboard) {
        this.whiteboard = whiteboard;
    }

    @Override
    public Bitmap generateCanvasThumbnail(int width, int height, RectF cropRegion, Bitmap backgroundImage)
            throws ExecutionException, InterruptedException {

        final IPagePreviewLite pagePreview = whiteboard.getPagePreview();

        final IStrokeHistory strokeHistory = whiteboard.createStrokeHistory();
        // The key frame gives the whole current stroke set, so the thumbnail shows the strokes
        // present at call time and none added afterwards.
        strokeHistory.addStrokes(whiteboard.getRemoteInkService().createStrokeKeyFrame().getStrokes());

        // ARGB_8888 keeps an alpha channel, which the no-background path relies on for its
        // transparent backdrop.
        final Bitmap thumbnailBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final IDirectAccessBitmap directAccessBitmap = DirectAccessBitmapFactory.instance().createBitmap(thumbnailBitmap);

        final Future<Boolean> task;

        if (backgroundImage == null) {
            // if no background image is specified we just draw the strokes on top of a transparent background
            task = pagePreview.generateCanvasImage(
                    strokeHistory,
                    cropRegion,
                    directAccessBitmap);
        } else {
            // otherwise we apply the background image.
            final BackgroundImageProperties bgImageProperties = new BackgroundImageProperties(backgroundImage, 1.0f);
            final IPagePreviewLite.GenerationParameters params = new IPagePreviewLite.GenerationParameters(cropRegion, bgImageProperties);
            task = pagePreview.generateCanvasImage(
                    strokeHistory,
                    params,
                    directAccessBitmap);
        }

        // Blocks the calling thread. A generation failure surfaces as ExecutionException and
        // interruption as InterruptedException, and both are thrown to the caller.
        task.get(); // it is important to ensure the bitmap is complete before returning.

        return thumbnailBitmap;
    }
}
