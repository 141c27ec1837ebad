/*
 * Supplies entry cards to the lobby list, choosing one of two card layouts and optionally putting
 * an add-new-whiteboard button at position 0. When the button is on, positions shift by one, so
 * adapter position p reads itemList element p minus 1. The count, the group lookup and binding all
 * use that mapping.
 */
package com.norletor.sharedlobby.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norletor.lobby.LobbyView.Adapter;
import com.norletor.sharedlobby.LobbyEntry;
import com.norletor.sharedlobby.R;

import java.util.List;

public class RecyclerViewEntryAdapter extends Adapter<BaseEntryViewHolder> {
    private static final String TAG = RecyclerViewEntryAdapter.class.getSimpleName();
    protected final Context context;
    private final List<LobbyEntry> itemList;
    protected final EntryDelegate delegate;
    private final int padToMultipleOf;
    protected final boolean selectable;
    private boolean useWhiteboardViews = false;
    private boolean newWhiteboardButtonEnabled  = false;


    @Override
    public int getFirstAvailableItem() {
        return 0;
    }

    @Override
    public Object getItemGroup(int position) {
        // The add button has no entry of its own, so it reports the first entry's group.
        if (position == 0 && newWhiteboardButtonEnabled) {
            return itemList.get(0).getGroupName();
        }
        return itemList.get(updatePosition(position)).getGroupName();
    }

    @Override
    public int getAvailableItemCount() {
        return getItemCount();
    }

    public RecyclerViewEntryAdapter(Context context, EntryDelegate delegate, int padToMultipleOf, List<LobbyEntry> itemList, boolean selectable) {
        this.itemList = itemList;
        this.context = context;
        this.delegate = delegate;
        this.padToMultipleOf = padToMultipleOf;
        this.selectable = selectable;
    }

    @Override
    public BaseEntryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder()");
        // The layout comes from the flag at creation time and viewType is ignored, so holders
        // created before useWhiteboardViews changes keep their old layout.
        if(!useWhiteboardViews) {
            View view = LayoutInflater.from(context).inflate(R.layout.view_card_entry, parent, false);
            return new EntryViewHolder(view, delegate, selectable);
        }
        View view = LayoutInflater.from(context).inflate(R.layout.whiteboard_view_card_entry, parent, false);
        return new WhiteboardEntryViewHolder(view, delegate, selectable);
    }

    @Override
    public void onBindViewHolder(BaseEntryViewHolder holder, int position) {
        // Negative positions get an empty placeholder card.
        if (position < 0) {
            holder.flagPlaceholder();
            return;
        } else if (position == 0 && newWhiteboardButtonEnabled) {
            holder.placeAddButton();
            return;
        }
        LobbyEntry entry;
        // The lookup holds the list's monitor; in this adapter, only this read synchronizes on it.
        synchronized (itemList) {
            entry = itemList.get(updatePosition(position));
        }
        Log.d(TAG, "Updating entry view for position " + position + " to lobby entry " + entry.getID() + " Holder: " + holder);
        holder.update(entry);
    }

    private int updatePosition(int position) {
        return newWhiteboardButtonEnabled ? position - 1 : position;
    }

    @Override
    public int getItemCount() {
        // An empty list yields 0 even with the button on, so the add button never shows alone.
        // Example: 3 entries with the button give 4, and position 2 binds entry 1.
        if(itemList.isEmpty()) {
            return 0;
        }
        return itemList.size()  + (newWhiteboardButtonEnabled ? 1 : 0);
    }

    /**
     * Only stores the flag; positions and the count follow it from the next call on.
     */
    public void addNewPageItem(boolean enabled) {
        newWhiteboardButtonEnabled = enabled;
    }

    public void useWhiteboardViews(boolean enabled) {
        useWhiteboardViews = enabled;
    }
}
