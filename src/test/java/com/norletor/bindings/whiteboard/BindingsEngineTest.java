/*
 * Replaces the engine-facing methods of SampleRecordGenerator and StrokeExporter with Robolectric
 * shadows that log their arguments into engineCalls, then checks what the public Java calls pass
 * down. The createPageRecord and createPenAnnotationRecord calls made here without a version
 * arrive at the versioned methods with 1. convertAnnotListToStrokes hands convertStrokes the
 * handle of the list it was given. A second test checks that WhiteboardBridge.getTestProbes
 * refuses a call made from the test thread.
 */
package com.norletor.bindings.whiteboard;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.norletor.bindings.cwbdocument.AnnotationRecordHandle;
import com.norletor.bindings.cwbdocument.AnnotationRecordListHandle;
import com.norletor.bindings.cwbdocument.PageRecordHandle;
import com.norletor.bindings.strokesexporter.StrokeExporter;
import com.norletor.bindings.whiteboard.document.SampleRecordGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BindingsEngineTest.RecordingSampleRecordGenerator.class, BindingsEngineTest.RecordingStrokeExporter.class})
public class BindingsEngineTest {
    /** What reached the engine, in order. */
    static final List<Object> engineCalls = new CopyOnWriteArrayList<>();

    @Test
    public void sampleRecordsAndStrokeExportReachTheEngineAsVersion1Records() {
        engineCalls.clear();

        SampleRecordGenerator.createPageRecord("page", "Title", "");
        SampleRecordGenerator.createPenAnnotationRecord();
        new StrokeExporter().convertAnnotListToStrokes(new AnnotationRecordListHandle(42));

        // Page and pen each carry version 1, and strokes carry the long 42 from the handle built
        // above. Comparing the whole list also fixes the order in which the calls arrive.
        assertEquals(asList(asList("page", 1), asList("pen", 1), asList("strokes", 42L)), engineCalls);
    }

    @Test
    public void testProbesNeedTheWorkspaceViewsThread() {
        WhiteboardBridge whiteboard = new WhiteboardBridge(new ImageAssetRepository());

        // The call is made from the test thread, which is not a workspace view's thread, so it
        // throws. The bridge is still disposed afterwards.
        assertThrows(IllegalStateException.class, whiteboard::getTestProbes);
        whiteboard.dispose();
    }

    // isInAndroidSdk = false lets Robolectric shadow a class of this program by name. The null
    // handles returned are never looked at by the test.
    @Implements(className = "com.norletor.bindings.whiteboard.document.SampleRecordGenerator", isInAndroidSdk = false)
    public static class RecordingSampleRecordGenerator {
        @Implementation
        protected static PageRecordHandle createPageRecord(String pageName, String pageTitle, String pageDescription, int version) {
            engineCalls.add(asList(pageName, version));
            return null;
        }

        @Implementation
        protected static AnnotationRecordHandle createPenAnnotationRecord(int version) {
            engineCalls.add(asList("pen", version));
            return null;
        }
    }

    @Implements(className = "com.norletor.bindings.strokesexporter.StrokeExporter", isInAndroidSdk = false)
    public static class RecordingStrokeExporter {
        @Implementation
        protected byte[] convertStrokes(long handle) {
            engineCalls.add(asList("strokes", handle));
            // An empty array gives the caller a result without running the engine.
            return new byte[0];
        }
    }
}
