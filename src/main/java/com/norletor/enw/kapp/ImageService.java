/*
 * Bound service whose binder offers two asynchronous image operations keyed by a session id. Each
 * call queues a FutureTask on a shared pool and returns a task handle at once; results and errors
 * go through the caller's callback. Previews return a read descriptor for the stored thumbnail.
 * Page images load the entry's content into a fresh whiteboard, render one bitmap and stream it as
 * PNG through a pipe. Both operations resolve the session id to an entry queried from the content
 * provider.
 */
package com.norletor.enw.kapp;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import com.norletor.enw.kapp.view.PagePreviewCanvasThumbnailGenerator;
import com.norletor.enw.whiteboardlite.IWhiteboardLite;
import com.norletor.enw.whiteboardlite.WhiteboardLiteFactory;
import com.norletor.imagegenerator.ImageGenerator;
import com.norletor.imagegenerator.ImageGeneratorTask;
import com.norletor.imagegenerator.PageImagesGeneratorCallback;
import com.norletor.imagegenerator.PreviewImageGeneratorCallback;
import com.norletor.sharedlobby.LobbyEntry;
import com.norletor.sharedlobby.cpi.ContentProviderCursorLobbyEntry;
import com.norletor.sharedlobby.cpi.ContentProviderLobbySource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class ImageService extends Service {

    private final static String TAG = ImageService.class.getSimpleName();
    /**
     * A cached pool creates threads on demand, so concurrent requests run in parallel instead of
     * queuing.
     */
    private static final Executor IMAGE_EXECUTOR = Executors.newCachedThreadPool();

    private static final Uri BASE_URI = Uri.parse("content://com.norletor.enw.kapp.whiteboard");

    @Override
    public IBinder onBind(Intent intent) {
        return new ImageGenerator.Stub() {

            @Override
            public ImageGeneratorTask generatePreviewImage(final String sessionUuid, final PreviewImageGeneratorCallback callback) throws RemoteException {
                FutureTask<Void> previewImageTask = new FutureTask<Void>(() -> {
                    try {
                        ContentProviderCursorLobbyEntry entry = getLobbyEntry(sessionUuid);
                        if (entry == null) throw new IOException("No entry " + sessionUuid);
                        // The descriptor is closed once the callback returns.
                        try (ParcelFileDescriptor previewParcelFileDescriptor = getContentResolver().openFileDescriptor(entry.getThumbnailURI(), "r")) {
                            callback.onFilePreviewGenerated(previewParcelFileDescriptor);
                        }
                    } catch (IOException | RuntimeException e) {
                        Log.e(TAG, "generatePreviewImage error", e);
                        callback.onError(e.getMessage());
                    }
                    return null;
                });
                IMAGE_EXECUTOR.execute(previewImageTask);

                return new ImageGeneratorTask.Stub() {
                    @Override
                    public void cancel() {
                        // cancel(false) does not interrupt a running task; it only prevents one
                        // that has not started.
                        previewImageTask.cancel(false);
                    }
                };
            }


            @Override
            public ImageGeneratorTask generatePageImages(final String sessionUuid, final int width, final int height, final PageImagesGeneratorCallback callback) throws RemoteException {
                // A one-element array lets the lambda and the cancel stub share a mutable flag. It
                // is checked between stages because cancel(false) does not stop a task already
                // running.
                boolean[] isCanceled = new boolean[] {false};
                FutureTask<Void> pageImagesTask = new FutureTask<Void>(() -> {
                    LobbyEntry entry;
                    try {
                        entry = getLobbyEntry(sessionUuid);
                    } catch (RuntimeException e) {
                        Log.e(TAG, "generatePageImages error ", e);
                        callback.onError(e.getMessage());
                        return null;
                    }
                    if (entry == null) {
                        callback.onError("No entry " + sessionUuid);
                        return null;
                    }
                    // May be null, which selects the default canvas size below.
                    Bitmap backgroundImage = entry.getImageFromFile("background");
                    try (InputStream inputStream = entry.getContent()) {
                        IWhiteboardLite whiteboardLite = WhiteboardLiteFactory.CreateWhiteboard();
                        IWhiteboardSerializer serializer = new KeyframeWhiteboardSerializer(whiteboardLite);
                        ICanvasThumbnailGenerator canvasThumbnailGenerator = new PagePreviewCanvasThumbnailGenerator(whiteboardLite);
                        serializer.deserialize(inputStream, false);

                        if (isCanceled[0])
                            return null;

                        // Example: a 1920x1080 background gives a 1920x1080 image of the whole
                        // canvas; without a background, a 7680 by 1080 canvas is rendered at that
                        // size.
                        int canvasWidth = backgroundImage != null ? backgroundImage.getWidth() : 7680;
                        int canvasHeight = backgroundImage != null ? backgroundImage.getHeight() : 1080;
                        RectF contentRect = new RectF(0, 0, canvasWidth, canvasHeight);
                        Bitmap image = canvasThumbnailGenerator.generateCanvasThumbnail((int)contentRect.width(), (int)contentRect.height(), contentRect, backgroundImage);

                        if (isCanceled[0])
                            return null;

                        // The read end is sent to the caller as the only image (count 1, index 0)
                        // before any writing, so the receiver can read while the PNG streams in. A
                        // reliable pipe lets the reader tell a completed write from a failed one.
                        ParcelFileDescriptor[] parcelFileDescriptors = ParcelFileDescriptor.createReliablePipe();
                        callback.onImagesGenerated(1, 0, new ParcelFileDescriptor[]{ parcelFileDescriptors[0] });
                        try {
                            // The read end now belongs to the receiver
                            parcelFileDescriptors[0].close();
                            try (OutputStream outputStream = new ParcelFileDescriptor.AutoCloseOutputStream(parcelFileDescriptors[1])) {
                                // Closing the stream closes the write end, which signals end of
                                // data to the reader.
                                image.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                            }
                        } catch (IOException e) {
                            // Only logged, since onImagesGenerated has already been delivered.
                            Log.e(TAG, "generatePageImages error ", e);
                        }
                    } catch (IOException e) {
                        // Failures from getContent or deserialization reach the caller through
                        // onError.
                        Log.e(TAG, "generatePageImages error ", e);
                        callback.onError(e.getMessage());
                    }
                    return null;
                });
                IMAGE_EXECUTOR.execute(pageImagesTask);

                return new ImageGeneratorTask.Stub() {
                    @Override
                    public void cancel() {
                        // The flag is set first so a running task exits at its next check.
                        isCanceled[0] = true;
                        pageImagesTask.cancel(false);
                    }
                };
            }
        };
    }

    private ContentProviderCursorLobbyEntry getLobbyEntry(String sessionUuid) {
        ContentProviderLobbySource source = new ContentProviderLobbySource(this, BASE_URI);
        // Only the text after the last '/' is parsed, so "a/b/42" and "42" both query id 42.
        final long entryId = Long.parseLong(sessionUuid.substring(sessionUuid.lastIndexOf('/') + 1));
        // A new source is built on each call and queried under BASE_URI.
        return (ContentProviderCursorLobbyEntry) source.queryItem(entryId);
    }
}
