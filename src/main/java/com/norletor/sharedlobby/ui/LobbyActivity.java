package com.norletor.sharedlobby.ui;

import android.app.Activity;
import android.os.Bundle;

import com.norletor.sharedlobby.cpi.ContentProviderLobbySource;

/**
 * Shows the lobby of the content provider whose base URI is the intent's data.
 */
public class LobbyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LobbyView lobbyView = new LobbyView(this);
        setContentView(lobbyView);
        lobbyView.setSource(new ContentProviderLobbySource(this, getIntent().getData()));
    }
}
