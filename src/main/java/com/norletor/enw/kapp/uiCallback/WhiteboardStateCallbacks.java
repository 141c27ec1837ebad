/*
 * Bridges whiteboard UI events to the lobby and to the current workspace. Lobby queries and hide
 * requests go straight to the LobbyManager. openLobby and clearAll decide whether the current
 * board is serialized, cleared, deleted or reset before handing over. Opening the lobby also sends
 * a library-viewed analytics event with the entry count and age quartiles, at most once per window
 * tracked by a timestamp in shared preferences. The whiteboard and ink service arrive after
 * construction through setters, so isEmptyTask has to cope with a missing whiteboard.
 */
package com.norletor.enw.kapp.uiCallback;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Pair;

import com.norletor.enw.kapp.LobbyManager;
import com.norletor.enw.kapp.MainActivity;
import com.norletor.enw.kapp.R;
import com.norletor.enw.kapp.board.util.KappApplication;
import com.norletor.enw.whiteboardlite.IRemoteInkService;
import com.norletor.enw.whiteboardlite.IWhiteboardLite;
import com.norletor.enw.whiteboardlite.IWorkspaceLite;
import com.norletor.kappiq.analytics.MixPanelUtils;
import com.norletor.kappiq.analytics.MixPanelWrapper;
import com.norletor.kappiq.ui.callbacks.IWhiteboardStateCallbacks;
import com.norletor.sharedlobby.LobbyEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class WhiteboardStateCallbacks implements IWhiteboardStateCallbacks {

    private static final String TAG = "kapp2.WBStateCBs";

    private final WorkspaceCallbacks _wsCallbacks;
    private final LobbyManager _lobbyManager;

    private MainActivity _sourceActivity;

    /**
     * Null until setWhiteboard is called, which isEmptyTask checks for.
     */
    private IWhiteboardLite _whiteboard;
    private IRemoteInkService _remoteInkService;

    public WhiteboardStateCallbacks(WorkspaceCallbacks wsCallbacks, LobbyManager lobbyManager, MainActivity sourceActivity) {
        _wsCallbacks = wsCallbacks;
        _lobbyManager = lobbyManager;
        _sourceActivity = sourceActivity;
    }

    public void setInkService(IRemoteInkService inkService) {
        _remoteInkService = inkService;
    }

    @Override
    public Future<Boolean> isEmptyTask() {

        // The callable runs on the calling thread through run() below, so the returned Future is
        // already done, and any exception thrown inside is kept and rethrown by get() wrapped in
        // an ExecutionException.
        FutureTask<Boolean> future = new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // A missing whiteboard, a workspace not yet created or a null workspace all count
                // as empty, so callers get true rather than an error.
                if (_whiteboard == null) {
                    Log.d(TAG, "Whiteboard null.");
                    return true;
                }

                if (!_whiteboard.isWorkspaceCreated()) {
                    Log.d(TAG, "No workspace yet.");
                    return true;
                }

                IWorkspaceLite workspace = _whiteboard.getWorkspace();
                if (workspace == null) {
                    Log.d(TAG, "Workspace null.");
                    return true;
                }

                return workspace.isEmpty();
            }
        });
        future.run();
        return future;
    }

    @Override
    public void openLobby(boolean save) {
        Log.d(TAG, "kappWhiteboard open lobby");
        _sourceActivity.changeUsbSourceVisibility();
        // Save anyway if the whiteboard contents have been modified.
        if(!save && isContentModified()) {
            save = true;
        }
        try {
            // Serialization runs synchronously on this thread before open, so the lobby opens with
            // the current board already stored.
            if (save) {
                _lobbyManager.serializeOnCurrentThread();
            }
            _lobbyManager.open(_sourceActivity);
        } catch (IOException e) {
            Log.e(TAG, "Unable to open lobby.");
        }
        sendOpenLobbyMetics();
    }

    private void sendOpenLobbyMetics() {
        long start = System.currentTimeMillis();
        KappApplication app = KappApplication.getInstance();
        SharedPreferences pref = app.getSharedPreferences(KappApplication.TAG, Context.MODE_PRIVATE);
        long lastSend = pref.getLong("timestamp_last_send_libview_event", 0);
        // Whole days since the last sent event, truncated: 86400000 ms is one day, so 47 hours
        // gives 1 and 49 hours gives 2. A missing timestamp reads as 0, which gives a huge value,
        // so the first call always sends.
        long diffDays = (start - lastSend) / 86400000L;

        // Only more than one whole day, meaning at least 2 after truncation, triggers the event.
        if (diffDays > 1) {
            Iterator<LobbyEntry> itemList = _lobbyManager.queryItemList();
            // Without an item list the event goes out with no parameters and the stored timestamp
            // is left as it is, so the next open tries again.
            if (itemList == null) {
                Log.d(TAG, "cannot calculate params for event");
                MixPanelWrapper.track(_sourceActivity, R.string.mpevent_wb_library_viewed);
                return;
            }

            // With no entries min_age is reported as Integer.MAX_VALUE, while the median and
            // quartile helpers fall back to 0.
            int n_items = 0, min_age = Integer.MAX_VALUE, median_age = 0, max_age = 0;
            int q1_age = 0, q3_age = 0;
            List<Integer> ages = new ArrayList<>();

            Date d = Calendar.getInstance().getTime();
            while (itemList.hasNext()) {
                LobbyEntry item = itemList.next();
                n_items++;
                int age = MixPanelUtils.daysBetween(item.getLastModified(), d);
                ages.add(age);
                if (age < min_age) {
                    min_age = age;
                }
                if (max_age < age) {
                    max_age = age;
                }
            }
            // The median and quartile helpers index straight into the list and rely on it being
            // sorted ascending.
            Collections.sort(ages);
            median_age = median(ages);
            q1_age = quartile1(ages);
            q3_age = quartile3(ages);

            long daysAgo = lastSend == 0 ? 0 : diffDays; // no Prev event ==> days_ago=0

            MixPanelWrapper.track(_sourceActivity, R.string.mpevent_wb_library_viewed
                    , Pair.create(R.string.mpevent_param_lib_n, n_items)
                    , Pair.create(R.string.mpevent_param_lib_min_age, min_age)
                    , Pair.create(R.string.mpevent_param_lib_q1_age, q1_age)
                    , Pair.create(R.string.mpevent_param_lib_median_age, median_age)
                    , Pair.create(R.string.mpevent_param_lib_q3_age, q3_age)
                    , Pair.create(R.string.mpevent_param_lib_max_age, max_age)
                    , Pair.create(R.string.mpevent_param_lib_days_ago, daysAgo)
                    );

            // Storing the send time after tracking starts the next window; commit() writes
            // synchronously on this thread.
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong("timestamp_last_send_libview_event", System.currentTimeMillis());
            editor.commit();
            long elapsed = System.currentTimeMillis() - start;
            Log.d(TAG, "Mixpanel: take to calculate openLobby event params:" + elapsed);
        }
    }

    /**
     * Returns the middle element for odd sizes, otherwise the mean of the two middle ones
     * truncated by integer division: [1,3,5,8] gives (3+5)/2 = 4. An empty list makes get(-1)
     * throw, so 0 is returned.
     */
    private static int median(List<Integer> list) {
        try {
            int size = list.size();
            int middle = size / 2;
            if (size % 2 == 1) { // List is odd.
                return list.get(middle);
            } else {
                return (list.get(middle - 1) + list.get(middle)) / 2;
            }
        } catch (IndexOutOfBoundsException e) {
            return 0;
        }
    }

    /**
     * Lower quartile by rank: the index is size*0.25 truncated, so [1,3,5,8] reads index 1 and
     * returns 3. An empty list throws on get(0) and returns 0.
     */
    private static int quartile1(List<Integer> list) {
        try {
            Double index = list.size() * .25D;
            index.intValue();
            return list.get(index.intValue());
        } catch (IndexOutOfBoundsException e) {
            return 0;
        }
    }

    /**
     * Same scheme at 0.75: [1,3,5,8] reads index 3 and returns 8, and a one-element list reads
     * index 0.
     */
    private static int quartile3(List<Integer> list) {
        try {
            Double index = list.size() * .75D;
            index.intValue();
            return list.get(index.intValue());
        } catch (IndexOutOfBoundsException e) {
            return 0;
        }
    }

    @Override
    public void clearAll(boolean saveWorkspace) {
        try {
            // Saves only when asked and when the current entry is neither deleted nor unavailable,
            // so a discarded entry is not written again.
            if (saveWorkspace && !_lobbyManager.isDeletedEntry() && _lobbyManager.isEntryAvailable()) {
                _lobbyManager.serialize();
            }

            Log.d(TAG, "Calling clear all on workspace.");

            // Call top-level kapp2 clear method.
            _wsCallbacks.clearWhiteboard();

            // If we aren't saving and we aren't pulling an existing doc from the library,
            // delete the current lobby item.
            if (!saveWorkspace && !_lobbyManager.isExistingWhiteboard()) {
                Log.d(TAG, "Not saving contents for a new whiteboard; deleting.");
                _lobbyManager.deleteEntryAndReset();
            } else {
                // Saved boards and boards opened from the library keep their stored entry, and the
                // manager only resets its current entry.
                _lobbyManager.resetEntry();
            }
        } catch (IOException e) {
            Log.e(TAG, "Unable to open lobby.");
        }
    }

    @Override
    public boolean isLobbyAvailable() {
        return _lobbyManager.isLobbyAvailable();
    }

    @Override
    public boolean isLobbyFeatureEnabled() {
        return _lobbyManager.isLobbyFeatureEnabled();
    }

    @Override
    public boolean isContentModified() {
        return _lobbyManager.isContentModified();
    }

    @Override
    public boolean isExistingWhiteboard() {
        return _lobbyManager.isExistingWhiteboard();
    }

    @Override
    public boolean isLobbyEmpty() {
        return _lobbyManager.isLobbyEmpty();
    }

    @Override
    public void hideLobby() {
        _lobbyManager.hide();
    }

    @Override
    public boolean isLobbyVisible() {
        return _lobbyManager.isLobbyVisible();
    }

    /**
     * Must be called before isEmptyTask can report real workspace contents.
     */
    public void setWhiteboard(final IWhiteboardLite whiteboard) {
        _whiteboard = whiteboard;
    }

}
