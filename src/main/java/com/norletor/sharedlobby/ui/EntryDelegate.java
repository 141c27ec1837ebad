package com.norletor.sharedlobby.ui;

import android.view.View;

import com.norletor.sharedlobby.LobbyEntry;

import java.util.concurrent.Executor;

/**
 * What the entry cards ask of the view that shows them; as an Executor it runs their thumbnail
 * loads.
 */
public interface EntryDelegate extends Executor {

    void onNewWhiteboardEntryClicked();

    void setSelected(LobbyEntry entry, boolean selected);

    boolean isSelected(LobbyEntry entry);

    void open(LobbyEntry entry, View view);
}
