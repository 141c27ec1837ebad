package com.norletor.bindings.whiteboard;

import android.graphics.RectF;
import com.norletor.enw.whiteboardlite.IDirectAccessBitmap;

import java.util.UUID;
import java.util.concurrent.Future;

/**
 * An object implementing this interface provides the API abstraction layer for requesting preview
 * images of the Whiteboard's pages.
 */
public interface IPagePreview
{
	/**
	 * Execute the operation to render and save the preview image for the page.
	 *
	 * Use the returned handle to track the status of the generation request.  After the {@link #finishCanvasImageGeneration()} async operation
	 * has completed successfully, this method returns the result of the image generation request.
	 *
	 * @param pageId id of the page object to be rendered
	 * @param previewArea area of page to be rendered into the destination image
	 * @param pageBitmap the bitmap to be rendered into with the canvas trasform applied for the {@code previewArea}
	 *
	 * @return handle to the future object for this operation
	 *
	 * @see #finishCanvasImageGeneration()
	 */
	Future<Boolean> generateCanvasImage(UUID pageId, RectF previewArea, IDirectAccessBitmap pageBitmap);

	/**
	 * Execute the operation to render and save the preview image for the page.
	 *
	 * Use the returned handle to track the status of the generation request.  After the {@link #finishCanvasImageGeneration()} async operation
	 * has completed successfully, this method returns the result of the image generation request.
	 *
	 * @param pageId id of the page object to be rendered
	 * @param pageBitmap the bitmap to be rendered into with the canvas trasform applied
	 *
	 * @return handle to the future object for this operation
	 *
	 * @see #finishCanvasImageGeneration()
	 */
	Future<Boolean> generateCanvasImage(UUID pageId, IDirectAccessBitmap pageBitmap);

	/**
	 * Prepares the Whiteboard for another call to {@code generateCanvasImage}
	 *
	 * Use the returned handle to track the status of the operation.
	 *
	 * @return handle to the future object for this operation
	 */
	Future<Void> finishCanvasImageGeneration();

	/**
	 * Enable or disable text rendering for preview image generation.
	 *
	 * @param isTextRenderingEnabled enable (true) or disable (false) text rendering
	 */
	void enableTextRendering(boolean isTextRenderingEnabled);
}
