/*
 * Launches MainActivity through AppHost, with the engine's input sink, tool changer and probe
 * bridge replaced by shadows. The shadows append what they receive to the static
 * WhiteboardLiteEngineTest.engineCalls list, which the tests compare against. engineCalls is
 * cleared before each launch and between phases, and engineIdle() runs before each read so that
 * engine-thread work has landed. The tests cover reuse of the whiteboard on recreation, saving on
 * the OS-update broadcast, a pen change on the command bar, and the test-hook broadcasts that
 * answer only a sender holding DUMP. AppHost.endProcess runs after each test.
 */
package com.norletor.enw.kapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.norletor.bindings.whiteboard.tools.PenProperties;
import com.norletor.boardtoolid.PreferredToolColorIndex;
import com.norletor.boardtoolid.ToolID;
import com.norletor.boardtoolid.ToolType;
import com.norletor.enw.whiteboardlite.IWhiteboardLite;
import com.norletor.enw.whiteboardlite.WhiteboardLiteEngineTest;
import com.norletor.sharedlobby.LobbyEntry;
import com.norletor.sharedlobby.db.CachedEntryDirs;
import com.norletor.stubs.engine.ShadowSettingsBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The whiteboard activity's own jobs: surviving its recreation, saving before an OS update, the
 * command bar's tools, and the test hooks other tools drive over broadcasts. The engine's input,
 * tool and probe ends are recorded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WhiteboardLiteEngineTest.RecordingInputSink.class, WhiteboardLiteEngineTest.RecordingToolChanger2.class,
        WhiteboardActivityTest.Probes.class})
public class WhiteboardActivityTest {
    // Action prefix shared by the hook broadcasts: RECORD_TOUCHEVENT, PLAYBACK_TOUCHEVENT,
    // SETTINGS and DISPATCH_TESTPROBE.
    static final String HOOK = "com.norletor.enw.androidwhiteboard.intent.";
    AppHost host;
    MainActivity activity;

    @Before
    public void setUp() {
        // The list is static and shared by all tests, so it is emptied before this test's activity
        // starts.
        WhiteboardLiteEngineTest.engineCalls.clear();
        host = new AppHost();
        activity = host.launch();
    }

    @After
    public void tearDown() {
        AppHost.endProcess();
    }

    /** Waits until the engine's thread has run what was queued on it. */
    void engineIdle() throws Exception {
        // Blocks on the future of a call answered on the engine thread, and fails with
        // TimeoutException after 5 seconds.
        activity._whiteboardWorkspaceView.getWorkspace().isEmpty().get(5, TimeUnit.SECONDS);
    }

    @Test
    public void recreatedActivityReusesTheWhiteboardAndKeepsItsEntry() {
        host.ink();
        IWhiteboardLite whiteboard = activity._whiteboard;
        host.main.recreate();
        host.settle(Duration.ofSeconds(2));
        MainActivity recreated = host.main.get();
        assertNotSame(activity, recreated);
        // Same instance, not just an equal one: recreation hands the existing whiteboard to the
        // new activity.
        assertSame(whiteboard, recreated._whiteboard);
        assertTrue(recreated.getLobbyManager().isEntryAvailable());
        // The next stroke goes on into the same entry.
        host.ink();
        // The second stroke goes into the existing entry, so there is still one entry and not two.
        assertEquals(1, host.entries().size());
    }

    @Test
    public void osUpdateNoticeSavesTheBoardWithItsViewAndThumbnail() {
        host.ink();
        host.broadcast("norletor.intent.action.BEFORE_AOSP_UPDATE");
        LobbyEntry entry = host.entries().get(0);
        // The save stores the viewport as entry metadata under "Viewport".
        assertNotNull(entry.readMetadata("Viewport"));
        // Asking for a 640 x 360 thumbnail yields a bitmap 640 wide.
        assertEquals(640, entry.getThumbnail(640, 360).getWidth());
        assertTrue(new File(CachedEntryDirs.getInstance().findDirForEntry(entry.getID()), ".Whiteboard").isFile());
    }

