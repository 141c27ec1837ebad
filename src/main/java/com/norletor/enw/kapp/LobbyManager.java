/*
 * Connects the whiteboard workspace to a persistent library of saved entries. It appends incoming
 * remote drawing messages to the current entry, writes the full workspace with a thumbnail and
 * viewport on demand, and loads a chosen entry back into the workspace. The library's open
 * callback picks the current entry and hides the library view. For non-acetate entries a later
 * deserialize call does the actual loading, because opening only clears the `deserialized` flag.
 * The current entry, the open append stream and the deserialized and dirty flags are shared by
 * work posted to the supplied handler, the main-looper handler and the UI thread. The class also
 * watches the settings provider and the content URI so it can switch the library on or off, apply
 * retention and refresh the view, and it relays open, close and update events to weakly held
 * listeners.
 */
package com.norletor.enw.kapp;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.fendevio.protocol.Message;
import com.fendevio.protocol.MessageType;
import com.norletor.board.commonui.DialogLayout;
import com.norletor.board.commonui.ModalPromptModel;
import com.norletor.commoncommandbar.ICommonCommandBar;
import com.norletor.commoncommandbar.ICommonCommandBarListener;
import com.norletor.commoncommandbar.buttons.ButtonChangeEvent;
import com.norletor.commoncommandbar.buttons.enums.ButtonsLockState;
import com.norletor.enw.kapp.board.coreInterface.RemoteMessageListener;
import com.norletor.enw.kapp.board.dispatch.MessageDispatcher;
import com.norletor.enw.kapp.board.dispatch.MessageInjector;
import com.norletor.enw.kapp.board.service.IKappService;
import com.norletor.enw.kapp.export.PDFExporter;
import com.norletor.enw.kapp.lifeCycle.LifeCycleController;
import com.norletor.enw.kapp.utils.ChannelPickerManager;
import com.norletor.enw.kapp.utils.Utils;
import com.norletor.enw.kapp.view.ContentModifiedListener;
import com.norletor.enw.kapp.view.PagePreviewCanvasThumbnailGenerator;
import com.norletor.enw.whiteboardlite.IWhiteboardLite;
import com.norletor.enw.whiteboardlite.IWorkspaceLite;
import com.norletor.enw.whiteboardlite.WorkspaceView;
import com.norletor.kappiq.analytics.MixPanelFormatter;
import com.norletor.kappiq.analytics.MixPanelUtils;
import com.norletor.kappiq.analytics.MixPanelWrapper;
import com.norletor.sharedlobby.Lobby;
import com.norletor.sharedlobby.LobbyEntry;
import com.norletor.sharedlobby.LobbySource;
import com.norletor.sharedlobby.db.CachedEntryDirs;
import com.norletor.sharedlobby.db.DateGroupedSQLiteBackedLobby;
import com.norletor.sharedlobby.db.MetaFileHelper;
import com.norletor.sharedlobby.db.SQLiteBackedLobby;
import com.norletor.sharedlobby.ui.INewWhiteboardListener;
import com.norletor.sharedlobby.ui.LobbyView;
import com.norletor.sharedlobby.ui.LobbyViewDelegate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * As a ContentObserver it gets onChange calls for both registered URIs on the handler given to the
 * constructor. close unregisters those observers and the remote-message listener.
 */
public class LobbyManager extends ContentObserver implements ContentModifiedListener, AutoCloseable, IEntryListener, ICommonCommandBarListener {

    private static final String TAG = LobbyManager.class.getSimpleName();

    /**
     * Observed with descendants. onChange splits the path segments of each notified URI to tell
     * file changes from thumbnail changes.
     */
    private static final Uri BASE_URI = Uri.parse("content://com.norletor.enw.kapp.whiteboard");
    /**
     * Queried by lookupLobbySettings as key/value rows, and observed so that a change to a
     * single-segment path naming a setting triggers a new lookup.
     */
    private static final Uri ADVANCED_SETTINGS_URI = Uri.parse("content://smart.settings.advanced.AdvancedSettingsProvider");
    /**
     * Matched against the provider's "key" column, and against the single path segment in
     * onChange.
     */
    private static final String LOBBY_SETTING_ENABLED = "Enable library";

    /**
     * Delay between a pause-time sync writing an entry and the re-read of the entry field that
     * reports it through onEntryReady.
     */
    private static final long SAVING_DELAY_MS = 1000L;
    /**
     * Debounce for the saving indicator. Each remote message removes and reposts
     * mOnSavingRunnable, so onSaving fires only this long after the last message of a burst.
     */
    private static final long SAVING_TOAST_DELAY_MS = 2500L;

    /**
     * Wait before the deserialize task runs on the handler. deserialize itself returns at once.
     */
    private static final long DESERIALIZE_DELAY_MS = 100L;

    /**
     * isLobbyFeatureEnabled reuses its cached answer inside this window instead of asking the
     * lobby for its retention days again.
     */
    private static final long ASSUME_LOBBY_SETTING_SAME_THRESHOLD_MS = 500L;

    /**
     * Retention value mapping in lookupLobbySettings: the month string gives 31 days, the week
     * string gives 7, and any other value leaves the default of -1 (keep indefinitely).
     */
    private static final String LOBBY_SETTING_RETENTION_POLICY = "Retention policy";
    private static final String RETENTION_POLICY_FOREVER = "Indefinitely";
    private static final String RETENTION_POLICY_ONE_MONTH = "For 1 Month";
    private static final String RETENTION_POLICY_ONE_WEEK =  "For 1 week";

    /**
     * Zero retention days means the library is switched off. isLobbyFeatureEnabled compares
     * against exactly this value.
     */
    private static final int DAYS_TO_RETAIN_RETENTION_DISABLED = 0;

    /**
     * Bundle keys written by onSaveInstanceState only while an entry exists. A missing ID reads
     * back as 0, which restore treats as "no entry".
     */
    private static final String INSTANCE_STATE_ENTRY_ID_KEY = "LobbyEntryID";
    private static final String INSTANCE_STATE_ENTRY_DESERIALIZED = "LobbyEntryDeserialized";

    /**
     * Size used both for thumbnails generated from the canvas and for thumbnails read back in
     * getPreviewBitmap.
     */
    private static final int PREVIEW_BITMAP_WIDTH = 640;
    private static final int PREVIEW_BITMAP_HEIGHT = 360;

    /**
     * App-source metadata values. Acetate entries are never loaded into the workspace, are not
     * reset when erased, and have a workspace that may legitimately be empty when saved.
     */
    public static final String APPSOURCE_ACETATE = "Acetate";
    private static final String METADATA_APPSOURCE = "AppSource";
    public static final String APPSOURCE_WHITEBOARD = "Whiteboard";

    /**
     * Metadata key whose value is "left,top,right,bottom", written by buildViewportString and
     * parsed by getViewport.
     */
    private static final String METADATA_VIEWPORT = "Viewport";

    /**
     * File name passed to the entry when getBackgroundImage loads its image.
     */
    private static final String BACKGROUND_FILENAME = "background";

    /** Kick in the SQLite-backed lobby source. */
    private static final boolean USE_SQLITE_LOBBY_SOURCE = true;

    /**
     * Host activity, used for resources, prompts, USB state and posting to the UI thread.
     */
    private MainActivity mainActivity;
    /**
     * Null when built through the public constructor until setWhiteboard is called. open and the
     * serializer need it set.
     */
    private IWhiteboardLite whiteboard;
    private ContentResolver resolver;

    /**
     * Serialization handler. Remote-message writes, background serialization, the pause sync and
     * deserialization all run on it in posting order, and the superclass delivers onChange through
     * it.
     */
    private final Handler handler;
    /**
     * Handler on the main looper. It stays null if creating it throws, and every use is guarded by
     * a null check.
     */
    private Handler mainHandler;

    /**
     * Same object as lobby when the lobby also implements LobbySource. Otherwise a second instance
     * from the factory that shares the same delegate.
     */
    private LobbySource lobbySource;
    /**
     * The anonymous factory reads the whiteboard field each time newSerializer runs, so a later
     * setWhiteboard is picked up. testHookSetSerializerFactory can replace it.
     */
    private IWhiteboardSerializerFactory serializerFactory = new IWhiteboardSerializerFactory() {
        @Override
        public IWhiteboardSerializer newSerializer() {
            return new KeyframeWhiteboardSerializer(whiteboard);
        }
    };
    private final ViewGroup lobbyContainer;
    private final LobbyView lobbyView;

