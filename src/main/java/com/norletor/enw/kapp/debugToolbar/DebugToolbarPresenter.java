/*
 * Wires the buttons of the main activity's debug toolbar to tool switches on the workspace, a
 * background job that creates lobby entries, a deliberate crash, a show/hide toggle for the
 * toolbar and a popup copy of the main menu. The constructor starts a worker HandlerThread and
 * registers an application-wide lifecycle callback that quits that thread when this activity is
 * destroyed. It then builds a ContentProviderLobby and only after that looks up the buttons, so
 * the activity's content view must already be inflated. Entry creation runs on the worker thread
 * and hands control back to the UI thread to re-enable its button.
 */
package com.norletor.enw.kapp.debugToolbar;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import com.norletor.enw.kapp.MainActivity;
import com.norletor.enw.kapp.R;
import com.norletor.enw.kapp.menu.ActionBarMenu;
import com.norletor.enw.kapp.testing.KappStrokeCreator;
import com.norletor.enw.whiteboardlite.WorkspaceView;
import com.norletor.sharedlobby.LobbyEntry;
import com.norletor.sharedlobby.cpi.ContentProviderLobby;
import com.norletor.whiteboard.tools.EraserProperties;
import com.norletor.whiteboard.tools.PanZoomProperties;
import com.norletor.whiteboard.tools.PenProperties;

import java.io.IOException;

/**
 * Debug toolbar. Allows app developers to interact with the components via the GUI,
 * mainly for the simplicity of debugging.
 */
public class DebugToolbarPresenter {
    private MainActivity _activity;
    private ImageButton _regularPenButton;
    private ImageButton _calligraphicPenButton;
    private ImageButton _eraserButton;
    private ImageButton _newLobbyEntryButton;
    private ImageButton _bugEmulateButton;

    private ImageButton _panButton;
    private ImageButton _hideShowToolsButton;
    private ImageButton _popupMenuButton;

    private WorkspaceView _workspaceView;

    private ActionBarMenu _actionBarMenu;

    /**
     * Content authority the lobby is built on; every entry created from the toolbar goes through
     * this URI.
     */
    private static final Uri BASE_URI = Uri.parse("content://com.norletor.enw.kapp.whiteboard");
    private final ContentProviderLobby _lobby;
    /**
     * Single worker looper shared by all entry-creation clicks, so queued creations run one after
     * another rather than in parallel.
     */
    private final HandlerThread _handlerThread;

    public DebugToolbarPresenter(MainActivity activity, WorkspaceView view, ActionBarMenu actionBarMenu) {
        _activity = activity;
        _workspaceView = view;
        _actionBarMenu =actionBarMenu;
        // The thread is started here, before any click can call getLooper on it.
        _handlerThread = new HandlerThread("Entry creation thread");
        _handlerThread.start();
        // The callback sees events for every activity in the application, so it acts only on this
        // presenter's own activity. It then unregisters itself so the application no longer holds
        // this presenter after the activity is gone.
        _activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override
            public void onActivityDestroyed(Activity a) {
                if (a == _activity) {
                    _handlerThread.quit();
                    a.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }
        });
        // Built from the application context rather than the activity, so the lobby does not
        // depend on the activity's lifetime.
        _lobby = new ContentProviderLobby(_activity.getApplicationContext(), BASE_URI);
        // Every findViewById below must return a view; a layout without one of these ids gives
        // null and the setOnClickListener call that follows throws.
        initializeButtons();
    }

    private void initializeButtons() {
        _regularPenButton = (ImageButton) _activity.findViewById(R.id.black_regular_pen_button);
        _regularPenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _workspaceView.getToolChanger2().switchTouchToolProperties(new PenProperties(0, 0xFF000000, 10f));
            }
        });

        _newLobbyEntryButton = (ImageButton) _activity.findViewById(R.id.new_lobby_whiteboard);
        _newLobbyEntryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new Handler is made on each click, but all of them post to the same looper.
                final Handler workerHandler = new Handler(_handlerThread.getLooper());
                // Disabling the button keeps a second tap from queueing another creation until
                // this one has finished.
                _newLobbyEntryButton.setEnabled(false);
                workerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LobbyEntry lobbyEntry = _lobby.createEntry();
                        // An IOException is only printed; the entry created just above is kept,
                        // and the button is still re-enabled below.
                        try {
                            KappStrokeCreator.generateBitmapAndKappCodeForLine(lobbyEntry);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // View state may only be changed on the UI thread, so the re-enable is
                        // posted back to it rather than done on the worker.
                        _activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _newLobbyEntryButton.setEnabled(true);
                            }
                        });
                    }
                });

            }
        });

        _bugEmulateButton = (ImageButton) _activity.findViewById(R.id.bug_emulate_button);
        _bugEmulateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Throws straight out of the click handler on the UI thread, so the exception is
                // not caught here.
                throw new IndexOutOfBoundsException("test ACRA exception");}
        });

        _calligraphicPenButton = (ImageButton) _activity.findViewById(R.id.red_regular_pen_button);
        _calligraphicPenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the same arguments as the black pen button except for the second value.
                _workspaceView.getToolChanger2().switchTouchToolProperties(new PenProperties(0, 0xFFFF0000, 10f));
            }
        });

        _eraserButton = (ImageButton) _activity.findViewById(R.id.eraser_button);
        _eraserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _workspaceView.getToolChanger2().switchTouchToolProperties(new EraserProperties());
            }
        });

        _panButton = (ImageButton) _activity.findViewById(R.id.pan_button);
        _panButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuses the shared DEFAULT properties instead of creating a new instance on each
                // click.
                _workspaceView.getToolChanger2().switchTouchToolProperties(PanZoomProperties.DEFAULT);
            }
        });

        _hideShowToolsButton = (ImageButton) _activity.findViewById(R.id.hide_show_tools);
        _hideShowToolsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleToolsVisibility();
            }
        });

        _popupMenuButton = (ImageButton) _activity.findViewById(R.id.popup_menu);
        _popupMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh popup is built on every tap and anchored to the button itself. Each
                // chosen item is forwarded to ActionBarMenu, and returning true marks the click as
                // handled.
                PopupMenu popupMenu = new PopupMenu(_activity, _popupMenuButton);
                popupMenu.getMenuInflater().inflate(R.menu.menu_main, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        _actionBarMenu.optionsItemSelected(item);
                        return true;
                    }
                });
                popupMenu.show();
            }
        });
    }

    /**
     * Only VISIBLE counts as shown, so a toolbar set to INVISIBLE becomes VISIBLE on the next
     * call. GONE also frees the toolbar's space in the layout.
     */
    public void toggleToolsVisibility() {
        LinearLayout toolbar = (LinearLayout) _activity.findViewById(R.id.debug_toolbar);
        if(toolbar.getVisibility() == View.VISIBLE) {
            toolbar.setVisibility(View.GONE);
        } else {
            toolbar.setVisibility(View.VISIBLE);
        }
    }
}
