/*
 * Creates the dev-mode flag before building each host and launching MainActivity, so the menu
 * offers the dev items. tearDown deletes the flag and the snapshot and restores the default
 * locale. It removes /sdcard only if this test created it. The tests cover saving and loading a
 * snapshot file, and the toolbar button that fills a lobby entry with 300 random lines. They also
 * check that stopping message generation right after starting returns, and that the pan-zoom
 * dialog works under a comma-decimal locale.
 */
package com.norletor.enw.kapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.fendevio.protocol.LinePath;
import com.fendevio.protocol.Message;
import com.fendevio.protocol.StrokeBegin;
import com.norletor.enw.kapp.board.service.util.InputStreamMessageReader;
import com.norletor.enw.kapp.menu.snapshots.KappWirelessProtocolMessageGenerator;
import com.norletor.enw.kapp.testing.KappStrokeCreator;
import com.norletor.enw.whiteboardlite.KappProtocolIntegratorBridge;
import com.norletor.enw.whiteboardlite.WhiteboardLiteFactory;
import com.norletor.sharedlobby.LobbyEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Locale;

/**
 * The dev-mode menu, which the app shows when /sdcard/enable_whiteboard_dev_mode.txt exists; its
 * snapshots are files under /sdcard, as the app names them.
 */
@RunWith(RobolectricTestRunner.class)
public class DevMenuTest {
    private static final File SDCARD = new File("/sdcard");
    private static final File FLAG = new File(SDCARD, "enable_whiteboard_dev_mode.txt");
    private static final File SNAPSHOT = new File(SDCARD, "snapshot1.snapshot");
    private final Locale locale = Locale.getDefault();
    private boolean madeSdcard;
    private AppHost host;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // mkdirs reports whether it created the folder, so tearDown removes only a folder this
        // test made.
        madeSdcard = SDCARD.mkdirs();
        // createNewFile returns false if the flag is left over from an earlier run, failing the
        // setup.
        assertTrue(FLAG.createNewFile());
        host = new AppHost();
        activity = host.launch();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        FLAG.delete();
        SNAPSHOT.delete();
        if (madeSdcard) {
            SDCARD.delete();
        }
    }

    @Test
    public void savesSnapshotToFileAndLoadsIt() {
        assertFalse(SNAPSHOT.exists());
        // The item must exist in the menu, and clicking it must write snapshot1.snapshot.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.save_snapshot_1));
        assertTrue(SNAPSHOT.isFile());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.load_snapshot_1));
        // Loading while no phone is connected shows this toast.
        assertEquals("Test snapshots will not inject to connected session.  Connect after you load snapshot.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void toolbarButtonMakesALobbyEntryOfRandomLines() throws Exception {
        View button = activity.findViewById(R.id.new_lobby_whiteboard);
        button.performClick();
        // The button stays disabled while the entry is made, so this polls up to 100 times,
        // sleeping 50 ms of real time and settling each time.
        for (int i = 0; i < 100 && !button.isEnabled(); i++) {
            Thread.sleep(50);
            host.settle(Duration.ZERO);
        }
        LobbyEntry entry = host.entries().get(0);
        assertNotNull(entry.getThumbnail(64, 36));
        InputStreamMessageReader reader = new InputStreamMessageReader(entry.getContent());
        int lines = 0;
        while (!reader.isEmpty()) {
            // Counts StrokeBegin messages across the whole content stream, one for each line.
            lines += reader.pull() instanceof StrokeBegin ? 1 : 0;
        }
        assertEquals(300, lines);

        // Its lines at the edges, read back as the protocol reads them: a point, a step of exactly
        // 2048 (one past the 12-bit range), a long line and one whose steps do not divide evenly.
        Method writeLine = KappStrokeCreator.class.getDeclaredMethod("writeKappFormatLine",
                OutputStream.class, int.class, int.class, int.class, int.class, int.class);
        writeLine.setAccessible(true);
        // Each row gives x1, y1, x2 and y2 in the order the method takes them after the colour.
        // Summing the LinePath steps must give back x2 minus x1 and y2 minus y1. For example, the
        // second row must give 2048 and -2048, and the third 14329 and 8190.
        for (int[] line : new int[][]{{700, 300, 700, 300}, {0, 4000, 2048, 1952}, {0, 0, 14329, 8190}, {0, 0, 3001, 1001}}) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The method is static, so the target is null. The colour 0xFF000000 is opaque black.
            writeLine.invoke(null, out, 0xFF000000, line[0], line[1], line[2], line[3]);
            reader = new InputStreamMessageReader(new ByteArrayInputStream(out.toByteArray()));
            int dx = 0;
            int dy = 0;
            while (!reader.isEmpty()) {
                Message message = reader.pull();
                if (message instanceof LinePath) {
                    dx += ((LinePath) message).dx();
                    dy += ((LinePath) message).dy();
                }
            }
            assertEquals(line[2] - line[0], dx);
            assertEquals(line[3] - line[1], dy);
        }
    }

    @Test
    public void messageGenerationStopsRightAfterStart() throws Exception {
        KappWirelessProtocolMessageGenerator generator = new KappWirelessProtocolMessageGenerator(
                new KappProtocolIntegratorBridge(WhiteboardLiteFactory.CreateWhiteboard().getRemoteInkService()));
        // Runs on its own thread, so the test can give up after ten seconds if a stop blocks.
        Thread user = new Thread(() -> {
            for (int i = 0; i < 20; i++) {
                generator.startMessageGeneration();
                generator.stopMessageGeneration();
            }
        });
        user.start();
        user.join(10000);
        // If the thread is still alive after the join times out, some stop never returned.
        assertFalse("stop after start never returned", user.isAlive());
    }

    @Test
    public void panZoomOptionsAcceptTheirDefaultsOnCommaLocale() {
        // The German locale writes decimals with a comma, and the dialog's defaults must still be
        // accepted.
        Locale.setDefault(Locale.GERMANY);
        shadowOf(activity).clickMenuItem(R.id.pan_zoom_options);
        host.settle(Duration.ZERO);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("pan_zoom_parameters_dialog")).getDialog();
        // The default minimum zoom is shown with a point even under the comma locale. Accepting it
        // must close the dialog.
        assertEquals("0.25", ((EditText) dialog.findViewById(R.id.minimum_zoom)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(Duration.ZERO);
        assertFalse(dialog.isShowing());

        // An emptied field is refused, and the app does not crash.
        shadowOf(activity).clickMenuItem(R.id.pan_zoom_options);
        host.settle(Duration.ZERO);
        dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("pan_zoom_parameters_dialog")).getDialog();
        ((EditText) dialog.findViewById(R.id.minimum_zoom)).setText("");
        // Confirming the emptied field must be handled without an exception; the test asserts
        // nothing more.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(Duration.ZERO);
    }
}
