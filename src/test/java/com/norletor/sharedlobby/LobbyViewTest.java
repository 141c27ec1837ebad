/*
 * Drives LobbyView on a real activity over an app lobby with three entries. The delegate records
 * export clicks and close calls and accepts every delete. The test waits for the background card
 * loads, then selects two cards, exports them and deletes them. It then selects and deletes the
 * last card, checking that the view reports itself emptied and asks to close exactly once.
 */
package com.norletor.sharedlobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.norletor.sharedlobby.db.DateGroupedSQLiteBackedLobby;
import com.norletor.sharedlobby.db.SQLiteBackedLobby;
import com.norletor.sharedlobby.ui.LobbyView;
import com.norletor.sharedlobby.ui.LobbyViewDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LobbyViewTest {

    /**
     * Ids handed to the export callback, used later to tell the deleted entries from the kept one.
     */
    private final List<Long> exported = new ArrayList<>();
    /**
     * Counts onCloseLobby calls; it must reach one only after the last entry is deleted.
     */
    private int closed;

    private final LobbyViewDelegate delegate = new LobbyViewDelegate() {
        @Override
        public boolean onDeleteClicked(View deleteButton, Collection<Long> entryIds) {
            // Every delete request is accepted.
            return true;
        }

        @Override
        public boolean onExportToUSBClicked(View exportButton, Collection<Long> entryIds) {
            exported.addAll(entryIds);
            return false;
        }

        @Override
        public void onCloseLobby() {
            closed++;
        }
    };

    @Test
    public void showsSelectsExportsAndDeletesEntries() throws Exception {
        LobbyTestFiles.deleteEntryFolders();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SQLiteBackedLobby lobby = new DateGroupedSQLiteBackedLobby(activity, null);
        Set<Long> ids = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            // Only the first entry gets a description; the other two are created with null.
            ids.add(lobby.createEntry(i == 0 ? "Board" : null).getID());
        }
        LobbyView view = new LobbyView(activity);
        activity.setContentView(view);
        view.setSource(lobby);
        view.setDelegate(delegate);
        // With auto-close on, emptying the view leads to a call of onCloseLobby.
        view.setAutoCloseWhenEmptied(true);
        // The main looper runs both before and after the background pool drains, so that posted
        // work and the results of the loads both reach the cards.
        shadowOf(Looper.getMainLooper()).idle();
        // The cards load thumbnails and captions in the background.
        ThreadPoolExecutor loads = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        while (loads.getActiveCount() > 0 || !loads.getQueue().isEmpty()) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();

        // Only check boxes that are shown are counted, which gives one per card, three here.
        List<CheckBox> boxes = shownCheckBoxes(view);
        assertEquals(3, boxes.size());
        boxes.get(0).performClick();
        boxes.get(1).performClick();
        view.findViewById(R.id.lobby_export_button).performClick();
        // Export receives exactly the two selected ids.
        assertEquals(2, exported.size());

        view.findViewById(R.id.lobby_delete_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Delete acts on the same two selected entries. Removing the exported ids from all three
        // leaves the one unselected id.
        ids.removeAll(exported);
        long kept = ids.iterator().next();
        assertEquals(1, lobby.queryEntryCount());
        assertNotNull(lobby.queryEntry(kept));
        assertNull(lobby.queryEntry(exported.get(0)));
        assertEquals(1, shownCheckBoxes(view).size());
        assertFalse(view.areAllEntriesDeleted());
        // One entry remains, so the view is not emptied and close has not been called.
        assertEquals(0, closed);

        shownCheckBoxes(view).get(0).performClick();
        view.findViewById(R.id.lobby_delete_button).performClick();
        assertTrue(view.areAllEntriesDeleted());
        assertEquals(1, closed);
    }

    /**
     * Walks the view tree depth-first and collects check boxes that are shown. Hidden boxes are
     * skipped, and a check box's own children are not searched.
     */
    private static List<CheckBox> shownCheckBoxes(View view) {
        List<CheckBox> boxes = new ArrayList<>();
        if (view instanceof CheckBox && view.isShown()) {
            boxes.add((CheckBox) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                boxes.addAll(shownCheckBoxes(group.getChildAt(i)));
            }
        }
        return boxes;
    }
}