    /**
     * Footer behind the delete button. deleteButtonBackgroundHandler colours it, and it is skipped
     * when null.
     */
    private View deleteBtnLayout;

    /** Weak references to the listeners.  We do not want to prevent the GC from
     * collecting the objects just because we hold a reference. */
    private final List<WeakReference<LobbyStateListener>> listeners = new LinkedList<>();

    /**
     * Directory handed to CachedEntryDirs when a remote message has to create a new entry. It
     * stays stored even while no entry exists.
     */
    private String workingDir = "";
    /**
     * Current entry. Null means the next serialize or remote message creates a fresh entry in the
     * lobby.
     */
    private LobbyEntry entry = null;
    /**
     * Append stream kept open across remote messages for the current entry. It must be closed
     * whenever the entry changes so bytes never land in the wrong entry.
     */
    private OutputStream currentStream = null;

    private Lobby lobby = null;
    /**
     * True when the workspace already shows this entry's content, or when the entry was created
     * from the workspace. deserialize refuses to run while it is true.
     */
    private boolean deserialized = false;
    private boolean isDirty = false;
    /**
     * Makes the next library open treat an already current entry ID as a new entry and reload it.
     * Each open clears it.
     */
    private boolean _forceEntryOpen = false;

    /** Generates preview thumbnails of the current canvas. */
    private ICanvasThumbnailGenerator thumbnailGenerator;

    /**
     * Used to block the library during remote sessions and to turn remote connections on or off
     * depending on the background image.
     */
    private IKappService kappService;

    /**
     * Most recently created exporter. Each USB export replaces it, so cancel and status checks
     * apply to the latest export.
     */
    private PDFExporter pdfExporter;

    private WorkspaceView workspaceView;

    /**
     * Assigned inside the constructor's createLobby call so openEntry(int) can follow the same
     * path as a selection made in the library.
     */
    private LobbyFactory.Delegate delegate = null;

    /**
     * Pause-time sync of the current entry. It creates no entry and does not check whether the
     * library is available. It writes only when the entry, content stream, viewport string and
     * thumbnail are all non-null, so without a thumbnail generator (that is, before setWhiteboard)
     * nothing is stored.
     */
    private final Runnable mRunnableSyncEntryData = new Runnable() {
        @Override
        public void run() {

            if (whiteboard == null) {
                return;
            }

            // A new serializer is made for each run, bound to whatever whiteboard is current.
            final IWhiteboardSerializer serializer = serializerFactory.newSerializer();

            final RectF canvasBounds = whiteboard.getWorkspace().getCanvasBounds();
            final RectF canvasRect = whiteboard.getWorkspace().getCurrentViewportInCanvasCoordinate();

            // adjust canvas rectangle to bounds to ensure correct viewport storage
            adjustViewportToBounds(canvasRect, canvasBounds);
            final String viewportStr = buildViewportString(canvasRect);

            Bitmap thumbnail = null;

            // thumbnailGenerator is created only by setWhiteboard.
            if(null != thumbnailGenerator){
                try {
                    thumbnail = thumbnailGenerator.generateCanvasThumbnail(PREVIEW_BITMAP_WIDTH,PREVIEW_BITMAP_HEIGHT, canvasRect, null);
                } catch (InterruptedException | ExecutionException e) {
                    Log.d(TAG,"Failed to generate bitmap",e);
                }
            }

            // Try-with-resources closes the serialized stream after writeContent has consumed it,
            // and also when any step throws.
            try (final InputStream contentStream = serializer.serialize()) {
                if(entry != null && contentStream != null && viewportStr != null && thumbnail != null) {
                    // The entry's cache directory must exist before content, metadata and
                    // thumbnail are written into it.
                    CachedEntryDirs.getInstance().prepareEntryDir(entry.getID());
                    entry.writeContent(contentStream);
                    entry.writeMetadata(METADATA_VIEWPORT, viewportStr);
                    entry.writeThumbnail(thumbnail);
                    // The bitmap is recycled right after it is written, because nothing else holds
                    // it.
                    thumbnail.recycle();
                    // Reads the entry field again when it runs, so it reports whatever entry is
                    // current a second later, or nothing if the entry was reset in the meantime.
                    handler.postDelayed(() -> {
                        if (entry != null) {
                            onEntryReady(entry);
                        }
                    }, SAVING_DELAY_MS);
                }
            } catch (Exception e) {
                Log.e(TAG, "Unable to serialize content",e);
            }
        }
    };

    private ICommonCommandBar commonCommandBar;
    /**
     * Cache for isLobbyFeatureEnabled. The zero timestamp forces a real check on the first call,
     * and the false default means an enabled library with content present flags the content dirty
     * on that first check.
     */
    private long lastTimeLobbyChecked = 0;
    private boolean lastLobbyEnabledValue = false;

