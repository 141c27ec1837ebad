/*
 * Shadows the workspace and input sink bridges so their native calls are logged in engineCalls,
 * then drives a real WorkspaceView. The view is initialised with a WhiteboardBridge and attached
 * to an activity, the test waits for OnWorkspaceReady, and then one ACTION_DOWN is sent. The
 * expected log shows that the tool id metadata XML is loaded before any contact, and that the
 * touch becomes begin, one handleContact with its coordinates, and end. Touches are handled on the
 * GL thread, so the test waits on a workspace future queued behind the touch before reading the
 * log.
 */
package com.norletor.bindings.whiteboard;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WorkspaceViewTest.RecordingWorkspace.class, WorkspaceViewTest.RecordingInputSink.class})
public class WorkspaceViewTest {
    /** What reached the engine's workspace and input sink, in order. */
    static final List<Object> engineCalls = new CopyOnWriteArrayList<>();

    @Test
    public void aTouchOnTheInitialisedViewReachesTheInputSink() throws Exception {
        engineCalls.clear();
        WhiteboardBridge whiteboard = new WhiteboardBridge(new ImageAssetRepository());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WorkspaceView view = new WorkspaceView(activity, null);
        final CountDownLatch ready = new CountDownLatch(1);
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
        // The view is initialised before it is attached. Idling the main looper then runs the
        // attach and layout work that leads to OnWorkspaceReady, and the latch with a timeout
        // allows the callback to come from another thread.
        view.initialize(whiteboard);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("OnWorkspaceReady", ready.await(5, TimeUnit.SECONDS));

        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = 10;
        coords.y = 20;
        // A single pointer with default properties (id 0) at (10, 20), sent as a down event.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1,
                new MotionEvent.PointerProperties[]{new MotionEvent.PointerProperties()},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1, 1, 0, 0, 0, 0));
        // Queued behind the touch on the GL thread, so the touch has run once it returns.
        whiteboard.getWorkspace().isDirty().get(5, TimeUnit.SECONDS);

        // handleContact logs only x and y, so (10f, 20f) shows the touch coordinates reach the
        // sink as given.
        assertEquals(asList("tool id metadata", "begin", asList(10f, 20f), "end"), engineCalls);
    }

    @Implements(className = "com.norletor.bindings.whiteboard.WorkspaceBridge", isInAndroidSdk = false)
    public static class RecordingWorkspace {
        @Implementation
        protected static boolean clearAndLoadToolId16MetadataXML(long nativeHandle, String xml) {
            if (xml.contains("<ToolId16Metadata>")) {
                engineCalls.add("tool id metadata");
            }
            return true;
        }
    }

    @Implements(className = "com.norletor.bindings.whiteboard.InputSinkBridge", isInAndroidSdk = false)
    public static class RecordingInputSink {
        @Implementation
        protected static void beginHandleContact(long nativeHandle) {
            engineCalls.add("begin");
        }

        @Implementation
        protected static void handleContact(long nativeHandle, int actionMasked, int pointerId, int toolType,
                                            float x, float y, long eventTimeMs, float touchMajor) {
            engineCalls.add(asList(x, y));
        }

        @Implementation
        protected static void endHandleContact(long nativeHandle) {
            engineCalls.add("end");
        }
    }
}
