/*
 * Keeps the source's entries in a list shared with the RecyclerViewEntryAdapter, and the selected
 * ids in an ordered set. refresh reloads the list, drops selections for entries that are gone and
 * redraws the grid and buttons. setSource makes this view the source's change listener, so any
 * entry update triggers a full refresh, posted to the UI thread when it comes from another thread.
 * Cards call back through EntryDelegate to toggle selection, open an entry through the source, and
 * run thumbnail work on the AsyncTask thread pool. Delete and export are enabled only while
 * something is selected, and they offer the ids to the delegate first.
 */
package com.norletor.sharedlobby.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.norletor.sharedlobby.LobbyEntry;
import com.norletor.sharedlobby.LobbyEntryListener;
import com.norletor.sharedlobby.LobbySource;
import com.norletor.sharedlobby.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The lobby screen: the entries of a LobbySource in a grid grouped by their group names, with an
 * optional new-whiteboard tile, selection, and a footer that deletes or exports the selected
 * entries through the delegate. It follows the source's changes, and does its view work on the UI
 * thread whichever thread asks for it.
 */
public class LobbyView extends FrameLayout implements EntryDelegate, LobbyEntryListener {
    private static final String TAG = LobbyView.class.getSimpleName();

    private static final float PREVIEW_END_SCALE = 0.25f;

    /**
     * Fully qualified because its simple name clashes with this class.
     */
    private final com.norletor.lobby.LobbyView grid;
    private final View deleteButton;
    private final View exportButton;
    private final ImageView previewView;
    /**
     * The adapter holds this same list instance, so refilling it here is what the grid shows after
     * notifyDataSetChanged.
     */
    private final List<LobbyEntry> entries = new ArrayList<>();
    /**
     * Insertion order is kept, so ids reach the delegate and the delete loop in the order they
     * were selected.
     */
    private final Set<Long> selectedIds = new LinkedHashSet<>();
    private final RecyclerViewEntryAdapter adapter;

    private LobbySource source;
    private LobbyViewDelegate delegate;
    private INewWhiteboardListener newWhiteboardListener;
    private boolean autoCloseWhenEmptied;
    private boolean newWhiteboardButtonEnabled;
    private boolean allEntriesDeleted;

    public LobbyView(Context context) {
        this(context, null);
    }

