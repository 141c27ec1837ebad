/*
 * Answers image pixel requests from an asset repository and falls back to a chained listener. Each
 * request looks up its resource id, and when the repository is empty or has no entry, the request
 * is passed to the chained listener if one is set and nothing else happens. Otherwise the work
 * runs on a thread pool: the asset stream is decoded, scaled to the requested size and copied into
 * a PixelBuffer. The buffer is then handed to the result with RGBA32 settings, or null pixels are
 * set if any exception occurs.
 */
package com.norletor.bindings.whiteboard.document;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norletor.bindings.whiteboard.IImageAssetRepository;

import java.io.InputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The default implementation of an image loading listener
 * that queries an image asset repository to load image data.
 */
public class ImageAssetLoader implements IImageLoadingListener {

    /**
     * The pool is sized to the processor count, so that many decodes can run at once.
     */
    Executor _executor = new ScheduledThreadPoolExecutor(Runtime.getRuntime().availableProcessors());
    IImageAssetRepository _imageAssetRepository;
    /**
     * The listener is held atomically so that one set on one thread is seen by requests handled on
     * another.
     */
    AtomicReference<IImageLoadingListener> _chainedImageLoadingListener = new AtomicReference<>();

    public ImageAssetLoader(final IImageAssetRepository imageAssetRepository) {
        _imageAssetRepository = imageAssetRepository;
    }

    /**
     * Sets a secondary listener
     * @param imageLoadingListener An implementation of IImageLoadingListener
     */
    public void setImageLoadingListener(IImageLoadingListener imageLoadingListener) {
        _chainedImageLoadingListener.set(imageLoadingListener);
    }

    @Override
    public void onImagePixelDataRequested(final IImageLoadingResult imageLoadingResult) {
        IImageAssetRepository.AssetEntry entry = null;
        if (!_imageAssetRepository.isEmpty()) {
            entry = _imageAssetRepository.getEntry(imageLoadingResult.getImageResouceId());
        }
        // A final copy is needed so that the Runnable below can capture it.
        final IImageAssetRepository.AssetEntry assetEntry = entry;

        boolean noEntryFound = assetEntry == null;

        if (noEntryFound) {
            IImageLoadingListener imageLoadingListener = _chainedImageLoadingListener.get();
            // broadcast to secondary listener
            if (imageLoadingListener != null) {
                imageLoadingListener.onImagePixelDataRequested(imageLoadingResult);
            }
            return;
        }

        _executor.execute(new Runnable() {
            @Override
            public void run() {
                InputStream stream = null;
                try {
                    stream = _imageAssetRepository.getInputStream(assetEntry);
                    Bitmap bitmap = BitmapFactory.decodeStream(stream);

                    // The requested size is truncated to int, so 99.7 by 50.2 becomes 99 by 50,
                    // and the true flag asks for filtered scaling.
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(
                            bitmap,
                            (int) imageLoadingResult.getImageSize().x,
                            (int) imageLoadingResult.getImageSize().y,
                            true);

                    // The buffer is sized to the bitmap's allocation byte count so that the whole
                    // pixel copy fits.
                    PixelBuffer pixelBuffer = new PixelBuffer(scaledBitmap.getAllocationByteCount());
                    scaledBitmap.copyPixelsToBuffer(pixelBuffer.getByteBuffer());

                    // Load settings
                    imageLoadingResult
                            .setMagnificationFilter(ImageInterpolationMode.Default)
                            .setMinificationFilter(ImageInterpolationMode.Default)
                            .setTransparency(true)
                            .setPremultipliedAlpha(false)
                            .setFormat(ImageLoadingFormat.RGBA32)
                            .setFlipYAxis(true);

                    imageLoadingResult.setPixels(pixelBuffer);
                } catch (Exception ex) {
                    // An unreadable asset makes decodeStream return null, which then fails in
                    // createScaledBitmap and lands here, so the requester still gets an answer.
                    imageLoadingResult.setPixels(null);
                } finally {
                    // Close errors are swallowed so that they cannot replace the result already
                    // set.
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        });

    }
}
