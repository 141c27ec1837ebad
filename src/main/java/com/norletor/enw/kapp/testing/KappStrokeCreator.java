/*
 * Generates a test whiteboard page of random straight lines in two forms at once: a 640x360 bitmap
 * drawn with Android Canvas becomes the target's thumbnail, and the same lines, mapped into a
 * 14770x8308 kApp coordinate space, are encoded as StrokeBegin, LinePath and StrokeEnd protocol
 * messages into a byte buffer. That buffer is then streamed to the LobbyEntry's content stream in
 * timed blocks.
 */
package com.norletor.enw.kapp.testing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.fendevio.protocol.LinePath;
import com.fendevio.protocol.StrokeBegin;
import com.fendevio.protocol.StrokeEnd;
import com.norletor.kapp.util.CoordinateMap;
import com.norletor.sharedlobby.LobbyEntry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

public class KappStrokeCreator {

    private static final boolean ENFORCE_SQLITE_OBJECT_LEAK_DETECTION = true;

    
    private static final int LEVEL_0_MSG_MAX_DIFF = 2047;
    private static final int INJECTED_INK_NIB_SIZE = 4;
    private static final int INK_INJECT_CONTACT_ID = 3;

    /**
     * Size of the kApp coordinate rectangle that the 640x360 canvas is mapped onto by
     * CoordinateMap.
     */
    private static final int KAPP_IQ_60_INCH_WIDTH = 14770;
    private static final int KAPP_IQ_60_INCH_HEIGHT = 8308;
    
    private static final String TAG = KappStrokeCreator.class.getSimpleName();
    
    /*
     * TODO: remove magic numbers
     */
    public static void generateBitmapAndKappCodeForLine(LobbyEntry target) throws IOException {
        
        Rect kappCSRect = new Rect(0, 0, KAPP_IQ_60_INCH_WIDTH, KAPP_IQ_60_INCH_HEIGHT);
        RectF canvasRect = new RectF(0, 0, 640, 360);
        CoordinateMap coordinateMapper = new CoordinateMap(kappCSRect, canvasRect);
        
        Bitmap bitmap = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        
        int numberOfLines = 300;
        
        Paint paint;
        int strokeColor;
        int startX;
        int startY;
        int endX;
        int endY;
        Rect lineKappCS;
        
        Random random = new Random();
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        for(int currentLine = 0; currentLine < numberOfLines; currentLine++) {
            paint = new Paint();
            // Keeps only the low 24 bits of a random long as RGB and forces the alpha byte to
            // 0xFF, so every line is opaque; a random value ending in 0x12AB34 gives 0xFF12AB34.
            strokeColor = 0xFF000000 | (int) (random.nextLong() & 0xFFFFFFL);
            paint.setColor(strokeColor);
            
            startX = random.nextInt(640);
            startY = random.nextInt(360);
            endX = random.nextInt(640);
            endY = random.nextInt(360);
            canvas.drawLine(startX, startY, endX, endY, paint);
            
            // The RectF constructor keeps its values in the order given, so left,top holds the
            // start point and right,bottom the end point even when the line runs leftwards or
            // upwards.
            lineKappCS = coordinateMapper.canvasToKapp(new RectF(startX, startY, endX, endY));
            writeKappFormatLine(baos, strokeColor, lineKappCS.left, lineKappCS.top, lineKappCS.right, lineKappCS.bottom);
        }
        
        // The thumbnail goes out before the content, and writeContent is told the full byte count
        // up front, which is why every line is encoded into the buffer before streaming starts.
        target.writeThumbnail(bitmap);
        byte[] kappFormatMetadata = baos.toByteArray();
        OutputStream os = target.writeContent(kappFormatMetadata.length);
        int offset = 0;
        int toWrite;

        // write the content in small blocks, pausing between each block
        //
        while (offset < kappFormatMetadata.length) {
            // TODO: figure out what the correct write block size is here!      
            toWrite = (int) Math.min(kappFormatMetadata.length - offset, WRITE_BLOCK_SIZE);
            // Each pass sends at most WRITE_BLOCK_SIZE bytes and then sleeps
            // SLEEP_BETWEEN_BLOCKS_MS; a 1000-byte buffer goes out as 256, 256, 256 and 232 bytes
            // with about one second of sleeping. An interrupt during a sleep returns at once and
            // the remaining bytes are not sent.
            try {
                Log.d(TAG, "Offset: " + offset + ", toWrite: " + toWrite);
                os.write(kappFormatMetadata, offset, toWrite);
                offset += toWrite;
                Thread.sleep(SLEEP_BETWEEN_BLOCKS_MS);
                
            } catch (InterruptedException ie) {
                return;
            }
        }

        os.flush();
        os.close();
            
    }
    
    
    private static final int SLEEP_BETWEEN_BLOCKS_MS = 250;
    private static final double WRITE_BLOCK_SIZE = 256;
    
    
    private static void writeKappFormatLine(
            OutputStream targetStream,
            int strokeColor,
            int left, 
            int top, 
            int right, 
            int bottom) throws IOException {
        
        Log.v(TAG, "writeKappFormatLine: object kind: " + 
                strokeColor + 
                " (" + left + "," + top + ")" + " --> (" + right + "," + bottom + ")");
        // Opens the stroke at the start point with the injected contact number, colour and nib
        // size; the LinePath and StrokeEnd messages below reuse INK_INJECT_CONTACT_ID.
        StrokeBegin strokeBeginMessage = new StrokeBegin();
        strokeBeginMessage.setContactNumber(INK_INJECT_CONTACT_ID);
        strokeBeginMessage.setX(left);
        strokeBeginMessage.setY(top);
        strokeBeginMessage.setObjectKind(1);
        strokeBeginMessage.setArgb(strokeColor);
        strokeBeginMessage.setNibSize(INJECTED_INK_NIB_SIZE);
        strokeBeginMessage.setT(System.currentTimeMillis());
        
        targetStream.write(strokeBeginMessage.buffer, strokeBeginMessage.index, strokeBeginMessage.length);
        
        int deltaX = (right - left);
        int deltaY = (bottom - top);
        
        // split the line into near-equal path steps that each stay within the level 0 message limit
        int numberOfPathPoints = 
                Math.max(1, Math.max(
                        (int) Math.ceil(Math.abs(deltaX) / (float) LEVEL_0_MSG_MAX_DIFF), 
                        (int) Math.ceil(Math.abs(deltaY) / (float) LEVEL_0_MSG_MAX_DIFF)));
        
        // Each step is the difference of two truncated fractions, so the steps add up exactly to
        // the full delta: deltaX 5000 gives 3 points with steps 1666, 1667 and 1667. A zero-length
        // line still sends one LinePath of (0,0).
        for(int i = 0; i < numberOfPathPoints; i++) {
            LinePath pathMessage = new LinePath();
            pathMessage.set(
                    deltaX * (i + 1) / numberOfPathPoints - deltaX * i / numberOfPathPoints,
                    deltaY * (i + 1) / numberOfPathPoints - deltaY * i / numberOfPathPoints);
            pathMessage.setContactNumber(INK_INJECT_CONTACT_ID);
            targetStream.write(pathMessage.buffer, pathMessage.index, pathMessage.length);
        }
        // Close off the stroke.
        //
        StrokeEnd endMessage = new StrokeEnd();
        endMessage.setContactNumber(INK_INJECT_CONTACT_ID);
        targetStream.write(endMessage.buffer, endMessage.index, endMessage.length);
       
    }
}
