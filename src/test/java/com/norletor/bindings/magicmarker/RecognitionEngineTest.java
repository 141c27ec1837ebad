/*
 * Builds a RecognitionEngine against a real activity, WorkspaceView and WhiteboardBridge, and
 * checks that construction ends with an IllegalArgumentException whose message is "invalid
 * certificate".
 */
package com.norletor.bindings.magicmarker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Activity;

import com.norletor.bindings.whiteboard.ImageAssetRepository;
import com.norletor.bindings.whiteboard.WhiteboardBridge;
import com.norletor.bindings.whiteboard.WorkspaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kotlinx.coroutines.GlobalScope;

@RunWith(RobolectricTestRunner.class)
public class RecognitionEngineTest {

    @Test
    public void constructionEndsAtTheRecognizerLicenceRefusal() {
        // setup() takes the activity through create, start and resume, so the view gets a live
        // context and the resources that supply the display metrics.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WorkspaceView view = new WorkspaceView(activity, null);
        WhiteboardBridge whiteboard = new WhiteboardBridge(new ImageAssetRepository());

        // The recognizer refuses the certificate the engine hands it, so no engine comes to exist.
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> new RecognitionEngine(activity, activity.getResources().getDisplayMetrics(), view, whiteboard,
                        null, GlobalScope.INSTANCE, null, null));
        // Only the type and message of the exception are checked, so no engine object is ever
        // used.
        assertEquals("invalid certificate", refused.getMessage());
    }
}
