/*
 * Drives a launched MainActivity through the AppHost harness and checks what the user and other
 * apps see. The covered behavior is the first workspace and pairing code, autosave into lobby
 * entries, and opening the lobby and new boards. It also covers new-page requests by broadcast, by
 * activity intent and on a cold start, the back and home buttons, and the close, archive and
 * pairing-URL broadcasts. setUp gives each test a new host and activity, and tearDown calls
 * AppHost.endProcess after it. Results are read back through host.entries(), host.sent(...) and
 * the activity's LobbyManager.
 */
package com.norletor.enw.kapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.norletor.enw.kapp.lifeCycle.KappServiceController;
import com.norletor.kappiq.ui.qrcode.view.QRCodeView;
import com.norletor.sharedlobby.LobbyEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The app's jobs, from the launcher's start, as the board's user and other apps drive them. */
@RunWith(RobolectricTestRunner.class)
public class WhiteboardAppTest {
    /**
     * Recreated before every test; the new-page test replaces it with a second host partway
     * through to start the app cold.
     */
    AppHost host;
    MainActivity activity;

    @Before
    public void setUp() {
        host = new AppHost();
        activity = host.launch();
    }

    @After
    public void tearDown() {
        // Static, so it acts whichever AppHost instance the test left in the host field.
        AppHost.endProcess();
    }

