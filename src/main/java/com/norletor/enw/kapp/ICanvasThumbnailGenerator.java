package com.norletor.enw.kapp;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.concurrent.ExecutionException;

/**
 * A generator of thumbnails for a whiteboard's canvas.
 */
public interface ICanvasThumbnailGenerator {
	/**
	 * May block while rendering, hence the interrupt and execution exceptions. ImageService passes
	 * a null background when an entry has none.
	 */
	public Bitmap generateCanvasThumbnail(int thumbnailWidth, int thumbnailHeight, RectF canvasRectangle, Bitmap backgroundImage) throws ExecutionException, InterruptedException;
}
