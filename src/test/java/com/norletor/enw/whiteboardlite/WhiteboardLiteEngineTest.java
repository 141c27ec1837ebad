/*
 * Runs the whiteboard lite engine without its native input code. RecordingInputSink shadows
 * InputSinkBridge, and each call adds an entry to the static engineCalls list, which setUp clears.
 * startWorkspace builds a WorkspaceView in a bare activity, initializes it with a new whiteboard
 * and waits for OnWorkspaceReady. The tests then read the viewport, the order and content of input
 * calls per touch once the GL thread has drained, and the equality and parceling of pattern pens.
 */
package com.norletor.enw.whiteboardlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.os.Parcel;
import android.view.MotionEvent;

import com.norletor.boardtoolid.PreferredToolColorIndex;
import com.norletor.boardtoolid.ToolID;
import com.norletor.boardtoolid.ToolType;
import com.norletor.cwbdocumentapi.PatternPenType;
import com.norletor.whiteboard.tools.PatternPenProperties;
import com.norletor.whiteboard.tools.PenProperties;
import com.norletor.whiteboard.tools.ToolProperties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WhiteboardLiteEngineTest.RecordingInputSink.class)
public class WhiteboardLiteEngineTest {
    /** What reached the engine's input sink and tool changer, in order. */
    public static final List<Object> engineCalls = new CopyOnWriteArrayList<>();

    private IWhiteboardLite whiteboard;
    private WorkspaceView view;

    @Before
    public void setUp() {
        engineCalls.clear();
        // A new whiteboard per test; only tests that call startWorkspace attach a view to it.
        whiteboard = WhiteboardLiteFactory.CreateWhiteboard();
    }

    private void startWorkspace() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Counted down by OnWorkspaceReady; the await below fails with that message if five
        // seconds pass first.
        final CountDownLatch ready = new CountDownLatch(1);
        view = new WorkspaceView(activity, null);
        view.setListener(new WorkspaceView.Listener() {
            @Override
            public void OnWorkspaceReady() {
                ready.countDown();
            }

            @Override
            public void OnWorkspaceResized() {
            }

            @Override
            public void OnWorkspaceDrewFirstFrameAfterResize() {
            }
        });
        // Initialized before it is set as content; idling the main looper afterwards runs the
        // queued layout and callbacks.
        view.initialize(whiteboard);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("OnWorkspaceReady", ready.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void workspaceBecomesReadyWithTheViewAsViewport() throws Exception {
        startWorkspace();

        assertTrue(whiteboard.isWorkspaceCreated());
        assertTrue(view.getWidth() > 0);
        // The viewport in canvas coordinates must equal the view's bounds, so a view 480 wide and
        // 800 high would give RectF(0, 0, 480, 800); get waits up to five seconds for the future.
        assertEquals(new RectF(0, 0, view.getWidth(), view.getHeight()),
                view.getWorkspace().getCurrentViewportInCanvasCoordinate().get(5, TimeUnit.SECONDS));
    }

    @Test
    public void touchesReachTheInputSinkWithTheBoardToolOfEachContact() throws Exception {
        startWorkspace();
        MotionEvent.PointerProperties pen = new MotionEvent.PointerProperties();
        // One int carries three values: the platform stylus type in the low byte, the ToolType
        // value shifted left 8 bits and the color index shifted left 16 bits.
        pen.toolType = MotionEvent.TOOL_TYPE_STYLUS | ToolType.Pen.getValue() << 8 | PreferredToolColorIndex.Red.getValue() << 16;

        // Default pointer properties carry no board tool, so these touches reach handleContact
        // with action and position only.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, new MotionEvent.PointerProperties(), 10, 20));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, new MotionEvent.PointerProperties(), 30, 40));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, pen, 50, 60));
        // Queued behind the touches on the GL thread, so they have all run once it returns.
        view.getWorkspace().isEmpty().get(5, TimeUnit.SECONDS);

        // Each touch is bracketed by begin and end; only the pen touch records the tool and color
        // taken from bits 8 and 16.
        assertEquals(Arrays.<Object>asList(
                "begin", Arrays.asList(MotionEvent.ACTION_DOWN, 10f, 20f), "end",
                "begin", Arrays.asList(MotionEvent.ACTION_UP, 30f, 40f), "end",
                "begin", Arrays.asList(MotionEvent.ACTION_DOWN, ToolType.Pen.getValue(), PreferredToolColorIndex.Red.getValue(), 50f, 60f), "end"),
                engineCalls);
    }

    @Test
    public void patternPensCompareAndParcelWithTheirPattern() {
        PatternPenProperties crayon = new PatternPenProperties(PatternPenType.Crayon, Color.RED, 8f);
        // Pens with equal color and width but different pattern types must differ, and so must
        // custom pens with different UUIDs and bitmaps.
        assertNotEquals(crayon, new PatternPenProperties(PatternPenType.Paintbrush, Color.RED, 8f));
        PatternPenProperties custom = new PatternPenProperties(UUID.randomUUID(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), 2f, 8f, Color.RED);
        assertNotEquals(custom, new PatternPenProperties(UUID.randomUUID(), null, 2f, 8f, Color.RED));
        for (PatternPenProperties pen : Arrays.asList(crayon, custom)) {
            Parcel parcel = Parcel.obtain();
            // Written as a Parcelable, rewound to position zero and read back with PenProperties'
            // class loader, each pen must equal its original.
            parcel.writeParcelable(pen, 0);
            parcel.setDataPosition(0);
            assertEquals(pen, parcel.readParcelable(PenProperties.class.getClassLoader()));
            // Returns the parcel to the pool after each round.
            parcel.recycle();
        }
    }

    /**
     * One pointer with zero down and event times, meta state and button state, precision 1 on both
     * axes, and zero device, edge flags, source and flags.
     */
    private static MotionEvent touch(int action, MotionEvent.PointerProperties properties, float x, float y) {
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        return MotionEvent.obtain(0, 0, action, 1, new MotionEvent.PointerProperties[]{properties},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Implements(className = "com.norletor.enw.whiteboardlite.InputSinkBridge", isInAndroidSdk = false)
    public static class RecordingInputSink {
        @Implementation
        protected static void beginHandleContact(long nativeHandle) {
            engineCalls.add("begin");
        }

        @Implementation
        protected static void handleContact(long nativeHandle, int pointerId, int action, int toolType, float x, float y, long eventTime, float diameter) {
            // Keeps action and coordinates; pointer ID, tool type, time and diameter are left out.
            engineCalls.add(Arrays.asList(action, x, y));
        }

        @Implementation
        protected static void handleContactHWToolID(long nativeHandle, int pointerId, int action, int toolType, int hardwareToolId, int preferredColorIndex,
                                                    float x, float y, long eventTime, float diameter, float orientation, float major, float minor, float pressure) {
            // Adds the hardware tool ID and color index to action and position; orientation, axes
            // and pressure are left out.
            engineCalls.add(Arrays.asList(action, hardwareToolId, preferredColorIndex, x, y));
        }

        @Implementation
        protected static void endHandleContact(long nativeHandle) {
            engineCalls.add("end");
        }
    }

    /** Records the tool changes of the app's tests (WhiteboardActivityTest). */
    @Implements(className = "com.norletor.enw.whiteboardlite.ToolChanger2Bridge", isInAndroidSdk = false)
    public static class RecordingToolChanger2 {
        @Implementation
        protected static boolean setHardwareToolProperties(long nativeHandle, ToolID toolID, ToolProperties properties) {
            engineCalls.add(toolID);
            engineCalls.add(properties);
            return true;
        }
    }
}