    public LobbyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.lobby_view_content, this);
        grid = findViewById(R.id.lobby_grid);
        deleteButton = findViewById(R.id.lobby_delete_button);
        exportButton = findViewById(R.id.lobby_export_button);
        previewView = findViewById(R.id.lobby_preview);

        int columns = getResources().getInteger(R.integer.lobby_column_count);
        adapter = new RecyclerViewEntryAdapter(context, this, columns, entries, true);
        adapter.useWhiteboardViews(true);
        grid.setLobbyAdapter(adapter, columns);

        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no delegate, deletion happens at once; a delegate can stop it by returning
                // false. Each callback gets a copy of the ids, so later selection changes do not
                // alter it.
                if (delegate == null || delegate.onDeleteClicked(view, new ArrayList<>(selectedIds))) {
                    deleteSelectedEntries();
                }
            }
        });
        exportButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Export needs a delegate, and the selection is cleared only when the delegate
                // returns true.
                if (delegate != null && delegate.onExportToUSBClicked(view, new ArrayList<>(selectedIds))) {
                    deselectAllEntries();
                }
            }
        });
        updateButtons();
    }

    public void setSource(LobbySource source) {
        this.source = source;
        // Registration comes before the first load, so a change arriving in between still leads to
        // another refresh.
        source.registerChangeListener(this);
        refresh();
    }

    @Override
    public void entryUpdated(LobbyEntry entry, UpdatedField field) {
        refresh();
    }

    public void setDelegate(LobbyViewDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * When set, the delegate is told to close the lobby once a deletion leaves it empty.
     */
    public void setAutoCloseWhenEmptied(boolean autoClose) {
        this.autoCloseWhenEmptied = autoClose;
    }

    public void setNewWhiteboardListener(INewWhiteboardListener listener) {
        this.newWhiteboardListener = listener;
    }

    /**
     * Shows or hides the new-whiteboard tile in front of the entries.
     */
    public void enableNewWhiteboardButton(boolean enable) {
        newWhiteboardButtonEnabled = enable;
        adapter.addNewPageItem(enable);
        grid.notifyDataSetChanged();
    }

    /**
     * Reads the entries from the source again. Selected entries that are gone are deselected.
     */
    public void refresh() {
        // Change callbacks may arrive on any thread. The call is re-posted so the list, the
        // selection and the views are only touched on the UI thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(this::refresh);
            return;
        }
        synchronized (entries) {
            entries.clear();
            if (source != null) {
                // A null filter asks for all entries.
                Iterator<LobbyEntry> items = source.queryItemList(null);
                while (items.hasNext()) {
                    entries.add(items.next());
                }
            }
        }
        Set<Long> shownIds = new LinkedHashSet<>();
        for (LobbyEntry entry : entries) {
            shownIds.add(entry.getID());
        }
        // For example, with {3, 5} selected and entries {1, 3} now shown, the selection becomes
        // {3}.
        selectedIds.retainAll(shownIds);
        // The flag is cleared only when entries exist again; an empty reload leaves it as it was.
        if (!entries.isEmpty()) {
            allEntriesDeleted = false;
        }
        grid.notifyDataSetChanged();
        updateButtons();
    }

    public void reloadEntry(long entryId) {
        Log.d(TAG, "Reloading entry " + entryId);
        refresh();
    }

    public void deleteSelectedEntries() {
        if (source != null) {
            for (long id : selectedIds) {
                source.deleteEntry(id);
            }
        }
        selectedIds.clear();
        refresh();
        // On the UI thread refresh reloads synchronously, so this check sees the list after the
        // deletions.
        if (entries.isEmpty()) {
            allEntriesDeleted = true;
            if (autoCloseWhenEmptied && delegate != null) {
                delegate.onCloseLobby();
            }
        }
    }

    /**
     * @return true when the last deletion left the lobby empty
     */
    public boolean areAllEntriesDeleted() {
        return allEntriesDeleted;
    }

    public void deselectAllEntries() {
        selectedIds.clear();
        grid.notifyDataSetChanged();
        updateButtons();
    }

    public void resetPosition() {
        grid.scrollToPosition(0);
    }

    /**
     * Shows the entries with the entry's group in view, and the preview of the whiteboard shrinking
     * away over them.
     */
    public void openWithPreviewTransition(Bitmap preview, LobbyEntry entry) {
        refresh();
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getID() == entry.getID()) {
                // When the new-whiteboard tile is enabled it takes adapter position 0, so entry
                // index i is at position i + 1; the third entry, index 2, is at position 3.
                int group = grid.getGroupPosition(newWhiteboardButtonEnabled ? i + 1 : i);
                // A negative group position is clamped so the grid scrolls to the top.
                grid.scrollToPosition(Math.max(group, 0));
                break;
            }
        }
        // Cancelling first stops a running transition, and its end action does not run. The
        // properties are then reset because the cancelled animation leaves them part-way.
        previewView.animate().cancel();
        previewView.setImageBitmap(preview);
        previewView.setAlpha(1f);
        previewView.setScaleX(1f);
        previewView.setScaleY(1f);
        previewView.setVisibility(VISIBLE);
        // Fades to transparent while shrinking to a quarter of its size over the platform's medium
        // animation time. The end action hides the view and drops the bitmap.
        previewView.animate().alpha(0f).scaleX(PREVIEW_END_SCALE).scaleY(PREVIEW_END_SCALE)
                .setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime))
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        previewView.setVisibility(GONE);
                        previewView.setImageDrawable(null);
                    }
                });
    }

    private void updateButtons() {
        deleteButton.setEnabled(!selectedIds.isEmpty());
        exportButton.setEnabled(!selectedIds.isEmpty());
    }

    @Override
    public void execute(Runnable task) {
        // Card thumbnail loads run on the shared AsyncTask pool, off the UI thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
    }

    @Override
    public void onNewWhiteboardEntryClicked() {
        // The lobby is closed before the listener starts the new whiteboard.
        if (delegate != null) {
            delegate.onCloseLobby();
        }
        if (newWhiteboardListener != null) {
            newWhiteboardListener.onNewWhiteboardClicked();
        }
    }

    @Override
    public void setSelected(LobbyEntry entry, boolean selected) {
        if (selected) {
            selectedIds.add(entry.getID());
        } else {
            selectedIds.remove(entry.getID());
        }
        // Only the footer buttons are updated here; the grid is not redrawn.
        updateButtons();
    }

    @Override
    public boolean isSelected(LobbyEntry entry) {
        return selectedIds.contains(entry.getID());
    }

    @Override
    public void open(LobbyEntry entry, View view) {
        if (source != null) {
            // The source decides how to open the entry, with no extra arguments; the tapped view
            // is not used.
            source.openEntry(entry, null);
        }
    }
}