    /**
     * The order of construction matters. The lobby, lobbySource and lobbyContainer must exist
     * before lookupLobbySettings, because a disabled setting calls setRetentionPolicyDays, may
     * call isLobbyVisible and onCloseLobby, and deletes all entries. The observers are registered
     * only after the view delegate is in place.
     */
    private LobbyManager(MainActivity activity, Handler handler, LobbyFactory lobbyFactory, IWhiteboardLite whiteboard){
        // The superclass keeps this handler and delivers content-change callbacks through it.
        super(handler);

        this.mainActivity = activity;
        this.whiteboard = whiteboard;

        resolver = activity.getContentResolver();
        this.handler = handler;

        // If the main-looper handler cannot be built, mainHandler stays null and the posts guarded
        // by null checks are skipped.
        try{
            mainHandler = new Handler(activity.getApplicationContext().getMainLooper());
        }
        catch (Exception e){
            // Do nothing.
        }

        // Runs when the library asks to open an entry, either by user selection or through
        // openEntry(int).
        lobby = lobbyFactory.createLobby(activity, delegate = new LobbyFactory.Delegate() {
            @Override
            public void openEntry(LobbyEntry eDetails) {

                // Whiteboard entries become current and are loaded later through deserialize.
                // Acetate entries are handed off by broadcast instead.
                if(!isAppSourceAcetate(eDetails)) {

                    // A new load is needed when there is no current entry, the ID differs, or a
                    // force flag is set. Example: current ID 5 and the user picks 5 without force,
                    // so the else branch only re-marks autosave and the workspace is not reloaded.
                    if (entry == null || eDetails.getID() != entry.getID() || _forceEntryOpen) {
                        Log.d(TAG, "Opening different entry: " + eDetails.getID());
                        entry = eDetails;
                        deserialized = false;
                        analyticsTrackOpenEntryEvent(eDetails);
                    } else {
                        Log.d(TAG, "Reopening same entry.  Marking as autosave again.");
                        eDetails.beginAutosave();
                    }
                    // The force flag applies to one open only.
                    _forceEntryOpen = false;
                    // Any append stream belongs to the previous state of the entry, so it is
                    // flushed and closed before the library hides.
                    closeCurrentStream();
                    hide();
                }
                else{
                    // For acetate entries the current entry is cleared and marked deserialized, so
                    // deserialize does nothing and remote messages start a fresh entry. The
                    // workspace is cleared on the UI thread and the entry is opened by broadcast.
                    Log.d(TAG,"Opening an acetate entry: " + eDetails.getID());
                    entry = null;
                    deserialized = true;
                    _forceEntryOpen = false;

                    if (!(lobbyContainer.getVisibility() == View.VISIBLE)) {
                    } else {
                        lobbyContainer.setVisibility(View.INVISIBLE);
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            workspaceView.getWorkspace().clear();
                        }
                    });

                    LifeCycleController.sendBroadcastOpenAcetate(activity,eDetails.getID());

                    ChannelPickerManager.enablePicker(activity);

                }


                //Create entry dir
                CachedEntryDirs.getInstance().prepareEntryDir(eDetails.getID());


                onEntryReady(eDetails);
            }
        });

        if(USE_SQLITE_LOBBY_SOURCE && lobby instanceof LobbySource){
            lobbySource = (LobbySource)lobby;
        } else {
            lobbySource = lobbyFactory.createLobbySource(activity, delegate);
        }

        lobbyContainer = (ViewGroup) activity.findViewById(R.id.lobby_container);
        lobbyView = (LobbyView)activity.findViewById(R.id.lobby_view);

        lookupLobbySettings();

        deleteBtnLayout = (LinearLayout) activity.findViewById(R.id.delete_button_controls_footer);

        lobbyView.setSource(lobbySource);
        lobbyView.setAutoCloseWhenEmptied(true);

        // Handles the library view's delete, USB export and close actions.
        lobbyView.setDelegate(new LobbyViewDelegate() {
            @Override
            public boolean onDeleteClicked(final View deleteButton, Collection<Long> entries) {

                // Screen coordinates of the delete button. They position the prompt and are passed
                // as its erase rectangle.
                final Rect deleteBtnRect = new Rect();
                deleteButton.getGlobalVisibleRect(deleteBtnRect);

                // Right-aligns the dialog with the button and places it below. Example: button
                // left 1000, width 80, dialog width 400, right spacing 20 gives x = 1000 + 80 -
                // 400 - 20 = 660, and y = button bottom plus top padding.
                int x = (int) (deleteBtnRect.left + deleteBtnRect.width() - mainActivity.getResources().getDimension(R.dimen.dialog_width) - (int) mainActivity.getResources().getDimension(R.dimen.popup_dialog_spacing_right));
                int y = (int) (deleteBtnRect.top + deleteBtnRect.height() + mainActivity.getResources().getDimension(R.dimen.dialog_padding_top));

                // Plural prompt texts are used only when more than one entry is selected.
                boolean selwordplural = false;
                if(entries.size() > 1){
                    selwordplural = true;
                }

                ModalPromptModel modalPromptModel = new ModalPromptModel.Builder().setX(x).setY(y)
                        .setDialogInfoRes(selwordplural ? R.string.delete_selected_files : R.string.delete_selected_file)
                        .setMoreInfoRes(selwordplural ? R.string.delete_files_info : R.string.delete_file_info)
                        .setHeaderColor(R.color.kapp_green)
                        .setDialogIconRes(R.drawable.green_trash_large)
                        .setEraseRect(deleteBtnRect)
                        .setOkButtonText(R.string.delete_button_text)
                        .setOkButtonBackground(R.drawable.ok_dialog_btn_background)
                        .setYesHandler(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // After deletion the footer colour goes back to white.
                                lobbyView.deleteSelectedEntries();
                                deleteButtonBackgroundHandler(false);
                            }
                        })
                        .setNoButtonText(R.string.cancel)
                        .setNoButtonBackground(R.drawable.cancel_dialog_btn_background)
                        .setCancelListener(new DialogLayout.OnCancelListener() {
                            @Override
                            public void onCancel() {
                                // Cancelling undoes both the activated button state and the
                                // highlighted footer that were set when the prompt opened.
                                deleteButton.setActivated(false);
                                deleteButtonBackgroundHandler(false);
                            }
                        })
                        .build();

                mainActivity.showPrompt(modalPromptModel);

                deleteButton.setActivated(true);

                deleteButtonBackgroundHandler(true);

                return false;
            }

            @Override
            public boolean onExportToUSBClicked(View exportToUSBButton, Collection<Long> entries) {

                // With no USB connected, only the plug-in hint is shown and no exporter is
                // created.
                if(mainActivity.getUSBConnected()) {

                    //Hide popup
                    mainActivity.getViewFilesNotification().setVisibility(View.GONE);
                    mainActivity.getPlugUsbInNotification().setVisibility(View.GONE); //safety

                    // Entries are exported to every mount point that the USB contract reports.
                    final Map<String,File> targetDirs = mainActivity.getUsbMountContract().getMountPoints();

                    // exportListener locks the command bar for the length of the export.
                    pdfExporter = new PDFExporter(mainActivity, lobby, lobbyView, exportListener);

                    pdfExporter.exportEntriesToUSB(entries,targetDirs);
                }
                else{
                    mainActivity.getPlugUsbInNotification().setVisibility(View.VISIBLE);
                }

                return false;
            }

            @Override
            public void onCloseLobby() {
            LobbyManager.this.onCloseLobby();
            }
        });

        // Both observers watch descendants of their URIs, which is why onChange has to examine
        // path segments.
        resolver.registerContentObserver(ADVANCED_SETTINGS_URI, true, this);
        resolver.registerContentObserver(BASE_URI, true, this);

        // Built here, although the field is declared near the end of the class. It runs on the
        // handler and hops to the UI thread to show the saving state.
        mOnSavingRunnable = new Runnable() {
            @Override
            public void run() {

                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        mainActivity.onSaving();

                    }
                });


            }
        };


    }

    /**
     * Writes a hidden meta file named "." plus the app source into the entry's directory. It sends
     * an intent only when that file did not exist before and createWBMetaFile reported success.
     * Example: source "Whiteboard" checks ".Whiteboard"; when it was missing and is now created,
     * the intent carries ID, name, source and path.
     */
    @Override
    public void onEntryReady(LobbyEntry entry) {

        String appSource = entry.readMetadata(METADATA_APPSOURCE);

        String displayName = entry.getDescriptionWithPrefix("Acetate".equals(appSource));

        File targetDir = CachedEntryDirs.getInstance().findDirForEntry(entry.getID());

        //When acetate entry was created, reset path
        if("Acetate".equals(appSource)){

            // An acetate entry clears the working directory set for new entries.
            CachedEntryDirs.getInstance().resetNewEntryWorkingDir();

        }

        // Existence is checked before creation, because afterwards the file would always exist and
        // no intent would ever be sent.
        boolean existedMeta = new File(targetDir, "." + appSource).exists();
        boolean createdMeta = MetaFileHelper.createWBMetaFile(targetDir.getPath(),appSource,displayName) && !existedMeta;

        if(createdMeta) {
            Utils.sendIntentWithEntryData(mainActivity,entry.getID(),displayName,appSource,targetDir.getPath());
        }

        Log.d(TAG,appSource+" meta-file " + displayName + (" Path: " + targetDir.getPath() ) + " " + (createdMeta ? " was created." : "already exists.") );
    }

    /**
     * When the library is enabled, a non-empty workspace counts as unsaved content, so the library
     * is not considered empty even with zero stored entries.
     */
    public boolean isLobbyEmpty(){


        if(isLobbyFeatureEnabled()) {
            final IWorkspaceLite workspaceLite = getWorkspace();
            if(null != workspaceLite && !workspaceLite.isEmpty()){
                return false;
            }
        }

        // Otherwise the answer depends only on the number of stored entries.
        return lobby.queryEntryCount() <= 0;
    }

    boolean isEntrySpecified() {
        return entry != null;
    }

    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState()");
        if(entry != null) {
            // Saved only while an entry exists, so restore finds the key missing otherwise.
            outState.putLong(INSTANCE_STATE_ENTRY_ID_KEY, entry.getID());
            outState.putBoolean(INSTANCE_STATE_ENTRY_DESERIALIZED, deserialized);
        }
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // A missing key yields 0, which is treated as "no entry to restore".
        long entryId = savedInstanceState.getLong(INSTANCE_STATE_ENTRY_ID_KEY);
        // This local shadows the field and is copied into it only if the entry still exists.
        final boolean deserialized = savedInstanceState.getBoolean(INSTANCE_STATE_ENTRY_DESERIALIZED, false);
        if(entryId == 0L) {
            return;
        }
        Log.d(TAG, "onRestoreInstanceState(" + entryId + ") --> " + (deserialized ? "deserialized" : "not deserialized"));
        // Entries deleted while the activity was away are ignored, leaving the current state
        // untouched.
        LobbyEntry entry = lobby.queryEntry(entryId);
        if(entry != null) {
            Log.d(TAG, "onRestoreInstanceState updating.");
            // The append stream belonged to the earlier entry, so it is closed before the switch.
            closeCurrentStream();
            this.entry = entry;
            this.deserialized = deserialized;
        }
    }

    public void setKappService(IKappService service) {
        this.kappService = service;
    }

    public void cancelPDFExport(){

        if(pdfExporter != null ){

            pdfExporter.cancel();
        }
    }

    /**
     * Remembers the path for entries that remote messages create later, and ties it to the current
     * entry now if there is one. Otherwise the pending working directory is reset.
     */
    void setNewEntryWorkingDir(String path){

        this.workingDir = path;

        if(entry != null){

            CachedEntryDirs.getInstance().setNewEntryWorkingDir(workingDir,entry.getID());

        }
        else{

            CachedEntryDirs.getInstance().resetNewEntryWorkingDir();

        }
    }

    /**
     * Leaves entry null for an unknown id. The stream and the deserialized flag are not touched;
     * another entry is loaded by the next openEntry, as a selection in the lobby loads it.
     */
    void setEntryById(int id){
        LobbyEntry requested = lobby.queryEntry(id);
        // Sets the force flag only when the requested entry exists and differs from the current
        // one. The OR keeps a force set earlier. Example: current 5, id 7 sets force, so the next
        // open of 7, which now matches the entry field, still takes the reload branch.
        _forceEntryOpen |= requested != null && (entry == null || requested.getID() != entry.getID());
        entry = requested;
    }

    /** Only meant to be called from test code. */
    static LobbyManager createForTesting(MainActivity activity, Handler handler, LobbyFactory lobbyFactory, IWhiteboardLite whiteboard) {
        return new LobbyManager(activity, handler, lobbyFactory, whiteboard);
    }

    /**
     * Leaves the whiteboard null. Callers must use setWhiteboard before open or serialize. The
     * command bar is assigned after the chained constructor, so until then updateButtons skips it.
     */
    public LobbyManager(MainActivity activity, Handler handler, ICommonCommandBar commonCommandBar) {
        this(activity, handler, new LobbyFactory(), null);

        this.commonCommandBar = commonCommandBar;
    }

    /**
     * Returns false when the lobby, delegate or entry is missing. Otherwise it runs the same open
     * path as a selection in the library.
     */
    public boolean openEntry(int entryId) {
        if(lobby == null || delegate == null) {
            return false;
        }
        LobbyEntry entry = lobby.queryEntry(entryId);
        if(entry == null) {
            return false;
        }
        delegate.openEntry(entry);
        return true;
    }

    public boolean getPDFExporting(){

        // False until a first export has been created.
        return pdfExporter != null && pdfExporter.isExporting();

    }

    /**
     * Highlights the delete footer while the delete prompt is open.
     */
    public void deleteButtonBackgroundHandler(boolean activated){

        if(deleteBtnLayout != null){

            if(activated){
                deleteBtnLayout.setBackgroundColor(mainActivity.getResources().getColor(R.color.delete_button_activated));
            }
            else{
                deleteBtnLayout.setBackgroundColor(mainActivity.getResources().getColor(R.color.white));
            }
        }

    }

    public void setWorkspaceView(final WorkspaceView workspaceView){

        this.workspaceView = workspaceView;

    }

    /**
     * Clears ink and background and forces the next open to reload the entry, even if its ID
     * matches the current one.
     */
    public void clearInkAndForceEntryOpen(){
        workspaceView.getWorkspace().clear();
        workspaceView.getWorkspace().clearBackgroundImage();
        _forceEntryOpen = true;
    }

    /**
     * When every entry was deleted, the background is cleared. notifyLobbyState then clears the
     * workspace if the library is empty, and hide notifies the listeners.
     */
    private void onCloseLobby(){

        if(lobbyView.areAllEntriesDeleted()){

            workspaceView.getWorkspace().clearBackgroundImage();
        }

        notifyLobbyState();
        hide();
    }

    public void closeLobby(){
        onCloseLobby();
    }

    public void enableNewWhiteboardButton(final boolean enable){
        if(lobbyView != null){

            lobbyView.enableNewWhiteboardButton(enable);

        }
    }

    private INewWhiteboardListener newWhiteboardListener;

    /**
     * The listener is stored only when the library view exists, so onButtonStateChanged ignores
     * "add new" without one.
     */
    public void setNewWhiteboardListener(final INewWhiteboardListener newWhiteboardListener){

        if(lobbyView != null){

            this.newWhiteboardListener = newWhiteboardListener;
            lobbyView.setNewWhiteboardListener(newWhiteboardListener);
        }

    }

    private RemoteMessageListener messageListener;
    private MessageDispatcher messageDispatcher;
    private MessageInjector messageInjector;

    /**
     * Registering the same dispatcher again does nothing. The listener checks dispatcher identity,
     * so a listener still attached to an earlier dispatcher drops its messages once another one is
     * set.
     */
    public void setMessageDispatcher(MessageDispatcher messageDispatcher) {

        Log.d(TAG, "Message dispatcher set");
        if(this.messageDispatcher == messageDispatcher) {
            return;
        }

        this.messageDispatcher = messageDispatcher;

        this.messageInjector = messageDispatcher.registerListener(messageListener = new RemoteMessageListener() {
            @Override
            public void remoteMessageReceived(final Message message) {
                Log.v(TAG,"Lobby remoteMessageReceived");
                // The check drops messages that arrive through a dispatcher that has since been
                // replaced.
                if (LobbyManager.this.messageDispatcher != messageDispatcher) return;
                // During remote sessions or while the library is disabled, remote messages are not
                // recorded.
                if(!isLobbyAvailable()) {
                    return;
                }

                // Reposting on every message moves the saving indicator back, so it appears 2.5 s
                // after the last message.
                handler.removeCallbacks(mOnSavingRunnable);

                handler.postDelayed(mOnSavingRunnable,SAVING_TOAST_DELAY_MS);

                // The write runs on the handler, so messages are appended in arrival order and do
                // not interleave with serialization work posted there.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Holds the same monitor as deleteEntryAndReset, so an entry cannot be
                        // deleted halfway through an append.
                        synchronized (LobbyManager.this) {
                        boolean invalid = false;
                        LobbyEntry entry = LobbyManager.this.entry;
                        // A fresh entry is created when there is none or when it was deleted from
                        // the lobby.
                        if(!isEntryValid(entry)) {
                            invalid = true;
                            // Computed before createEntry, because the new entry would make the
                            // count non-zero.
                            boolean notify = isLobbyEmpty();
                            Log.d(TAG, "No existing entry or invalid.");
                            entry = lobby.createEntry();
                            // set new entry subdir for this entry
                            CachedEntryDirs.getInstance().setNewEntryWorkingDir(workingDir, entry.getID());
                            LobbyManager.this.entry = entry;
                            if(notify) {
                                notifyLobbyState(true);
                            }
                            // The workspace already holds this content, so the new entry must
                            // never be deserialized over it.
                            deserialized = true;
                            closeCurrentStream();
                        }
                        try {
                            OutputStream outStream = currentStream;
                            // The stream is opened lazily on the first message after any reset and
                            // reused for the following ones.
                            if (outStream == null) {
                                outStream = entry.continueContent(true);
                                // Only entries created here get the Whiteboard app-source label.
                                // Existing entries keep theirs.
                                if (invalid) {
                                    // Label all non-deserialized whiteboards with the Whiteboard on WB application source.
                                    entry.writeMetadata(METADATA_APPSOURCE, APPSOURCE_WHITEBOARD);
                                }
                                currentStream = outStream;
                            }

                            // The raw protocol bytes are appended unchanged to the entry content.
                            outStream.write(message.buffer, message.index, message.length);
                            onContentModified();

                            // A stroke end that leaves the workspace empty on a non-acetate entry
                            // deletes the entry. In both branches the deletion is posted to the
                            // main thread and is skipped if mainHandler is null.
                            if (message.isType(MessageType.STROKE_END)
                                    && getWorkspace().isEmpty()
                                    && !isAppSourceAcetate(LobbyManager.this.entry)) {

                                Log.d(TAG, "Workspace is now fully erased.  Resetting entry.");
                                if (isExistingWhiteboard()){

                                    if (mainHandler != null) {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                deleteEntryAndReset();
                                            }
                                        });
                                    }
                                }
                                else{
                                    if (mainHandler != null) {
                                        mainHandler.post(new Runnable() {
                                            public void run() {
                                                deleteEntryAndReset();
                                            }
                                        });

                                    }
                                }
                            }
                        } catch(IOException io) {
                            Log.e(TAG, "Unable to append remote message", io);
                            closeCurrentStream();
                            setDirty(true);
                        }
                        }
                    }
                });
            }
        });

    }

    private boolean isEntryValid() {
        return isEntryValid(entry);
    }

    /**
     * An entry is valid only if it is non-null and the lobby can still find its ID.
     */
    private boolean isEntryValid(LobbyEntry ed) {
        return ed != null && lobby.queryEntry(ed.getID()) != null;
    }

    /**
     * Re-marks the entry as autosave after returning to the foreground.
     */
    public void onResume() {
        lobbyView.refresh();
        if(entry != null) {
            entry.beginAutosave();
        }
    }

    /**
     * Only posts the sync. Writing happens later on the handler.
     */
    public void onPause(){
        // Write the data even on pause.  The user might just push the app to the background.
        handler.post(mRunnableSyncEntryData);
    }

    /**
     * One unregister call removes this observer from both URIs it was registered on.
     */
    @Override
    public void close() {
        if(messageInjector != null) {
            messageInjector.unregisterListener();
            messageInjector = null;
        }
        resolver.unregisterContentObserver(this);
    }

    /** Serialize on current thread.  This is a blocking call that will not return until the
     * contents have been written and the preview image stored. */
    public void serializeOnCurrentThread() throws IOException{
        serialize_internal(true);
    }

    /** Serialize the current workspace on the serialization handler.  This is a non-blocking method. */
    public void serialize() throws IOException {
        serialize_internal(false);
    }

    public boolean isAppSourceAcetate(LobbyEntry eDetails){

        if(eDetails != null) {
            final String appSource = eDetails.readMetadata(METADATA_APPSOURCE);

            Log.d(TAG, "App source is " + appSource + " for entry id " + eDetails.getID());

            if (appSource != null) {
                if (appSource.equals(APPSOURCE_ACETATE)) {
                    return true;
                }
            }

        }

        return false;
    }

    /**
     * Order of steps: availability, whiteboard, emptiness, content stream, thumbnail, entry
     * choice, then the write. The write runs inline or on the handler, and in both cases the dirty
     * flag is cleared before this method returns.
     */
    private void serialize_internal(boolean runOnCurrentThread) throws IOException{

        Log.d(TAG, "serialize(" + (runOnCurrentThread ? "on current thread" : "on serialization handler") + ")");

        if(!isLobbyAvailable()) {
            Log.d(TAG, "Lobby disabled.  Not serializing.");
            return;
        }

        // A workspace that has not been created yet means there is nothing to save.
        IWhiteboardLite localWhiteboard = this.whiteboard;
        if(localWhiteboard == null || !localWhiteboard.isWorkspaceCreated()) {
            Log.d(TAG, "No whiteboard specified.  Not serializing.");
            return;
        }

        boolean isAcetateEntry = isAppSourceAcetate(entry);

        //Don't save if it's an empty entry
        if(whiteboard.getWorkspace().isEmpty() && !isAcetateEntry) {

            Log.d(TAG, "Whiteboard is empty.  Not serializing.");

            if (entry == null) {
                Log.d(TAG, "No entry.  Avoiding.");
            }
            else if (entry.isAutosave()) {
                Log.d(TAG, "Entry is an autosave.  Reverting.");
                entry.revertAutosave();
            }
            // New entry with no content.
            else {
                Log.d(TAG, "New entry with zero content.  Deleting.");
                lobbySource.deleteEntry(entry.getID());
            }
            return;
        }
        final IWhiteboardSerializer serializer = serializerFactory.newSerializer();
        InputStream contentStream = null;
        try {
            contentStream = serializer.serialize();
        } catch(IOException io) {
            Log.e(TAG, "Unable to serialize content", io);
        }
        // With no content stream, no entry is created or changed.
        if (contentStream == null) {
            Log.d(TAG, "Null content stream.  Cancelling serialization.");
            return;
        }

        Log.d(TAG, "Content stream for whiteboard: " + contentStream.getClass() + ", available: " + contentStream.available());
        final RectF canvasBounds = whiteboard.getWorkspace().getCanvasBounds();
        Log.d(TAG, "Current canvas bounds: " + canvasBounds);

        final RectF canvasRect = whiteboard.getWorkspace().getCurrentViewportInCanvasCoordinate();

        // adjust canvas rectangle to bounds to ensure correct viewport storage
        adjustViewportToBounds(canvasRect, canvasBounds);

        Bitmap thumbnail = null;

        // Without a generator the thumbnail stays null, and SerializeRunnable simply skips writing
        // it.
        if(null != thumbnailGenerator) {
            try {
                Log.d(TAG, "Generating preview with canvas rect: " + canvasRect);
                long beforeGeneration = System.currentTimeMillis();
                thumbnail = thumbnailGenerator.generateCanvasThumbnail(PREVIEW_BITMAP_WIDTH, PREVIEW_BITMAP_HEIGHT, canvasRect, null);
                long afterGeneration = System.currentTimeMillis();
                Log.d(TAG, "Time to generate thumbnail: " + (afterGeneration - beforeGeneration) + " ms");
            } catch (InterruptedException e) {
                Log.d(TAG, "Failed to generate bitmap", e);
            } catch (ExecutionException e) {
                Log.d(TAG, "Failed to generate bitmap", e);
            }
        }

        // Create a new entry if there is none, or if the acetate entry's workspace is empty.
        final boolean isNewEntry;
        // A new entry is made when none exists, or when an acetate entry's workspace is empty.
        // Example: an erased acetate board gets a fresh entry that SerializeRunnable labels
        // Whiteboard.
        if(entry == null || (isAcetateEntry && whiteboard.getWorkspace().isEmpty())) {
            isNewEntry = true;
            entry = lobby.createEntry();
            // The new entry reflects the current workspace, so it must never be deserialized back
            // over it.
            deserialized = true;
            closeCurrentStream();
        } else {
            isNewEntry = false;
        }

        notifyLobbyState();
        // Any append stream is closed before the full rewrite, so remote appends cannot interleave
        // with the new content.
        closeCurrentStream();
        entry.commitAutosave();

        // The runnable captures the entry, thumbnail and stream now, so a later reset of the field
        // does not redirect the write. It reports back through onEntryReady.
        Runnable writeTask = new SerializeRunnable(entry, thumbnail, contentStream, canvasRect, isNewEntry, this);
        if (runOnCurrentThread) {
            Log.d(TAG, "Running serialization on current thread");
            writeTask.run();
        } else {
            Log.d(TAG, "Running serialization on serialization handler.");
            handler.post(writeTask);
        }
        // The content is marked clean even on the async path, before the posted write has run.
        setDirty(false);
    }

    private void notifyLobbyState() {
        notifyLobbyState(isLobbyEmpty());
    }

    private void notifyLobbyOpen(){
        // Listeners already collected are skipped, not removed from the list.
        Iterator<WeakReference<LobbyStateListener>> itr = listeners.iterator();
        while(itr.hasNext()) {
            WeakReference<LobbyStateListener> weakRef = itr.next();
            LobbyStateListener listener = weakRef.get();
            if(listener != null) {
                listener.onOpenLobby();
            }
        }
    }

    private void notifyLobbyClose(){
        Iterator<WeakReference<LobbyStateListener>> itr = listeners.iterator();
        while(itr.hasNext()) {
            WeakReference<LobbyStateListener> weakRef = itr.next();
            LobbyStateListener listener = weakRef.get();
            if(listener != null) {
                listener.onCloseLobby();
            }
        }
    }

    private void notifyUpdateLobbyEntry(Bitmap bitmap){
        Iterator<WeakReference<LobbyStateListener>> itr = listeners.iterator();
        while(itr.hasNext()) {
            WeakReference<LobbyStateListener> weakRef = itr.next();
            LobbyStateListener listener = weakRef.get();
            if(listener != null) {
                listener.onUpdateLobbyEntry(bitmap);
            }
        }
    }

    /**
     * Only an empty library has an effect: the workspace and background are cleared and listeners
     * receive a null bitmap. A non-empty state does nothing.
     */
    private void notifyLobbyState(boolean empty) {

        if(empty) {
            if(workspaceView != null) {
                workspaceView.getWorkspace().clear();
                workspaceView.getWorkspace().clearBackgroundImage();
            }
            updateUIForDeserializedEntry(null);
        }
    }


    /**
     * Listeners are told first. The preview transition runs only when a thumbnail was produced and
     * the current entry is still in the lobby. Either way the container is then made visible.
     * Requires a whiteboard to be set.
     */
    public void open(Activity activity) {
        Log.d(TAG, "Opening library.");

        notifyLobbyOpen();
        final RectF canvasBounds = whiteboard.getWorkspace().getCanvasBounds();

        Log.d(TAG, "Current canvas bounds: " + canvasBounds);

        final RectF canvasRect = whiteboard.getWorkspace().getCurrentViewportInCanvasCoordinate();

        // adjust canvas rectangle to bounds to ensure correct viewport storage
        adjustViewportToBounds(canvasRect, canvasBounds);

        Bitmap thumbnail = null;

        if(null != thumbnailGenerator) {
            try {

                Log.d(TAG, "Generating preview with canvas rect: " + canvasRect);
                thumbnail = thumbnailGenerator.generateCanvasThumbnail(PREVIEW_BITMAP_WIDTH, PREVIEW_BITMAP_HEIGHT, canvasRect, null);

            } catch (InterruptedException e) {
                Log.d(TAG, "Failed to generate bitmap", e);
            } catch (ExecutionException e) {
                Log.d(TAG, "Failed to generate bitmap", e);
            }
        }

        boolean validEntry = isEntryValid();
        Log.d(TAG, "Entry valid: " + validEntry );
        Log.d(TAG, "Preview image: " + (thumbnail != null ? "non-null" : "null"));
        if(thumbnail != null && validEntry ) {

            lobbyView.openWithPreviewTransition(thumbnail, entry);
        }
        lobbyContainer.setVisibility(View.VISIBLE);
    }

    void testHookSetSerializerFactory(IWhiteboardSerializerFactory serializerFactory) {
        this.serializerFactory = serializerFactory;
    }

    /** Flags the whiteboard as "dirty" or "clean", meaning that its contents need saved. */
    public void setDirty(boolean dirty) {
        // Repeated calls with the same value return early, so only real transitions are logged.
        if(isDirty == dirty) {
            return;
        }
        Log.d(TAG, "Flagging content: " + (dirty ? "dirty" : "clean"));
        this.isDirty = dirty;
    }




    public boolean isEntryAvailable() {
        return entry != null;
    }

    /**
     * Returns true only for a current entry whose ID the lobby no longer finds. No entry returns
     * false.
     */
    public boolean isDeletedEntry() {
        Log.d(TAG, "isDeletedEntry()");
        final LobbyEntry entry = this.entry;
        if(entry == null) {
            Log.d(TAG, "isDeletedEntry - no entry at all.  Returning false.");
            return false;
        }
        long id = entry.getID();
        boolean deleted = lobby.queryEntry(id) == null;
        if(deleted) {
            Log.d(TAG, "Backing lobby entry has been deleted.");
        }
        else {
            Log.d(TAG, "Entry still exists.  Not deleted.");
        }

        return deleted;
    }

    /**
     * Returns true only when a load was scheduled. It returns false with no entry or when already
     * deserialized. The listener is called on the handler thread with success true or false, the
     * parsed viewport or null, and insertPage true.
     */
    public boolean deserialize(final DeserializationListener listener) {
        Log.d(TAG, "deserialize()");
        if(entry == null) {
            Log.d(TAG, "No entry URI to deserialize from.  Returning.");
            return false;
        }

        if(deserialized) {
            Log.d(TAG, "deserialize called with existing entry.  Not deserializing again.");
            return false;
        }

        // The library scroll position is reset before the load is scheduled.
        lobbyView.resetPosition();

        // Always mark as deserialized, even if the deserialization below fails.
        deserialized = true;
        // An autosave entry stays dirty after loading so it is saved again. Any other entry is
        // marked autosave here and ends clean.
        final boolean userModified = entry.isAutosave();
        if(userModified) {
            Log.d(TAG, "Not flagging workspace clean.  This is an autosave entry.");
        } else {
            entry.beginAutosave();
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The entry may have been reset during the 100 ms delay.
                if(entry == null) {
                    Log.w(TAG, "Request to deserialize entry, but entry was null in deserialize runnable.");
                    return;
                }
                Log.d(TAG, "Deserializing from Uri: " + entry);
                boolean success = false;
                RectF viewport = null;
                try(final InputStream contentStream = entry.getContent()) {
                    // Retrieve the entry's viewport.
                    viewport = getViewport(entry);
                    if(viewport != null) {
                        Log.d(TAG, "Viewport specified for deserialization: " + viewport);
                        // At this point we don't know if we're going to "crop content"
                        // or "fit to page" so just keep the details of viewport and deal with it later

                        if(workspaceView != null && workspaceView.getWorkspace() != null){

                            // Clears the background state and re-enables remote connections on the
                            // UI thread before the content is restored.
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    updateUIForDeserializedEntry(null);

                                }
                            });



                        }

                        // The bounds are read here only for logging.
                        RectF newBounds = getWorkspace().getCanvasBounds();
                        Log.d(TAG, "Workspace bounds: " + newBounds);


                    } else {
                        Log.d(TAG, "No viewport specified for deserialization.");
                    }
                    IWhiteboardSerializer serializer = serializerFactory.newSerializer();
                    // The content is restored into the whiteboard through a new serializer bound
                    // to the current whiteboard.
                    serializer.deserialize(contentStream, true);
                    setDirty(userModified);
                    Log.d(TAG, "Whiteboard status: " + (isContentModified() ? "dirty" : "clean"));
                    success = true;
                } catch(IOException io) {
                    Log.e(TAG, "Unable to process content stream from intent", io);
                }
                // The listener is called after a failure too, with success false and any viewport
                // already parsed.
                if(listener != null) {
                    listener.onDeserializeComplete(success, viewport, true);
                }
            }
        }, DESERIALIZE_DELAY_MS);
        return true;
    }

    /**
     * Listeners receive the bitmap, possibly null. Remote connections are disabled exactly when a
     * background image is present.
     */
    public void updateUIForDeserializedEntry(Bitmap background){

        boolean havingBackgroundImage = false;

        if(background != null){

            havingBackgroundImage = true;

        }

        Log.d(TAG,"updateUIForDeserializedEntry - havingBackgroundImage is " + havingBackgroundImage);

        notifyUpdateLobbyEntry(background);

        //disable remote connections for entries which have a background image
        if(kappService != null) {
            kappService.setRemoteConnectionsEnabled(!havingBackgroundImage);
        }

    }

    /**
     * Turns a rectangle into comma-joined floats. Example: RectF(0, 0, 1920, 1080) becomes
     * "0.0,0.0,1920.0,1080.0". A null rectangle gives null.
     */
    private static String buildViewportString(RectF canvasRect) {
        if(canvasRect == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(32);
        builder.append(canvasRect.left).append(',')
                .append(canvasRect.top).append(',')
                .append(canvasRect.right).append(',')
                .append(canvasRect.bottom);
        return builder.toString();
    }

    /**
     * Reverses buildViewportString. Missing metadata, any number of parts other than four, or a
     * part that does not parse as a float gives null. Example: "1,2,3" has three parts and gives
     * null.
     */
    private static RectF getViewport(LobbyEntry entry) {
        String viewportStr = entry.readMetadata(METADATA_VIEWPORT);
        Log.d(TAG,"viewport str: " + viewportStr);
        if(viewportStr == null) {
            return null;
        }
        String[] parts = viewportStr.split(",");
        if(parts.length != 4) {
            return null;
        }
        try {
            return new RectF(	Float.parseFloat(parts[0]),
                    Float.parseFloat(parts[1]),
                    Float.parseFloat(parts[2]),
                    Float.parseFloat(parts[3])
            );
        } catch(NumberFormatException e) {
            Log.d(TAG, "Format exception parsing string", e);
            return null;
        }
    }

    /**
     * Shifts the viewport and never resizes it. If the left or top edge is outside the bounds,
     * both axes move so the top-left corner lands on the bounds' top-left. Example: viewport (-50,
     * 10, 1870, 1090) with bounds (0, 0, 1920, 1080) is offset by (50, -10) to (0, 0, 1920, 1080),
     * which then passes the right/bottom check against 1921 and 1081.
     */
    private static void adjustViewportToBounds(RectF viewport, RectF bounds) {
        if(viewport == null || bounds == null) {
            return;
        }

        if(viewport.left < bounds.left || viewport.top < bounds.top) {
            viewport.offset(bounds.left - viewport.left, bounds.top - viewport.top);
        }

        // Add 1 pixel to cover rounding issues.
        float right = bounds.right + 1;
        float bottom = bounds.bottom + 1;
        // In the same way, any right or bottom overshoot moves the bottom-right corner onto the
        // bounds plus one pixel.
        if(viewport.right > right || viewport.bottom > bottom) {
            viewport.offset(right - viewport.right, bottom - viewport.bottom);
        }
    }

    /**
     * The thumbnail generator is replaced together with the whiteboard. The serializer factory
     * picks up the new whiteboard on its next call.
     */
    public void setWhiteboard(IWhiteboardLite whiteboardLite) {
        this.whiteboard = whiteboardLite;

        this.thumbnailGenerator = new PagePreviewCanvasThumbnailGenerator(whiteboardLite);
    }

    /** Looks up the lobby settings from the advanced settings provider and updates the "enabled" flag
     * as well as the retention policy. */
    private void lookupLobbySettings() {
        if(resolver == null) {
            return;
        }
        Cursor cursor = resolver.query(ADVANCED_SETTINGS_URI, null, null, null, null );
        try {
            if(cursor == null) {
                return;
            }

            // The defaults stand when a key is absent: library enabled and retention -1, meaning
            // indefinite.
            boolean lobbyEnabled = true;
            // -1 keeps entries indefinitely.
            int daysToRetain = -1;
            // The result of moveToFirst doubles as the loop flag, so an empty cursor applies the
            // defaults.
            boolean moveToFirst = cursor.moveToFirst();
            int keyColumn = cursor.getColumnIndex("key");
            int valueColumn = cursor.getColumnIndex("value");
            // Without both columns, nothing is applied and the finally block still closes the
            // cursor.
            if(keyColumn < 0 || valueColumn < 0) {
                Log.d(TAG, "Unable to check if lobby enabled.  Can't find appropriate column.");
                return;
            }

            while(moveToFirst) {
                String key = cursor.getString(keyColumn);
                if(key.equals(LOBBY_SETTING_ENABLED)) {
                    String value = cursor.getString(valueColumn);
                    Log.d(TAG, "Lobby enabled setting: " + value);
                    lobbyEnabled = Boolean.parseBoolean(value);
                }
                else if(key.equals(LOBBY_SETTING_RETENTION_POLICY)) {
                    String value = cursor.getString(valueColumn);
                    Log.d(TAG, "Retention policy setting: " + value);
                    if(value.equals(RETENTION_POLICY_ONE_MONTH)) {
                        daysToRetain = 31;
                    } else if(value.equals(RETENTION_POLICY_ONE_WEEK)) {
                        daysToRetain = 7;
                    }
                }
                moveToFirst = cursor.moveToNext();
            }

            // An enabled library only gets its retention days. A disabled one gets zero days, is
            // closed if visible, and loses all stored entries.
            if(lobbyEnabled) {
                Log.d(TAG, "Setting retention policy for lobby to " + (daysToRetain == -1 ? "indefinitely" : daysToRetain + " days."));
                lobby.setRetentionPolicyDays(daysToRetain);
            } else {
                Log.d(TAG, "Setting retention policy for lobby to disabled.");
                lobby.setRetentionPolicyDays(DAYS_TO_RETAIN_RETENTION_DISABLED);

                // Hide the lobby UI, if it is visible, and close it.
                if(isLobbyVisible()) {

                    LobbyManager.this.onCloseLobby();
                }
                // Whether the lobby is visible or not, we need to clean up the data.
                lobbySource.deleteAllEntries();
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Enabled means the lobby's retention days differ from zero, cached for 500 ms. When the
     * answer changes, a non-empty workspace is flagged dirty so its content is saved under the new
     * state.
     */
    public boolean isLobbyFeatureEnabled() {

        long now = System.currentTimeMillis();
        // Only re-check the retention policy once the threshold has passed.
        if(now - lastTimeLobbyChecked > ASSUME_LOBBY_SETTING_SAME_THRESHOLD_MS) {
            boolean lobbyRetentionPolicyExists = lobby.getRetentionPolicyDays() != DAYS_TO_RETAIN_RETENTION_DISABLED;
            // If the enabled state changed, flag existing content dirty so that it gets saved.
            if(lastLobbyEnabledValue != lobbyRetentionPolicyExists) {
                IWorkspaceLite workspace = getWorkspace();
                if(workspace != null && !workspace.isEmpty()) {
                    setDirty(true);
                }
            }
            this.lastLobbyEnabledValue = lobbyRetentionPolicyExists;
            lastTimeLobbyChecked = now;
        }


        return lastLobbyEnabledValue;
    }

    public boolean isLobbyAvailable() {
        Log.v(TAG,"isLobbyAvailable()");
        // Remote sessions always disable the library, whatever the setting says.
        if(kappService != null && kappService.isRemoteSession()) {
            return false;
        }
        return isLobbyFeatureEnabled();
    }

    /** Reset the entry, deleting the backing entry from the lobby in the process. */
    public synchronized void deleteEntryAndReset() {
        Log.d(TAG, "deleteEntryAndReset()");
        LobbyEntry entry = this.entry;
        resetEntry();
        if(entry != null) {
            Log.d(TAG, "Non-null entry.  Deleting.");
            lobbySource.deleteEntry(entry.getID());
            lobbyView.refresh();
        }

        // The library may have become empty after the deletion, in which case the workspace is
        // cleared.
        if(isLobbyEmpty()) {
            notifyLobbyState(true);
        }
    }

    /** Sets the internal entry reference to null and cleans up the current stream. */
    public void resetEntry() {
        Log.d(TAG, "resetEntry()");
        if(entry != null) {
            if (entry.isAutosave()) {
                Log.d(TAG, "Resetting autosave entry.  Just reverting autosave.");
                entry.revertAutosave();
            }
            if(isLobbyEmpty()) {
                notifyLobbyState(true);
            }
        }

        lobbyView.resetPosition();
        closeCurrentStream();
        entry = null;
        setDirty(false);
    }

    /**
     * Flush and close errors are ignored and the field is cleared regardless, so the next remote
     * message opens a new stream.
     */
    private void closeCurrentStream() {
        // Don't hang on to a current stream.  Close it.
        if(currentStream != null) {
            Log.d(TAG, "Resetting current stream");
            try {
                currentStream.flush();
            } catch (IOException io) { /* Do nothing. */ }
            try {
                currentStream.close();
            } catch (IOException io) { /* Do nothing. */ }
            currentStream = null;
        }
    }

    /**
     * Returns null until the whiteboard exists and has created its workspace. Callers treat null
     * as "nothing to save".
     */
    protected IWorkspaceLite getWorkspace() {
        IWhiteboardLite localWhiteboard = whiteboard;
        if(localWhiteboard == null || !localWhiteboard.isWorkspaceCreated()) {
            return null;
        } else {
            return whiteboard.getWorkspace();
        }
    }

    /**
     * A missing workspace is reported as unmodified whatever the dirty flag says.
     */
    public boolean isContentModified() {
        // If the workspace is null, then the contents have never been modified and they are clean
        if(getWorkspace() == null){
            return false;
        }
        Log.d(TAG, "isContentModified() --> returning: " + isDirty);
        return isDirty;
    }


    @Override
    public void onContentModified() {

        setDirty(true);

    }

    /**
     * Listeners hear "closed" on every call. Autosave is marked only when the container was
     * actually visible and the entry has been loaded.
     */
    public void hide() {
        Log.d(TAG, "hide()");
        notifyLobbyClose();
        if(lobbyContainer.getVisibility() == View.VISIBLE) {
            Log.d(TAG, "Hiding lobby");
            lobbyContainer.setVisibility(View.INVISIBLE);
            if(entry != null && deserialized)
                entry.beginAutosave();
        }
        updateButtons();
    }

    public boolean isLobbyVisible() {
        return lobbyContainer.getVisibility() == View.VISIBLE;
    }



    /**
     * True while the current entry is in autosave state. beginAutosave sets that state on open,
     * resume, hide and deserialize.
     */
    public boolean isExistingWhiteboard() {
        LobbyEntry currEntry = entry;
        return currEntry != null && currEntry.isAutosave();
    }

    /**
     * Pending means an entry is selected but its content has not yet been loaded into the
     * workspace.
     */
    public boolean isDeserializationPending() {
        return !deserialized && entry != null;
    }

    public boolean isDeserialized(){
        return deserialized && entry != null;
    }

    /**
     * The stored thumbnail is returned only while a selected entry has not yet been loaded. After
     * loading, this returns null.
     */
    public Bitmap getPreviewBitmap() {
        if(deserialized) {
            return null;
        }
        final LobbyEntry ed = entry;

        if(ed == null) {
            return null;
        }

        return ed.getThumbnail(PREVIEW_BITMAP_WIDTH, PREVIEW_BITMAP_HEIGHT);
    }

    public Bitmap getBackgroundImage() {
        LobbyEntry ed = entry;
        if(ed == null) {
            return null;
        }
        return ed.getImageFromFile(BACKGROUND_FILENAME);
    }

    /**
     * A listener already present, compared by identity, is not added twice.
     */
    public void registerStateListener(LobbyStateListener listener) {
        Iterator<WeakReference<LobbyStateListener>> itr = listeners.iterator();
        while(itr.hasNext()) {
            WeakReference<LobbyStateListener> weakRef = itr.next();
            LobbyStateListener existing = weakRef.get();
            if(existing == listener) {
                return;
            }
        }

        listeners.add(new WeakReference<LobbyStateListener>(listener));
    }

    /**
     * Only the first reference to the same listener is removed. Returning right after remove keeps
     * the iterator from being advanced past the change.
     */
    public void unregisterStateListener(LobbyStateListener listener) {
        Iterator<WeakReference<LobbyStateListener>> itr = listeners.iterator();
        while(itr.hasNext()) {
            WeakReference<LobbyStateListener> weakRef = itr.next();
            LobbyStateListener existing = weakRef.get();
            if(existing == listener) {
                listeners.remove(weakRef);
                return;
            }
        }
    }

    public java.util.Iterator<LobbyEntry> queryItemList() {
        return lobbySource.queryItemList(null);
    }

    /**
     * Returns quietly without an entry or a last-modified date. The day count runs from last
     * modification to now. Any exception from the analytics calls is logged and swallowed.
     */
    private void analyticsTrackOpenEntryEvent(LobbyEntry eDetails){
        if (eDetails == null)
        {
            return;
        }

        java.util.Date currentDate = Calendar.getInstance().getTime();
        java.util.Date lastMofDate = eDetails.getLastModified();
        if(lastMofDate == null){
            return;
        }

        int daysSinceLastModification = MixPanelUtils.daysBetween(lastMofDate,currentDate);
        try
        {
            MixPanelWrapper.initializeCommonData(mainActivity);
            MixPanelWrapper.track(mainActivity,
                                    R.string.mpevent_wb_continued,
                                    Pair.<Integer, Object>create(
                                            R.string.mpevent_param_continue_create_date,
                                            MixPanelFormatter.formatDateTime(lastMofDate)),
                                    Pair.<Integer, Object>create(
                                            R.string.mpevent_param_continue_last_mod_date,
                                            MixPanelFormatter.formatDateTime(lastMofDate)),
                                    Pair.<Integer, Object>create(
                                            R.string.mpevent_param_continue_days_since_creation,
                                            daysSinceLastModification),
                                    Pair.<Integer, Object>create(
                                            R.string.mpevent_param_continue_days_since_modification,
                                            daysSinceLastModification),
                                    Pair.<Integer, Object>create(
                                            R.string.mpevent_param_continue_source,
                                            "Embedded")
            );
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception: ", e);
        }
    }

    /**
     * Callbacks for library visibility and for the background bitmap of the entry shown, which may
     * be null.
     */
    public interface LobbyStateListener {
        public void onOpenLobby();
        public void onCloseLobby();
        public void onUpdateLobbyEntry(Bitmap bitmap);
    }

    /**
     * Does the actual write for serialize_internal and owns the content stream and thumbnail it
     * was given: it closes the stream and recycles the bitmap after writing. It then stores the
     * viewport, labels new entries Whiteboard and reports through onEntryReady.
     */
    private static class SerializeRunnable implements Runnable {

        private final LobbyEntry entry;
        private final Bitmap thumbnail;
        private final InputStream contentStream;
        private final RectF viewport;
        private final boolean newWhiteboardEntry;
        private IEntryListener listener;

        public SerializeRunnable(LobbyEntry entry, Bitmap thumbnail, InputStream contentStream, RectF viewport,boolean newWhiteboardEntry, IEntryListener listener) {
            this.entry = entry;
            this.thumbnail = thumbnail;
            this.contentStream = contentStream;
            this.viewport = viewport;
            this.newWhiteboardEntry = newWhiteboardEntry;
            this.listener = listener;
        }

        @Override
        public void run() {
            Log.d(TAG, "serializing entry");
            entry.writeContent(contentStream);
            try {
                contentStream.close();
            } catch (IOException io) { /* Do nothing. */ }

            // Thumbnail generation may have failed or had no generator, in which case the entry
            // keeps its previous image.
            if(thumbnail != null) {
                entry.writeThumbnail(thumbnail);
                thumbnail.recycle();
            }


            final String viewportStr = buildViewportString(viewport);
            Log.d(TAG, "Storing viewport: " + viewportStr);
            entry.writeMetadata(METADATA_VIEWPORT, viewportStr);

            if(this.newWhiteboardEntry) {

                // Label all non-deserialized whiteboards with the Whiteboard on WB application source.
                entry.writeMetadata(METADATA_APPSOURCE, APPSOURCE_WHITEBOARD);

            }

            listener.onEntryReady(entry);

        }
    }

    /**
     * Receives the result of the delayed load scheduled by deserialize.
     */
    public interface DeserializationListener {
        /** @param success {@code true} if the content was successfully restored into the whiteboard.
         * @param viewport the viewport that described the "zoom/origin" in which the content should be displayed,
         *                 or {@code null} if no information can be retrieved.
         */
        public void onDeserializeComplete(boolean success, RectF viewport, boolean insertPage);
    }

    /**
     * Builds the lobby and an optional separate source. Both forward their open callbacks to the
     * same delegate. createForTesting can take a different factory.
     */
    static class LobbyFactory {
        static interface Delegate {
            void openEntry(LobbyEntry entry);
        }

        public Lobby createLobby(Context context, final Delegate delegate) {
            Lobby l;
            l = new DateGroupedSQLiteBackedLobby(context, new SQLiteBackedLobby.Delegate() {

                @Override
                public void openEntry(LobbyEntry entry) {
                    delegate.openEntry(entry);
                }
            });
            return l;
        }

        public LobbySource createLobbySource(MainActivity context, final Delegate delegate) {
            LobbySource l;
            l = new DateGroupedSQLiteBackedLobby(context, new SQLiteBackedLobby.Delegate() {

                @Override
                public void openEntry(LobbyEntry entry) {

                    delegate.openEntry(entry);

                }
            });
            return l;
        }
    }

    /**
     * Four segments with "files" third means a file changed: the view refreshes and the empty
     * state is re-checked on the UI thread. A URI containing "thumbnail" reloads an acetate entry
     * whose ID is the second-to-last segment. Example: a path ending ".../42/thumbnail" reloads
     * entry 42.
     */
    @Override
    public void onChange(boolean selfChange, Uri uri) {
        Log.d(TAG, "onChange: selfChange: " + selfChange + ", uri: " + uri);
        List<String> pathSegments = uri.getPathSegments();
        if(pathSegments.size() == 4 && "files".equals(pathSegments.get(2))) {
            // A file has been added, removed, or updated.  Refresh the adapter and update the empty state.
            Log.d(TAG, "onChange: Refreshing lobby");
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    lobbyView.refresh();
                    notifyLobbyState();
                }
            });
        } else  if(uri.toString().contains("thumbnail")){
            long eId = Long.parseLong(pathSegments.get(pathSegments.size()-2));
            final LobbyEntry eDetails = lobby.queryEntry(eId);
            if(isAppSourceAcetate(eDetails)){
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lobbyView.reloadEntry(eId);
                    }
                });
            }
        }

        // If the Lobby enabled setting is modified, re-check to see if we should use it.
        if(pathSegments.size() == 1 && (LOBBY_SETTING_ENABLED.equals(pathSegments.get(0)) || LOBBY_SETTING_RETENTION_POLICY.equals(pathSegments.get(0)))) {
            if(mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        lookupLobbySettings();
                    }
                });
            }
        }

    }

    /**
     * Shows the saving state. Built in the constructor and debounced by remote messages.
     */
    private Runnable mOnSavingRunnable;

    /**
     * Called from hide, so the pen tool button becomes visible whenever the library closes.
     */
    private void updateButtons(){

        if(commonCommandBar != null){

            commonCommandBar.setButtonVisibility("button_pen_tool",true);

        }
    }

    /**
     * "Add new" acts only while the library is visible and a new-whiteboard listener is set: it
     * closes the library and then notifies. "Back" cancels a running export first, and otherwise
     * closes a visible library.
     */
    @Override
    public void onButtonStateChanged(ButtonChangeEvent buttonChangeEvent) {

        if (buttonChangeEvent.getButtonId().equals("button_add_new")){

            if(isLobbyVisible()){

                if(newWhiteboardListener != null){
                    onCloseLobby();
                    newWhiteboardListener.onNewWhiteboardClicked();
                }
            }
        }
        else if (buttonChangeEvent.getButtonId().equals("button_id_back")){

            if(getPDFExporting()){
                pdfExporter.cancel();
            }
            else if(isLobbyVisible()){
                onCloseLobby();
            }

        }

    }

    /**
     * Locks the command bar buttons while an export runs and unlocks them when it stops.
     */
    private final PDFExporter.ExportListener exportListener = new PDFExporter.ExportListener() {
        @Override
        public void onStart() {
            commonCommandBar.setButtonsLock(ButtonsLockState.BUTTONS_LOCK_DISABLED);
        }

        @Override
        public void onStop() {
            commonCommandBar.setButtonsLock(ButtonsLockState.BUTTONS_LOCK_NONE);
        }
    };
}
