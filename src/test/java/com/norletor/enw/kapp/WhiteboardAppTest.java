package com.norletor.enw.kapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.fendevio.protocol.StrokeBegin;
import com.fendevio.protocol.StrokeEnd;
import com.norletor.enw.kapp.board.dispatch.MessageInjector;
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
import java.util.Iterator;
import java.util.List;

/** The app's jobs, from the launcher's start, as the board's user and other apps drive them. */
@RunWith(RobolectricTestRunner.class)
public class WhiteboardAppTest {
    AppHost host;
    MainActivity activity;

    @Before
    public void setUp() {
        host = new AppHost();
        activity = host.launch();
    }

    @After
    public void tearDown() {
        AppHost.endProcess();
    }

    /** A phone's stroke, as the protocol layer hands it to the board service's dispatcher. */
    void ink() {
        MessageInjector phone = host.board.getMessageDispatcher().registerListener(message -> { });
        phone.injectMessage(new StrokeBegin());
        phone.injectMessage(new StrokeEnd());
        host.settle(Duration.ofSeconds(3));
    }

    void broadcast(String action, Object... extras) {
        Intent intent = new Intent(action);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Boolean) {
                intent.putExtra((String) extras[i], (Boolean) extras[i + 1]);
            } else if (extras[i + 1] instanceof Integer) {
                intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
            } else {
                intent.putExtra((String) extras[i], (String) extras[i + 1]);
            }
        }
        host.deliver(true, intent);
    }

    List<LobbyEntry> entries() {
        List<LobbyEntry> entries = new ArrayList<>();
        for (Iterator<LobbyEntry> it = activity.getLobbyManager().queryItemList(); it.hasNext(); ) {
            entries.add(it.next());
        }
        return entries;
    }

    /** The entry cards the lobby shows. */
    static List<View> shownEntries(View view) {
        List<View> cards = new ArrayList<>();
        if (view.getId() == R.id.thumbnail_container && view.isShown()) {
            cards.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                cards.addAll(shownEntries(((ViewGroup) view).getChildAt(i)));
            }
        }
        return cards;
    }

    boolean sent(String action) {
        return shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    @Test
    public void whiteboardScreenStartsWithWorkspaceReadyAndPairingCode() {
        assertEquals(View.VISIBLE, activity._whiteboardWorkspaceView.getVisibility());
        // The tool changer exists once the workspace has told it is ready.
        assertNotNull(activity._whiteboardWorkspaceView.getToolChanger());
        assertSame(activity._whiteboard,
                ((KappServiceController.IWhiteboardLiteAdapter) host.board.getUserDefinedObject()).getBackingObject());
        QRCodeView qr = activity.findViewById(R.id.qr_display);
        assertTrue(qr.isShown());
        assertNotNull(qr.getDrawable());
    }

    @Test
    public void autosaveWritesAnEntryThatTheLobbyLists() {
        ink();
        List<LobbyEntry> entries = entries();
        assertEquals(1, entries.size());
        assertEquals("Whiteboard", entries.get(0).readMetadata("AppSource"));
        assertTrue(activity.findViewById(R.id.saving_status).isShown());

        broadcast("com.norletor.enw.kapp.OPEN_WHITEBOARD", "openWhiteboardLobby", true);
        assertTrue(activity.getLobbyManager().isLobbyVisible());
        assertEquals(1, shownEntries(activity.findViewById(R.id.lobby_view)).size());
    }

    @Test
    public void lobbyOpensSavingTheBoardThenNewWhiteboardFromCommandBarAndAnEntryOpens() {
        ink();
        broadcast("com.norletor.enw.kapp.OPEN_WHITEBOARD", "openWhiteboardLobby", true);
        LobbyManager lobby = activity.getLobbyManager();
        assertTrue(lobby.isLobbyVisible());
        long id = entries().get(0).getID();
        assertNotNull(entries().get(0).readMetadata("Viewport"));

        host.commandBar.pressButton("button_add_new", new Rect(0, 800, 72, 880));
        host.settle(Duration.ofSeconds(1));
        assertFalse(lobby.isLobbyVisible());
        assertFalse(lobby.isEntryAvailable());
        assertEquals(1, entries().size());
        assertFalse(activity.findViewById(R.id.prompt_container).findViewById(R.id.prompt_info_text).isShown());

        broadcast("com.norletor.enw.kapp.OPEN_WHITEBOARD", "openWhiteboardLobby", true, "saveCurrentEntry", false);
        shownEntries(activity.findViewById(R.id.lobby_view)).get(0).performClick();
        host.settle(Duration.ofSeconds(2));
        assertFalse(lobby.isLobbyVisible());
        assertTrue(lobby.isDeserialized());
        assertTrue(lobby.isExistingWhiteboard());
        assertEquals(id, entries().get(0).getID());
    }

    @Test
    public void newWhiteboardPageRequestSavesAndClearsTheBoardOnce() {
        ink();
        broadcast("com.norletor.enw.kapp.newWhiteboardPage", "saveCurrentEntry", true);
        assertFalse(activity.getLobbyManager().isEntryAvailable());
        assertNotNull(entries().get(0).readMetadata("Viewport"));

        // The receiver's other way: MainActivity started with the request.
        ink();
        host.deliver(false, new Intent("com.norletor.enw.kapp.newWhiteboardPage")
                .setClass(activity, MainActivity.class).putExtra("saveCurrentEntry", true));
        assertFalse(activity.getLobbyManager().isEntryAvailable());
        assertNotNull(entries().get(1).readMetadata("Viewport"));
        // A later resume does not clear the board again.
        ink();
        host.main.pause().resume();
        host.settle(Duration.ofSeconds(2));
        assertTrue(activity.getLobbyManager().isEntryAvailable());
    }

    @Test
    public void backAndHomeSaveAndClearTheBoard() {
        ink();
        host.commandBar.pressButton("button_id_back", new Rect());
        host.settle(Duration.ofSeconds(2));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.getLobbyManager().isEntryAvailable());
        assertNotNull(entries().get(0).readMetadata("Viewport"));
        assertTrue(sent("com.norletor.homescreen.NEW_KAPP_FILE"));

        ink();
        broadcast("com.norletor.enw.kapp.homeScreenButtonPressed");
        assertFalse(activity.getLobbyManager().isEntryAvailable());
        assertEquals(2, entries().size());
        assertNotNull(entries().get(1).readMetadata("Viewport"));
    }

    @Test
    public void closeArchiveRestoreAndPairingUrlBroadcasts() {
        broadcast("com.norletor.enw.kapp.close");
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        broadcast("com.norletor.intent.action.KBS_ARCHIVE_BOARD_INK", "ACTION_INFO", 0, "TITLE", "Phone");
        assertNotNull(ShadowToast.getLatestToast());
        touchWithPen();
        assertFalse(sent("com.norletor.enw.kapp.board.service.PEN_OR_ERASER_DOWN"));
        broadcast("com.norletor.intent.action.KBS_ARCHIVE_BOARD_INK", "ACTION_INFO", 1, "TITLE", "Phone");
        touchWithPen();
        assertTrue(sent("com.norletor.enw.kapp.board.service.PEN_OR_ERASER_DOWN"));

        QRCodeView qr = activity.findViewById(R.id.qr_display);
        Bitmap before = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        broadcast("com.norletor.intent.action.KBS_PAIRING_URL_CHANGED", "URL", "https://pair.example/?k=42");
        assertFalse(before.sameAs(((BitmapDrawable) qr.getDrawable()).getBitmap()));
    }

    void touchWithPen() {
        MotionEvent.PointerProperties pen = new MotionEvent.PointerProperties();
        pen.toolType = MotionEvent.TOOL_TYPE_STYLUS;
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, new MotionEvent.PointerProperties[]{pen},
                new MotionEvent.PointerCoords[]{new MotionEvent.PointerCoords()}, 0, 0, 1, 1, 0, 0, 0, 0);
        activity._whiteboardWorkspaceView.dispatchTouchEvent(down);
        host.settle(Duration.ZERO);
    }
}
