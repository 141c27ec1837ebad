/*
 * Binds ImageService through its AIDL stub and checks what it answers for one lobby entry, which
 * has a blank 64 x 36 thumbnail and empty content. The entry's content URI string is the session
 * id for every request. Results receives each answer from the service and puts it on a blocking
 * queue. Each request is therefore followed by one next() call, which takes that request's answer
 * in order. The entry's folder is dropped from the static directory cache at the end.
 */
package com.norletor.enw.kapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.norletor.imagegenerator.ImageGenerator;
import com.norletor.imagegenerator.PageImagesGeneratorCallback;
import com.norletor.imagegenerator.PreviewImageGeneratorCallback;
import com.norletor.sharedlobby.LobbyEntry;
import com.norletor.sharedlobby.cpi.ContentProviderLobby;
import com.norletor.sharedlobby.cpi.LobbyContentProviderUtils;
import com.norletor.sharedlobby.db.CachedEntryDirs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The image service as another app binds it: previews and page images of lobby entries. */
@RunWith(RobolectricTestRunner.class)
public class ImageServiceTest {
    /**
     * Base URI of the whiteboard lobby provider; entry URIs, and so the session ids given to the
     * service, are built from it.
     */
    private static final Uri BASE = Uri.parse("content://com.norletor.enw.kapp.whiteboard");

    /** What the service hands back, as the binding app receives it. */
    static class Results extends PreviewImageGeneratorCallback.Default implements PageImagesGeneratorCallback {
        /**
         * Answers may be added on a thread other than the test's, and next() blocks on this queue
         * until one arrives.
         */
        final BlockingQueue<Object> results = new LinkedBlockingQueue<>();

        @Override
        public void onFilePreviewGenerated(ParcelFileDescriptor preview) throws RemoteException {
            try {
                // As for the pages, the app gets its own copy and the service closes its end.
                results.add(ParcelFileDescriptor.dup(preview.getFileDescriptor()));
            } catch (IOException e) {
                // Only the message is carried over; the IOException itself is not kept.
                throw new RemoteException(e.getMessage());
            }
        }

        @Override
        public void onImagesGenerated(int pageCount, int startIndex, ParcelFileDescriptor[] images) throws RemoteException {
            try {
                // The binder hands the app its own copy; the service closes its end on return.
                results.add(new ParcelFileDescriptor[]{images[0].dup()});
            } catch (IOException e) {
                throw new RemoteException(e.getMessage());
            }
        }

        @Override
        public void onError(String message) {
            // An error is queued as a plain String, which is how the test tells it apart from a
            // descriptor result with instanceof.
            results.add(message);
        }

        Object next() throws InterruptedException {
            // Waits at most 10 seconds; poll returns null on timeout, which fails here with a
            // clear message instead of a cast error later.
            Object result = results.poll(10, TimeUnit.SECONDS);
            assertTrue("no answer from the service", result != null);
            return result;
        }
    }

    @Test
    public void answersPreviewAndPageImagesOfEntryAndErrorForMissingOne() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        LobbyEntry entry = new ContentProviderLobby(app, BASE).createEntry("Board one");
        assertTrue(entry.writeThumbnail(Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888)));
        assertTrue(entry.writeContent(new ByteArrayInputStream(new byte[0])));
        String session = LobbyContentProviderUtils.entryUriFromBaseUri(BASE, entry.getID()).toString();
        // onBind gives the service's binder, and asInterface wraps it as the ImageGenerator
        // interface the client calls.
        ImageGenerator images = ImageGenerator.Stub.asInterface(Robolectric.setupService(ImageService.class).onBind(new Intent()));
        Results results = new Results();

        images.generatePreviewImage(session, results);
        byte[] thumbnail;
        // The expected bytes are read from the provider at <session>/thumbnail, so the preview
        // must match what the provider serves byte for byte.
        try (InputStream in = app.getContentResolver().openInputStream(Uri.withAppendedPath(Uri.parse(session), "thumbnail"))) {
            thumbnail = in.readAllBytes();
        }
        // read() wraps the descriptor in an AutoCloseInputStream, so this copy is closed once it
        // has been read.
        assertArrayEquals(thumbnail, read((ParcelFileDescriptor) results.next()));

        images.generatePageImages(session, 640, 360, results);
        ParcelFileDescriptor[] pages = (ParcelFileDescriptor[]) results.next();
        assertEquals(1, pages.length);
        // Robolectric's pipe is a file, which the service fills after the callback returns.
        for (int i = 0; i < 100 && pages[0].getStatSize() <= 0; i++) {
            // At most 100 rounds of 20 ms, about 2 seconds, for the file to get a nonzero size.
            Thread.sleep(20);
        }
        assertTrue(read(pages[0]).length > 0);

        // The id one past the new entry's, which this test never creates, so the service finds no
        // entry for it.
        String missing = LobbyContentProviderUtils.entryUriFromBaseUri(BASE, entry.getID() + 1).toString();
        images.generatePreviewImage(missing, results);
        assertTrue(results.next() instanceof String);
        images.generatePageImages(missing, 640, 360, results);
        assertTrue(results.next() instanceof String);
        // A session id that is no entry number gets an error, not silence.
        images.generatePreviewImage("board", results);
        assertTrue(results.next() instanceof String);
        images.generatePageImages("board", 640, 360, results);
        assertTrue(results.next() instanceof String);
        // The lobby keeps entry folders in a static cache that would outlive this test's files.
        CachedEntryDirs.getInstance().deleteEntryFromCache(entry.getID());
    }

    /**
     * Reads the descriptor to its end and closes it through the stream, so each descriptor can be
     * passed here only once.
     */
    private static byte[] read(ParcelFileDescriptor descriptor) throws Exception {
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(descriptor)) {
            return in.readAllBytes();
        }
    }
}
