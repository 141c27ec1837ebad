package com.norletor.enw.kapp;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.norletor.enw.kapp.view.PagePreviewCanvasThumbnailGenerator;
import com.norletor.enw.whiteboardlite.IWhiteboardLite;
import com.norletor.enw.whiteboardlite.WhiteboardLiteFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** The whiteboard's keyframe save and load, and its thumbnail, as the lobby's save and the exports use them. */
@RunWith(RobolectricTestRunner.class)
public class WhiteboardSerializerTest {
    @Test
    public void serializedBoardLoadsBackAndRendersThumbnail() throws Exception {
        IWhiteboardLite whiteboard = WhiteboardLiteFactory.CreateWhiteboard();
        IWhiteboardSerializer serializer = new KeyframeWhiteboardSerializer(whiteboard);
        byte[] saved;
        try (InputStream stream = serializer.serialize()) {
            saved = stream.readAllBytes();
        }
        serializer.deserialize(new ByteArrayInputStream(saved), true);

        Bitmap background = Bitmap.createBitmap(192, 108, Bitmap.Config.ARGB_8888);
        Bitmap thumbnail = new PagePreviewCanvasThumbnailGenerator(whiteboard)
                .generateCanvasThumbnail(640, 360, new RectF(0, 0, 1920, 1080), background);
        assertEquals(640, thumbnail.getWidth());
        assertEquals(360, thumbnail.getHeight());
    }
}