    /** The entry cards the lobby shows. */
    static List<View> shownEntries(View view) {
        List<View> cards = new ArrayList<>();
        // A card counts only if it has the thumbnail container ID and isShown, which needs its
        // ancestors visible too; a matching view's children are not searched further.
        if (view.getId() == R.id.thumbnail_container && view.isShown()) {
            cards.add(view);
        } else if (view instanceof ViewGroup) {
            // Depth first over children in index order, so get(0) in the tests is the first card
            // in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                cards.addAll(shownEntries(((ViewGroup) view).getChildAt(i)));
            }
        }
        return cards;
    }

    @Test
    public void whiteboardScreenStartsWithWorkspaceReadyAndPairingCode() {
        assertEquals(View.VISIBLE, activity._whiteboardWorkspaceView.getVisibility());
        // The tool changer exists once the workspace has told it is ready.
        assertNotNull(activity._whiteboardWorkspaceView.getToolChanger());
        // assertSame shows the adapter the board holds wraps this activity's whiteboard instance
        // itself.
        assertSame(activity._whiteboard,
                ((KappServiceController.IWhiteboardLiteAdapter) host.board.getUserDefinedObject()).getBackingObject());
        QRCodeView qr = activity.findViewById(R.id.qr_display);
        assertTrue(qr.isShown());
        // A drawable on the QR view shows a pairing code was rendered at startup, before any
        // pairing-URL broadcast.
        assertNotNull(qr.getDrawable());
    }

    @Test
    public void autosaveWritesAnEntryThatTheLobbyLists() {
        // After one inking pass the test expects exactly one entry, tagged with AppSource
        // Whiteboard, and the saving status shown.
        host.ink();
        List<LobbyEntry> entries = host.entries();
        assertEquals(1, entries.size());
        assertEquals("Whiteboard", entries.get(0).readMetadata("AppSource"));
        assertTrue(activity.findViewById(R.id.saving_status).isShown());

        // Passing openWhiteboardLobby as true is how another app opens the lobby; it then shows
        // one card for the single entry.
        host.broadcast("com.norletor.enw.kapp.OPEN_WHITEBOARD", "openWhiteboardLobby", true);
        assertTrue(activity.getLobbyManager().isLobbyVisible());
        assertEquals(1, shownEntries(activity.findViewById(R.id.lobby_view)).size());
    }

    @Test
    public void lobbyOpensSavingTheBoardThenNewWhiteboardFromCommandBarAndAnEntryOpens() {
        host.ink();
        host.broadcast("com.norletor.enw.kapp.OPEN_WHITEBOARD", "openWhiteboardLobby", true);
        LobbyManager lobby = activity.getLobbyManager();
        assertTrue(lobby.isLobbyVisible());
        // Kept so the final check can prove the clicked card reopened this same entry.
        long id = host.entries().get(0).getID();
        assertNotNull(host.entries().get(0).readMetadata("Viewport"));

        // The Rect is the pressed button's bounds; after a second the lobby is closed, no entry is
        // open and the count stays at one.
        host.commandBar.pressButton("button_add_new", new Rect(0, 800, 72, 880));
        host.settle(Duration.ofSeconds(1));
        assertFalse(lobby.isLobbyVisible());
        assertFalse(lobby.isEntryAvailable());
        assertEquals(1, host.entries().size());
        assertFalse(activity.findViewById(R.id.prompt_container).findViewById(R.id.prompt_info_text).isShown());

        // With saveCurrentEntry false the lobby opens without a save, so the first card is still
        // the inked board.
        host.broadcast("com.norletor.enw.kapp.OPEN_WHITEBOARD", "openWhiteboardLobby", true, "saveCurrentEntry", false);
        shownEntries(activity.findViewById(R.id.lobby_view)).get(0).performClick();
        host.settle(Duration.ofSeconds(2));
        assertFalse(lobby.isLobbyVisible());
        // Deserialized plus existing-whiteboard shows the entry was loaded from storage, and the
        // matching ID shows no copy was made.
        assertTrue(lobby.isDeserialized());
        assertTrue(lobby.isExistingWhiteboard());
        assertEquals(id, host.entries().get(0).getID());
    }

    @Test
    public void newWhiteboardPageRequestSavesAndClearsTheBoardOnce() {
        host.ink();
        // The broadcast form of the request: with saveCurrentEntry true the inked board is saved,
        // with Viewport metadata, and no entry is left open.
        host.broadcast("com.norletor.enw.kapp.newWhiteboardPage", "saveCurrentEntry", true);
        assertFalse(activity.getLobbyManager().isEntryAvailable());
        assertNotNull(host.entries().get(0).readMetadata("Viewport"));

        // The receiver's other way: MainActivity started with the request.
        host.ink();
        // The same request as an explicit MainActivity intent; its save is read at index 1 of the
        // entry list.
        host.deliver(false, new Intent("com.norletor.enw.kapp.newWhiteboardPage")
                .setClass(activity, MainActivity.class).putExtra("saveCurrentEntry", true));
        assertFalse(activity.getLobbyManager().isEntryAvailable());
        assertNotNull(host.entries().get(1).readMetadata("Viewport"));
        // A later resume does not clear the board again.
        host.ink();
        // Pausing and resuming must not run the handled request again, so the entry inked just
        // before stays open.
        host.main.pause().resume();
        host.settle(Duration.ofSeconds(2));
        assertTrue(activity.getLobbyManager().isEntryAvailable());

        // A cold app: the request starts MainActivity, which is done with it once the whiteboard is up.
        host.main.pause().stop().destroy();
        shadowOf(activity.getSystemService(ActivityManager.class)).setTasks(List.of());
        host = new AppHost();
        host.broadcast("com.norletor.enw.kapp.newWhiteboardPage", "saveCurrentEntry", true);
        MainActivity cold = (MainActivity) host.top;
        // A null action shows the request was cleared from the activity's intent once handled.
        assertNull(cold.getIntent().getAction());
        assertFalse(cold.getLobbyManager().isEntryAvailable());
    }

    @Test
    public void backAndHomeSaveAndClearTheBoard() {
        host.ink();
        // Back moves the task behind others, saves and clears the board, and reports the file to
        // the home screen with NEW_KAPP_FILE.
        host.commandBar.pressButton("button_id_back", new Rect());
        host.settle(Duration.ofSeconds(2));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.getLobbyManager().isEntryAvailable());
        assertNotNull(host.entries().get(0).readMetadata("Viewport"));
        assertTrue(host.sent("com.norletor.homescreen.NEW_KAPP_FILE"));

        host.ink();
        // The home-button broadcast does the same, so the second inked board becomes a second
        // entry.
        host.broadcast("com.norletor.enw.kapp.homeScreenButtonPressed");
        assertFalse(activity.getLobbyManager().isEntryAvailable());
        assertEquals(2, host.entries().size());
    }

    @Test
    public void closeArchiveRestoreAndPairingUrlBroadcasts() {
        // The close broadcast moves the task behind others.
        host.broadcast("com.norletor.enw.kapp.close");
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        // With ACTION_INFO 0 a toast appears and a pen-down is not reported; with 1 the same touch
        // sends PEN_OR_ERASER_DOWN again.
        host.broadcast("com.norletor.intent.action.KBS_ARCHIVE_BOARD_INK", "ACTION_INFO", 0, "TITLE", "Phone");
        assertNotNull(ShadowToast.getLatestToast());
        touchWithPen();
        assertFalse(host.sent("com.norletor.enw.kapp.board.service.PEN_OR_ERASER_DOWN"));
        host.broadcast("com.norletor.intent.action.KBS_ARCHIVE_BOARD_INK", "ACTION_INFO", 1, "TITLE", "Phone");
        touchWithPen();
        assertTrue(host.sent("com.norletor.enw.kapp.board.service.PEN_OR_ERASER_DOWN"));

        QRCodeView qr = activity.findViewById(R.id.qr_display);
        // The current QR bitmap is kept so sameAs can compare it pixel by pixel with the one drawn
        // for the new URL.
        Bitmap before = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        host.broadcast("com.norletor.intent.action.KBS_PAIRING_URL_CHANGED", "URL", "https://pair.example/?k=42");
        assertFalse(before.sameAs(((BitmapDrawable) qr.getDrawable()).getBitmap()));
    }

    /**
     * One stylus down at the workspace origin, used to see whether pen input reaches the board
     * service.
     */
    void touchWithPen() {
        host.touch(activity._whiteboardWorkspaceView, MotionEvent.ACTION_DOWN, MotionEvent.TOOL_TYPE_STYLUS, 0, 0);
    }
}