    @Test
    public void penChosenOnTheCommandBarBecomesTheBoardPen() throws Exception {
        ToolID redPen = new ToolID(ToolType.Pen, PreferredToolColorIndex.Red);
        // The command bar gets the bindings PenProperties, and the assertion below expects the
        // tool id and then a whiteboard.tools PenProperties with the same kind, color and width.
        host.commandBar.changeTool(redPen, new PenProperties(PenProperties.CALLIGRAPHIC_PEN, Color.RED, 5f));
        host.settle(Duration.ZERO);
        engineIdle();
        assertEquals(Arrays.asList(redPen, new com.norletor.whiteboard.tools.PenProperties(
                com.norletor.whiteboard.tools.PenProperties.CALLIGRAPHIC_PEN, Color.RED, 5f)), WhiteboardLiteEngineTest.engineCalls);
    }

    @Test
    public void testHooksRecordAndPlayBackTouchesApplySettingsAndDispatchProbes() throws Exception {
        File record = new File(host.app.getFilesDir(), "touches.txt");
        // The hooks answer only a sender holding DUMP, as the adb shell does.
        host.broadcast(HOOK + "RECORD_TOUCHEVENT", "Enable", "true", "RecordFile", record.getPath());
        // Sent without DUMP, the hook is ignored and no record file is created.
        assertFalse(record.exists());
        shadowOf(host.app).grantPermissions(Manifest.permission.DUMP);
        host.broadcast(HOOK + "RECORD_TOUCHEVENT", "Enable", "true", "RecordFile", record.getPath());
        View workspace = activity._whiteboardWorkspaceView;
        host.touch(workspace, MotionEvent.ACTION_DOWN, MotionEvent.TOOL_TYPE_STYLUS, 10, 20);
        host.touch(workspace, MotionEvent.ACTION_UP, MotionEvent.TOOL_TYPE_STYLUS, 30, 40);
        host.broadcast(HOOK + "RECORD_TOUCHEVENT", "Enable", "false");
        engineIdle();
        List<Object> touched = new ArrayList<>(WhiteboardLiteEngineTest.engineCalls);
        // Touches reach the recording input sink as List entries, one for the stylus down and one
        // for the up.
        assertEquals(2, touched.stream().filter(List.class::isInstance).count());
        WhiteboardLiteEngineTest.engineCalls.clear();
        host.broadcast(HOOK + "PLAYBACK_TOUCHEVENT", "RecordFile", record.getPath());
        engineIdle();
        // Playing back the recorded file must repeat the very same engine calls in the same order.
        assertEquals(touched, WhiteboardLiteEngineTest.engineCalls);

        // The hooks stay registered when the activity is paused and resumed.
        host.main.pause().resume();
        // Milliseconds is sent as an int, and the setting named InkPathSendFrequency shows up as
        // INK_PATH_SEND_FREQUENCY_MS in the shadow's static settings map.
        host.broadcast(HOOK + "SETTINGS", "Name", "InkPathSendFrequency", "Milliseconds", 250);
        Map<Long, Map<String, Object>> settings = ReflectionHelpers.getStaticField(ShadowSettingsBridge.class, "settings");
        // The map is read by reflection, and any of its entries holding 250 under that key passes.
        assertTrue(settings.values().stream().anyMatch(applied -> Integer.valueOf(250).equals(applied.get("INK_PATH_SEND_FREQUENCY_MS"))));
        WhiteboardLiteEngineTest.engineCalls.clear();
        host.broadcast(HOOK + "DISPATCH_TESTPROBE", "Id", "7", "Name", "inkLoad", "Parameters", "{\"lines\":3}");
        engineIdle();
        // Id is sent as the string "7" but reaches the probe as the int 7.
        assertEquals(Arrays.asList(7, "inkLoad", "{\"lines\":3}"), WhiteboardLiteEngineTest.engineCalls);
    }

    // Shadow for a class outside the Android SDK, matched by name and registered in the class's
    // @Config.
    @Implements(className = "com.norletor.enw.whiteboardlite.TestProbesBridge", isInAndroidSdk = false)
    public static class Probes {
        @Implementation
        protected void DispatchProbe(long nativeHandle, int probeId, String probeName, String parameters) {
            WhiteboardLiteEngineTest.engineCalls.addAll(Arrays.asList(probeId, probeName, parameters));
        }
    }
}
