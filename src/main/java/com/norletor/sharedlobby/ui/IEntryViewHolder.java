package com.norletor.sharedlobby.ui;

import android.view.View;

import com.norletor.sharedlobby.LobbyEntry;

public interface IEntryViewHolder {

    void update(LobbyEntry entry);

    /**
     * Shows the card as an empty slot.
     */
    void flagPlaceholder();

    /**
     * Shows the card as the button that starts a new whiteboard.
     */
    void placeAddButton();

    View getItemView();
}
