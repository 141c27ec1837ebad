/*
 * Launches MainActivity through AppHost, keeps its LobbyManager, and checks the lobby against the
 * app's content provider and the advanced settings provider. Tests open the lobby with the
 * OPEN_WHITEBOARD broadcast, reach entries and entry files through URIs under BASE, and let work
 * run with host.settle. The settings test writes through AdvancedSettingsProvider and watches the
 * lobby react. tearDown ends the host's process after each test.
 */
package com.norletor.enw.kapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.norletor.sharedlobby.LobbyEntry;
import com.norletor.sharedlobby.cpi.ContentProviderLobby;
import com.norletor.sharedlobby.ui.LobbyView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

import smart.settings.advanced.AdvancedSettingsProvider;

/**
 * The lobby's jobs beyond listing and opening: entries opened by a VIEW intent, its own
 * new-whiteboard tile, deleting through the prompt, and following the board's library settings.
 */
@RunWith(RobolectricTestRunner.class)
public class WhiteboardLobbyTest {
    /**
     * Entry URIs append the entry ID to this base, and entry file URIs use
     * entries/<id>/files/<name>.
     */
    static final Uri BASE = Uri.parse("content://com.norletor.enw.kapp.whiteboard");
    AppHost host;
    MainActivity activity;
    LobbyManager lobby;

    @Before
    public void setUp() {
        host = new AppHost();
        activity = host.launch();
        lobby = activity.getLobbyManager();
    }

    @After
    public void tearDown() {
        AppHost.endProcess();
    }

    /**
     * saveCurrentEntry chooses whether the open board is saved first; the assertion fails the
     * caller at once if the lobby did not appear.
     */
    void openLobby(boolean saveCurrentEntry) {
        host.broadcast("com.norletor.enw.kapp.OPEN_WHITEBOARD", "openWhiteboardLobby", true, "saveCurrentEntry", saveCurrentEntry);
        assertTrue(lobby.isLobbyVisible());
    }

