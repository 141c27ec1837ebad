package com.norletor.enw.whiteboardlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Looper;
import android.os.Parcel;
import android.util.Pair;
import android.view.MotionEvent;

import com.norletor.boardtoolid.PreferredToolColorIndex;
import com.norletor.boardtoolid.ToolID;
import com.norletor.boardtoolid.ToolType;
import com.norletor.enw.whiteboardlite.settings.IApplySettings;
import com.norletor.enw.whiteboardlite.settings.IPanZoomSettings;
import com.norletor.enw.whiteboardlite.settings.SettingsCode;
import com.norletor.kappprotocol.core.FactoryCreator;
import com.norletor.kappprotocol.core.ISnapshotLoader;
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

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WhiteboardLiteEngineTest.RecordingInputSink.class, WhiteboardLiteEngineTest.RecordingToolChanger2.class})
public class WhiteboardLiteEngineTest {
    /** What reached the engine's input sink and tool changer, in order. */
    public static final List<Object> engineCalls = new CopyOnWriteArrayList<>();

    private IWhiteboardLite whiteboard;
    private WorkspaceView view;

    @Before
    public void setUp() {
        engineCalls.clear();
        whiteboard = WhiteboardLiteFactory.CreateWhiteboard();
    }

    private void startWorkspace() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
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
        assertEquals(new RectF(0, 0, view.getWidth(), view.getHeight()),
                view.getWorkspace().getCurrentViewportInCanvasCoordinate().get(5, TimeUnit.SECONDS));
    }

    @Test
    public void touchesReachTheInputSinkWithTheBoardToolOfEachContact() throws Exception {
        startWorkspace();
        MotionEvent.PointerProperties pen = new MotionEvent.PointerProperties();
        pen.toolType = MotionEvent.TOOL_TYPE_STYLUS | ToolType.Pen.getValue() << 8 | PreferredToolColorIndex.Red.getValue() << 16;

        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, new MotionEvent.PointerProperties(), 10, 20));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, new MotionEvent.PointerProperties(), 30, 40));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, pen, 50, 60));
        // Queued behind the touches on the GL thread, so they have all run once it returns.
        view.getWorkspace().isEmpty().get(5, TimeUnit.SECONDS);

        assertEquals(Arrays.<Object>asList(
                "begin", Arrays.asList(MotionEvent.ACTION_DOWN, 10f, 20f), "end",
                "begin", Arrays.asList(MotionEvent.ACTION_UP, 30f, 40f), "end",
                "begin", Arrays.asList(MotionEvent.ACTION_DOWN, ToolType.Pen.getValue(), PreferredToolColorIndex.Red.getValue(), 50f, 60f), "end"),
                engineCalls);
    }

    private static MotionEvent touch(int action, MotionEvent.PointerProperties properties, float x, float y) {
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        return MotionEvent.obtain(0, 0, action, 1, new MotionEvent.PointerProperties[]{properties},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void aToolChangeFromTheCommandBarReachesTheToolChanger() throws Exception {
        startWorkspace();
        // The command bar's pen properties become the workspace's through a parcel, as in the app.
        Parcel parcel = Parcel.obtain();
        new com.norletor.bindings.whiteboard.tools.PenProperties(PenProperties.CALLIGRAPHIC_PEN, Color.RED, 5f).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        PenProperties pen = PenProperties.CREATOR.createFromParcel(parcel);
        parcel.setDataPosition(0);
        new ToolID(ToolType.Pen, PreferredToolColorIndex.Red).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ToolID tool = ToolID.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        view.getToolChanger2().setHardwareToolProperties(tool, pen).get(5, TimeUnit.SECONDS);

        assertEquals(Arrays.<Object>asList(new ToolID(ToolType.Pen, PreferredToolColorIndex.Red),
                new PenProperties(PenProperties.CALLIGRAPHIC_PEN, Color.RED, 5f)), engineCalls);
    }

    @Test
    public void appliedSettingsReadBack() {
        IApplySettings apply = whiteboard.getSettings().getApplySettings();
        IPanZoomSettings panZoom = whiteboard.getSettings().getPanZoomSettings();
        assertEquals(1, panZoom.getNumberOfPages());

        assertEquals(SettingsCode.Successful, apply.applySetting(IApplySettings.NUMBER_OF_PAGES, 3));
        apply.applySetting(IApplySettings.ZOOM_MINIMUM, 0.5f);
        apply.applySetting(IApplySettings.ZOOM_MAXIMUM, 4f);
        apply.applySetting(IApplySettings.CANVAS_WIDTH_PER_PAGE, 1920);
        apply.applySetting(IApplySettings.CANVAS_HEIGHT_PER_PAGE, 1080);

        assertEquals(3, panZoom.getNumberOfPages());
        assertEquals(new Pair<>(0.5f, 4f), panZoom.getZoomRange());
        assertEquals(new PointF(1920, 1080), panZoom.getCanvasSizePerPage());
    }

    @Test
    public void snapshotOfTheInkEndsAndLoadsBackAndAThumbnailCompletes() throws Exception {
        whiteboard.createStrokeHistory();
        InputStream snapshot = FactoryCreator.CreateSnapshotFactory().getCreator()
                .encode(whiteboard.getRemoteInkService().GetLocalSnapshotTrajectories(0));
        assertEquals(-1, snapshot.read(new byte[16]));

        IStrokeHistory history = whiteboard.createStrokeHistory();
        ISnapshotLoader loader = FactoryCreator.CreateSnapshotFactory().getLoader();
        loader.beginLoading();
        loader.load(snapshot);
        loader.endLoading();
        history.addStrokes(loader.enumerateStrokeTrajectory());
        whiteboard.getRemoteInkService().getStrokeBulkLoader().loadStrokeKeyFrame(history);
        whiteboard.getWorkspace().WaitForPendingAnnotationWatchListToEmpty();

        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        assertTrue(whiteboard.getPagePreview().generateCanvasImage(history, new RectF(0, 0, 64, 48),
                DirectAccessBitmapFactory.instance().createBitmap(bitmap)).get(5, TimeUnit.SECONDS));
    }

    @Implements(className = "com.norletor.enw.whiteboardlite.InputSinkBridge", isInAndroidSdk = false)
    public static class RecordingInputSink {
        @Implementation
        protected static void beginHandleContact(long nativeHandle) {
            engineCalls.add("begin");
        }

        @Implementation
        protected static void handleContact(long nativeHandle, int pointerId, int action, int toolType, float x, float y, long eventTime, float diameter) {
            engineCalls.add(Arrays.asList(action, x, y));
        }

        @Implementation
        protected static void handleContactHWToolID(long nativeHandle, int pointerId, int action, int toolType, int hardwareToolId, int preferredColorIndex,
                                                    float x, float y, long eventTime, float diameter, float orientation, float major, float minor, float pressure) {
            engineCalls.add(Arrays.asList(action, hardwareToolId, preferredColorIndex, x, y));
        }

        @Implementation
        protected static void endHandleContact(long nativeHandle) {
            engineCalls.add("end");
        }
    }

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