    /**
     * Builds BASE/<id> as an ACTION_VIEW intent for MainActivity and hands it over with
     * deliver(false, ...), as another app viewing that entry would.
     */
    void view(long entryId) {
        host.deliver(false, new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(BASE, String.valueOf(entryId))).setClass(activity, MainActivity.class));
    }

    @Test
    public void viewIntentOpensAWhiteboardEntryAndHandsAnAcetateEntryToTheInkApp() {
        host.ink();
        // Read before the new page clears the board, so view(id) can reopen it later.
        long id = host.entries().get(0).getID();
        host.broadcast("com.norletor.enw.kapp.newWhiteboardPage", "saveCurrentEntry", true);
        assertFalse(lobby.isEntryAvailable());
        host.ink();

        // Opened over another entry, the requested one loads; its preview covers the board meanwhile.
        view(id);
        // Checked right after view, before any settle, while the saved preview covers the board.
        assertNotNull(((ImageView) activity.findViewById(R.id.overlay_image_view)).getDrawable());
        assertTrue(lobby.isEntryAvailable());
        // The phone's next stroke goes on into the opened entry.
        host.ink();
        // Two entries are the first board and the one inked after the new page; the stroke added
        // none.
        assertEquals(2, host.entries().size());

        // An entry made directly through ContentProviderLobby with another AppSource is not loaded
        // here; the app broadcasts showLobbyEntry with its ID and transitOpen, enables the system
        // picker and leaves no entry open.
        LobbyEntry acetate = new ContentProviderLobby(host.app, BASE).createEntry("Ink notes");
        acetate.writeMetadata("AppSource", "Acetate");
        view(acetate.getID());
        // findFirst().get() throws when no such broadcast was sent, which fails the test.
        Intent shown = shadowOf(host.app).getBroadcastIntents().stream()
                .filter(i -> "com.norletor.smartink.showLobbyEntry".equals(i.getAction())).findFirst().get();
        assertEquals(acetate.getID(), shown.getLongExtra("lobbyEntryId", 0));
        assertTrue(shown.getBooleanExtra("transitOpen", false));
        assertTrue(host.sent("com.android.systemui.channels.ENABLE_PICKER"));
        assertFalse(lobby.isEntryAvailable());
    }

    @Test
    public void lobbyListsTheSavedBoardsAndFollowsAnotherAppWritingAnEntrysFile() throws IOException {
        // Two rounds of ink and a saving new page give two saved entries and a cleared board.
        for (int i = 0; i < 2; i++) {
            host.ink();
            host.broadcast("com.norletor.enw.kapp.newWhiteboardPage", "saveCurrentEntry", true);
        }
        // Opening without a save keeps the cleared board out, so exactly two cards show.
        openLobby(false);
        View lobbyView = activity.findViewById(R.id.lobby_view);
        assertEquals(2, WhiteboardAppTest.shownEntries(lobbyView).size());

        long id = host.entries().get(0).getID();
        // Writes one byte into a file of the first entry through the content resolver; after a
        // second the lobby must still show both cards, neither dropped nor doubled.
        try (OutputStream out = host.app.getContentResolver().openOutputStream(Uri.withAppendedPath(BASE, "entries/" + id + "/files/notes.txt"))) {
            out.write(1);
        }
        host.settle(Duration.ofSeconds(1));
        assertEquals(2, WhiteboardAppTest.shownEntries(lobbyView).size());
    }

    @Test
    public void lobbyTileStartsANewWhiteboardAndDeletingAsksFirst() {
        host.ink();
        openLobby(true);
        View lobbyView = activity.findViewById(R.id.lobby_view);
        lobbyView.findViewById(R.id.new_whiteboard).performClick();
        host.settle(Duration.ofSeconds(1));
        assertFalse(lobby.isLobbyVisible());
        assertFalse(lobby.isEntryAvailable());
        assertEquals(1, host.entries().size());

        // The stand-in engine never reports an empty board, so the new one is not saved.
        openLobby(false);
        View prompt = activity.findViewById(R.id.prompt_container);
        // The same select-and-delete runs twice: No keeps the entry, a count of 1, then OK deletes
        // it, a count of 0; the prompt text must be shown before each answer.
        for (int answer : new int[]{R.id.prompt_button_no, R.id.prompt_button_ok}) {
            ((LobbyView) lobbyView).setSelected(host.entries().get(0), true);
            lobbyView.findViewById(R.id.lobby_delete_button).performClick();
            host.settle(Duration.ZERO);
            assertTrue(prompt.findViewById(R.id.prompt_info_text).isShown());
            prompt.findViewById(answer).performClick();
            host.settle(Duration.ofSeconds(1));
            assertEquals(answer == R.id.prompt_button_ok ? 0 : 1, host.entries().size());
        }
        // After the last entry is deleted the lobby is no longer visible.
        assertFalse(lobby.isLobbyVisible());
    }

    @Test
    public void lobbyFollowsTheLibrarySettingsOfTheBoard() {
        setting("Retention policy", "For 1 week");
        // The text For 1 week reads back from the lobby as 7 retention days.
        assertEquals(7, new ContentProviderLobby(host.app, BASE).getRetentionPolicyDays());

        host.ink();
        openLobby(true);
        // Turning the library off while the lobby shows hides it and leaves no entries, the one
        // saved on opening included.
        setting("Enable library", "false");
        assertFalse(lobby.isLobbyVisible());
        assertTrue(host.entries().isEmpty());
    }

    /**
     * Writes one key at the advanced settings provider's base URI, then settles a second so the
     * app can react.
     */
    void setting(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(key, value);
        host.app.getContentResolver().update(Uri.parse("content://" + AdvancedSettingsProvider.AUTHORITY), values, null, null);
        host.settle(Duration.ofSeconds(1));
    }
}
