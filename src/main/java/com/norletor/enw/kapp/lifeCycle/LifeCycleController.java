package com.norletor.enw.kapp.lifeCycle;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.norletor.enw.kapp.LobbyManager;
import com.norletor.enw.kapp.R;
import com.norletor.enw.kapp.board.service.IWBLoadingMonitor;
import com.norletor.enw.kapp.navigation.NavigationControlModel;
import com.norletor.enw.kapp.navigation.NavigationControlPresenter;
import com.norletor.enw.kapp.navigation.NavigationControlView;
import com.norletor.enw.kapp.profilingCounters.ProfilingCountersUpdater;
import com.norletor.enw.kapp.view.InitialWorkspaceView;
import com.norletor.enw.whiteboardlite.IAsyncWorkspaceLite;
import com.norletor.enw.whiteboardlite.WorkspaceView;
import com.norletor.enw.whiteboardlite.settings.IApplySettings;
import com.norletor.enw.whiteboardlite.settings.ISettings;
import com.norletor.kappiq.ui.IUIPresenter;

/**
 * A high level controller class to manage all the components living in the
 * com.norletor.enw.kapp Package. The component is bound to the activity
 * lifecycle. By passing the lifecycle events to this controller, it further
 * controls the life cycle of lower level components
 */
public class LifeCycleController implements WorkspaceView.Listener,
        LobbyManager.LobbyStateListener, IWBLoadingMonitor {

    // -------------------------------------------
    // Constants

    private static final String AFTER_CLEANUP_EXTRA = "afterCleanUp";
    private static final String SMARTINK_SHOW_LOBBY_ENTRY = "com.norletor.smartink.showLobbyEntry";
    private static final String SMARTINK_LOBBY_ENTRY_ID = "lobbyEntryId";
    private static final String SMARTINK_TRANSIT_OPEN = "transitOpen";

    private static final String TAG = "Whiteboard";

    private static final String CWB_ERASER_TIP_MOVING_TOLERANCE_KEY = "cwb_eraser_tip_moving_tolerance";
    private static final String CWB_ERASER_FIST_MOVING_TOLERANCE_KEY = "cwb_eraser_fist_moving_tolerance";
    private static final String CWB_ERASER_PALM_MOVING_TOLERANCE_KEY = "cwb_eraser_palm_moving_tolerance";

    private static final Uri ADVANCED_SETTINGS_URI = Uri
            .parse("content://smart.settings.advanced.AdvancedSettingsProvider");

    private static final int NUMBER_OF_PAGES = 4;
    private static final int SCREEN_WIDTH = 1920;
    private static final int SCREEN_HEIGHT = 1080;

    // -------------------------------------------
    // Members

    private boolean isViewingAcetateFile = false;
    private boolean isDeserializing;
    private StartThumbnailUpdateRunnable startThumbnailUpdateRunnable = new StartThumbnailUpdateRunnable();

    /**
     * The duration of each fade animation when deserializing
     */
    private static final long FADE_DURATION_MS = 500;

    /**
     * Private helper class for thumbnail update runnable
     */
    private class StartThumbnailUpdateRunnable implements Runnable {
        public StartThumbnailUpdateRunnable() {

        }

        @Override
        public void run() {
            // Until the model has its file settings, this retries every 1000 ms with no limit on
            // attempts.
            if (_navigationControlModel.hasSettingsBeenInitialized()) {
                _navigationControlPresenter.startUpdatingThumbnails();
            } else {
                // The navigation control model still hasn't received the file
                // settings, so just call this again in 1 second
                Log.d(TAG, "Reposting start thumbnail update runnable with 1s delay.");
                _uiThreadHandler.postDelayed(this, 1000);
            }
        }
    }

    /**
     * Broadcasts a request to show the lobby entry with the given id
     */
    public static void sendBroadcastOpenAcetate(Activity activity, long id) {
        Intent intent = new Intent();
        intent.setAction(SMARTINK_SHOW_LOBBY_ENTRY);
        intent.putExtra(SMARTINK_LOBBY_ENTRY_ID, id);
        // transitOpen is added only when the activity was launched with ACTION_VIEW. Otherwise the
        // broadcast carries the entry id alone.
        if (Intent.ACTION_VIEW.equals(activity.getIntent().getAction())) {
            intent.putExtra(SMARTINK_TRANSIT_OPEN, true);
        }
        activity.sendBroadcast(intent);
    }

    /**
     * When viewing an acetate file or whiteboard, there is certain
     * functionality that needs to be enabled or disabled
     */
    private void enableWorkspacePanAndZoom(Bitmap bitmap) {
        if (_applySettings != null) {
            // A null bitmap means the whiteboard. The whole method does nothing until
            // setApplySetting has supplied a non-null interface.
            boolean isViewingAcetate = bitmap != null;
            int numPages = isViewingAcetate ? 1 : NUMBER_OF_PAGES;
            RectF canvasBounds;
            if (isViewingAcetate) {
                int acetateWidth = bitmap.getWidth();
                int acetateHeight = bitmap.getHeight();
                canvasBounds = new RectF(0, 0, acetateWidth - 1, acetateHeight - 1);
            } else {
                // For the whiteboard, the bounds are 4 pages of 1920 pixels: x runs 0..7679 and y
                // runs 0..1079, inclusive. For an acetate, the bitmap size is used, so a 1920x1080
                // bitmap gives 0..1919 by 0..1079.
                canvasBounds = new RectF(0, 0, SCREEN_WIDTH * numPages - 1, SCREEN_HEIGHT - 1);
            }
            // Pan and zoom optimization is disabled for acetate files
            _workspaceView.getWorkspace().setCanvasBounds(canvasBounds);
            _applySettings.applySetting("USE_PAN_AND_ZOOM_OPTIMIZATION", isViewingAcetate ? 0 : 1);
            _applySettings.applySetting("NUMBER_OF_PAGES", numPages);
        }
    }

    // -------------------------------------------
    // Members

    private final Activity _activity; //Activity holding this
    private final Context _appContext; //App context

    // WorkspaceView is use to construct workspace object. Once the workspace is
    // constructed, the class should only use the high level workspace object
    // and not the low level workspace view object.
    private final InitialWorkspaceView _workspaceView;

    private final IAsyncWorkspaceLite _workspace;

    private final AnnotationCacheController _annotationCacheController;
    private final IUIPresenter _uiPresenter;

    private ProfilingCountersUpdater _profilingCountersUpdater;

    private final Handler _uiThreadHandler;

    private final NavigationControlModel _navigationControlModel;
    private final NavigationControlView _navigationControlView;
    private final NavigationControlPresenter _navigationControlPresenter;
    private final CompleteOutstandingUserInputWorker _completeOutstandingUserInputWorker;

    private RestoreInkReceiver _restoreInkReceiver;

    //Handles Acetate file loading
    private LobbyManager _lobbyManager;

    private IApplySettings _applySettings;

    //Whiteboard settings class
    private ISettings _settings;

    private final ImageView _previewImageView;

    private final ProgressBar _progressBar;

    // true if the new fullscreen command bar is present
    private boolean isEnableCommandBar;

    private boolean _canClearWhiteboard = false;

    // -------------------------------------------
    // Constructors

    /**
     * Constructor
     *
     * @param activity the Android activity to which the controller is bound
     * @param context the application context
     * @param workspaceView WorkspaceView object
     * @param annotationCacheController cache AnnotationPackage during
     * 							orientation change
     * @param uiPresenter interact with LifeCycleBinder
     * @param uiThreadHandler the handler associated with the UI thread
     * @param navigationControlModel the model for the UI navigation control
     * @param navigationControlView the view for the UI navigation control
     * @param navigationControlPresenter the UI controller for the UI navigation control
     * @param previewView the preview image used for gentle transitions in and out of acetate entries
     * @param progressBar the progress bar used while deserializing acetate files
     * @param lobbyManager the manager handling lobby entries
     */
    public LifeCycleController(Activity activity, Context context,
            InitialWorkspaceView workspaceView,
            AnnotationCacheController annotationCacheController,
            IUIPresenter uiPresenter, Handler uiThreadHandler,
            NavigationControlModel navigationControlModel,
            NavigationControlView navigationControlView,
            NavigationControlPresenter navigationControlPresenter,
            ImageView previewView, ProgressBar progressBar,
            LobbyManager lobbyManager)
    {
        _activity = activity;
        _appContext = context;
        _workspaceView = workspaceView;
        _workspace = workspaceView.getWorkspace();
        _annotationCacheController = annotationCacheController;
        _uiPresenter = uiPresenter;
        _uiThreadHandler = uiThreadHandler;
        _navigationControlModel = navigationControlModel;
        _navigationControlView = navigationControlView;
        _navigationControlPresenter = navigationControlPresenter;

        _completeOutstandingUserInputWorker = new CompleteOutstandingUserInputWorker();

        _lobbyManager = lobbyManager;

        _previewImageView = previewView;
        _progressBar = progressBar;
    }

    /**
     * Set the standard settings interface so it can be passed to third parties.
     *
     * @param settings
     */
    public void setSetting(ISettings settings) {
        _settings = settings;
    }

    /**
     * Set the command bar flag so we know whether it's present or not
     *
     * @param isEnableCommandBar true if the new fullscreen command bar is present
     */
    public void setEnableCommandBar(boolean isEnableCommandBar) {
        this.isEnableCommandBar = isEnableCommandBar;
    }

    /**
     * Set the apply setting interface so we can apply workspace settings in
     * code.
     *
     * @param setting
     */
    public void setApplySetting(IApplySettings setting) {
        _applySettings = setting;
    }

    /**
     * Set the profiling interface, if used.
     */
    public void setProfilingCountersUpdater(ProfilingCountersUpdater counters) {
        _profilingCountersUpdater = counters;
    }

    /**
     * Called when the containing activity assumes the paused stated.
     */
    public void onPause() {
        Log.d(TAG, "onPause()");

        _completeOutstandingUserInputWorker.onPause();

        // This is cleared before the workspace view pauses, and set again in onResume only after
        // it resumes. So clearing is refused while the workspace is paused.
        _canClearWhiteboard = false;
        _workspaceView.onPause();

        _uiPresenter.onPause();

        if (_profilingCountersUpdater != null) {
            _profilingCountersUpdater.stop();
        }

        _navigationControlPresenter.stopUpdatingThumbnails();
        _uiThreadHandler.removeCallbacks(startThumbnailUpdateRunnable);

        // Unregister as a listener
        _lobbyManager.unregisterStateListener(this);
    }

    /**
     * Called when the containing activity resumes from the paused state.
     */
    public void onResume() {
        Log.d(TAG, "onResume()");

        _workspaceView.onResume();

        _canClearWhiteboard = true;

        _uiPresenter.onResume();

        //Following workaround is related to approach experience.
        try {
            // get() blocks until the workspace answers. If it fails or throws, the approach
            // experience is simply not forced.
            if (_workspace.isEmpty().get()) {
                _uiPresenter.forceShowApproachExperience();
            }
        } catch (Exception e) {
            Log.e(TAG, "_workspace.isEmpty().get() failed in LifeCycleController.");
        }

        _completeOutstandingUserInputWorker.onResume();

        if (_profilingCountersUpdater != null) {
            _profilingCountersUpdater.start();
        }

        //Start the thumbnail update runnable after 3 second delay
        Log.d(TAG, "Reposting start thumbnail update runnable with 1s delay.");
        // This is the first attempt. removeCallbacks in onPause cancels it and its reposts.
        _uiThreadHandler.postDelayed(startThumbnailUpdateRunnable, 3000);

        // Register as a listener
        _lobbyManager.registerStateListener(this);
        refreshEntry();
    }

    /**
     * Refresh entry file.
     */
    private void refreshEntry() {
        isViewingAcetateFile = false;
        // The three cases are exclusive and checked in this order. A pending load wins over a
        // deleted entry, and a deleted entry wins over reapplying the background of an already
        // loaded one. If none holds, nothing is posted.
        if (_lobbyManager.isDeserializationPending()) {
            isDeserializing = true;
            _uiPresenter.onDeserializationStart();
            // Disable touch input to avoid handling touches before file has been loaded into WB
            _workspaceView.setIgnoreTouchesFlag(true);
            final Bitmap bitmapToOverlay = _lobbyManager.getPreviewBitmap();

            // In the first step, show the preview and hide the whiteboard
            _uiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // With no preview bitmap, nothing is covered and the workspace keeps its
                    // current alpha until the fade-in sets it from 0.
                    if (bitmapToOverlay != null) {
                        Log.d(TAG, "Bitmap to overlay non-null.");
                        _previewImageView.setVisibility(View.VISIBLE);
                        _previewImageView.setAlpha(1.0f);
                        _previewImageView.setImageBitmap(bitmapToOverlay);
                        _previewImageView.setAnimation(null); //stop any animations
                        _workspaceView.setAlpha(0f);
                        _progressBar.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Then, in a second post, clear the workspace and load the entry
            // while the progress bar is shown on top of the preview bitmap.
            _uiThreadHandler.post(new Runnable() {
                public void run() {
                    _workspaceView.setVisibility(View.VISIBLE);
                    try {
                        // This post is queued behind the preview post on the same handler. So the
                        // preview is already covering the workspace before the clear blocks on its
                        // future. Entry loading starts only after the clear returns or fails, and
                        // a failure is printed without stopping the load.
                        _workspace.clear().get();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    _lobbyManager.deserialize(new LobbyManager.DeserializationListener() {
                        @Override
                        public void onDeserializeComplete(boolean success, RectF viewport, boolean isWhiteboardEntry) {
                            // This is set before the posted runnable below calls updateWindowSize,
                            // so the zoom is chosen for the entry type just loaded.
                            isViewingAcetateFile = !isWhiteboardEntry;

                            // Animate showing new entry by replacing the preview
                            // with the loaded entry, on the GUI thread.
                            _uiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    _progressBar.setVisibility(View.INVISIBLE);

                                    ObjectAnimator bitmapDeactivateAnimator =
                                            ObjectAnimator.ofFloat(_previewImageView, View.ALPHA, 1.0f, 0f)
                                                    .setDuration(FADE_DURATION_MS);
                                    ObjectAnimator workspaceActivateAnimator =
                                            ObjectAnimator.ofFloat(_workspaceView, View.ALPHA, 0f, 1.0f)
                                                    .setDuration(FADE_DURATION_MS);
                                    AnimatorSet set = new AnimatorSet();
                                    // The workspace reaches full alpha before the preview starts
                                    // fading, so the two 500 ms fades take 1000 ms in all. The
                                    // preview only leaves after the entry is fully visible behind
                                    // it.
                                    set.playSequentially(workspaceActivateAnimator, bitmapDeactivateAnimator);
                                    set.start();

                                    _uiPresenter.onDeserializationEnd();
                                    // Touches were ignored since refreshEntry began. They come
                                    // back here, on the UI thread, together with isDeserializing
                                    // going false, which isLoading reports.
                                    _workspaceView.setIgnoreTouchesFlag(false);
                                    isDeserializing = false;
                                    updateWindowSize();
                                    if (viewport != null) {
                                        _navigationControlPresenter.scrollToViewport(viewport);
                                    }
                                }
                            });
                        }
                    });
                }
            });

        } else if (_lobbyManager.isDeletedEntry()) {
            Log.d(TAG, "Lobby entry has been deleted while in background.  Clearing whiteboard.");
            isViewingAcetateFile = false;
            _uiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "clearing workspace from deleted entry.");
                    clearWhiteboard();
                    _lobbyManager.resetEntry();
                }
            });
        } else if (_lobbyManager.isDeserialized()) {
            _uiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Otherwise we may need to set the background
                    Bitmap backgroundBitmap = _lobbyManager.getBackgroundImage();
                    if (backgroundBitmap != null) {
                        _lobbyManager.updateUIForDeserializedEntry(backgroundBitmap);
                    }
                }
            });
        }
    }


    @Override
    public void onOpenLobby() {
        _navigationControlPresenter.scrollingEnable(false);
        _navigationControlPresenter.hideNavigationControlIfVisible();
    }

    @Override
    public void onCloseLobby() {
        _navigationControlPresenter.scrollingEnable(true);
        _uiPresenter.hidePrompt();
        // The after-cleanup path is taken at most once per intent, because reading the flag also
        // consumes it.
        if (checkAndResetAfterCleanupFlag()) {
            _uiPresenter.onAfterCleanup();
        } else {
            _uiPresenter.onFirstTouch();
        }
        // The entry may have been changed or deleted while in the lobby
        refreshEntry();
    }

    @Override
    public void onUpdateLobbyEntry(Bitmap bitmap) {
        // This is set before the posted updateWindowSize reads it.
        isViewingAcetateFile = bitmap != null;
        enableWorkspacePanAndZoom(bitmap);
        _uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                updateWindowSize();
            }
        });
    }

    /**
     * Checks current intent for the "afterCleanUp" extra, and returns its value.
     * Also removes the extra from the intent, since using the intent again will
     * produce the same results, but we don't want this to happen.
     */
    private boolean checkAndResetAfterCleanupFlag() {
        Intent intent = _activity.getIntent();
        boolean afterCleanUp = false;
        if (intent != null && intent.hasExtra(AFTER_CLEANUP_EXTRA)) {
            afterCleanUp = intent.getBooleanExtra(AFTER_CLEANUP_EXTRA, false);
            // The extra is removed from the activity's own intent. Later calls therefore return
            // false until a new intent carries the flag again.
            intent.removeExtra(AFTER_CLEANUP_EXTRA);
        }
        return afterCleanUp;
    }

    /**
     * Method to make sure we're using IWBLoadingMonitor properly from our controllers
     * without having to pass an entire instance
     */
    @Override
    public boolean isLoading() {
        return isDeserializing;
    }

    /**
     * Called when system method onDestroy is invoked.
     */
    public void onDestroy() {
    }

    /**
     * @return whether we may clear the Whiteboard now
     */
    public boolean canClearWhiteboard() {
        return _canClearWhiteboard;
    }

    /**
     * Clears all the Whiteboard ink and background
     */
    public void clearWhiteboard() {
        // The viewport listener is detached while the workspace is cleared and scrolled back to x
        // = 0, so those changes are not reported. It is re-registered even if the clear throws.
        _navigationControlPresenter.unregisterViewportChangeListener();
        try {
            _workspace.clear().get();
            _workspace.clearBackgroundImage().get();
        } catch (Exception e) {
            Log.e(TAG, "Failed clear whiteboard: ", e);
        }
        _navigationControlPresenter.scrollNavBarToX(0);
        _navigationControlPresenter.registerViewportChangeListener();
    }

    public void onStart() {
        // The receiver registered here is the one unregistered in onStop, so onStart and onStop
        // must stay paired.
        _restoreInkReceiver = RestoreInkReceiver.register(_appContext, _uiPresenter);
    }

    public void onStop() {
        _appContext.unregisterReceiver(_restoreInkReceiver);
    }

    /**
     * Sets the zoom level. An acetate entry uses a fixed zoom of 1.0f with
     * pan and zoom disabled; the whiteboard zoom follows the window height.
     */
    private void setStartingZoom(boolean isViewingAcetate) {
        final float DEFAULT_WINDOW_HEIGHT = 1080;

        float zoom;
        if (!isViewingAcetate) {
            float window_height = _activity.getWindow().getDecorView().getBottom();

            boolean error_condition = (window_height < 0);
            if (error_condition) //Something has gone wrong.
            {
                Log.e(TAG, "window_height returned wrong value: "
                        + String.valueOf(window_height)
                        + ". Overriding");
                window_height = DEFAULT_WINDOW_HEIGHT;
            }
            // The zoom scales the 1080-pixel page height to the window. For example, a decor
            // bottom of 720 gives 0.667, and 2160 gives 2.0. A negative height falls back to 1080,
            // which gives 1.0.
            zoom = window_height / DEFAULT_WINDOW_HEIGHT;
        } else {
            zoom = 1.0f;
        }
        // Equal minimum and maximum pin the zoom to one level. They are applied while pan and zoom
        // are enabled, and only then is it switched off for an acetate.
        _applySettings.applySetting("ENABLE_PAN_AND_ZOOM", 1);
        _applySettings.applySetting("ZOOM_MINIMUM", zoom);
        _applySettings.applySetting("ZOOM_MAXIMUM", zoom);
        if (isViewingAcetate) {
            _applySettings.applySetting("ENABLE_PAN_AND_ZOOM", 0);
        }

        // Horizontal-only panning is lifted while the zoom is applied,
        // then restored.
        _workspaceView.getWorkspace().setHorizontalPanOnly(false);
        _workspaceView.getWorkspace().setAbsoluteZoom(zoom);
        _workspaceView.getWorkspace().setHorizontalPanOnly(true);
    }

    /**
     * Updates the window size to the current view bounds.  Should be
     * called when the view bounds change in some way.
     */
    private void updateWindowSize() {
        // This needs _applySettings to be non-null, since setStartingZoom uses it without a check.
        setStartingZoom(isViewingAcetateFile);

        // The model gets the settings and left offset again, because they may have changed since
        // OnWorkspaceReady. The offset is the toolbar width only when the command bar is present.
        _navigationControlModel.setSettings(_settings);
        if (isEnableCommandBar) {
            int iconSize = (int) _workspaceView.getResources().getDimension(R.dimen.toolbar_width);
            _navigationControlModel.setLeftOffset(iconSize);
        } else {
            _navigationControlModel.setLeftOffset(0);
        }
        _navigationControlPresenter.updateCurrentViewRect();
    }

    /**
     * This function contains all settings for the workspace. It will be called
     * once when the workspace has been loaded. All changes and settings that are
     * to happen should occur here.
     */
    private void initWorkspace() {
        // Enable automatic downsampling (default is disabled)
        _applySettings.applySetting("ENABLE_PAN_ZOOM_OPTIMIZATION_AUTOMATIC_DOWNSAMPLING", 1);
        _applySettings.applySetting("ENABLE_SINGLE_TAP_CANVAS", 0);
        _applySettings.applySetting("ENABLE_DOUBLE_TAP_CANVAS", 0);
        _applySettings.applySetting("ENABLE_SINGLE_TAP_ANNOTATION", 0);

        _applySettings.applySetting("ENABLE_UNBOUND_WORKSPACE", 0);
        _applySettings.applySetting("ERASER_MOVING_TOLERANCE", 1);

        // Setup the Whiteboard bounds to span NUMBER_OF_PAGES pages
        int whiteboardWidth = SCREEN_WIDTH * NUMBER_OF_PAGES;
        RectF canvasBounds = new RectF(0, 0, whiteboardWidth - 1, SCREEN_HEIGHT - 1);
        _workspaceView.getWorkspace().setCanvasBounds(canvasBounds);
        _applySettings.applySetting("PAN_MINIMUM_X", 0);
        // The pan range spans 0..7680, which is the full 4-page width.
        _applySettings.applySetting("PAN_MAXIMUM_X", SCREEN_WIDTH * NUMBER_OF_PAGES);

        // Setting so that the user can see where the Canvas bounds are.
        _workspaceView.getWorkspace().setCanvasBoundsVisible(true);
        _workspaceView.getWorkspace().setCanvasBoundsColor(235, 235, 235);
        _workspaceView.getWorkspace().setCanvasBoundsCornerQuality(0.0f, 1);

        // Enable the using of the customized Whiteboard zoom limits.
        _applySettings.applySetting("ENABLE_PAN_AND_ZOOM", 1);
        _applySettings.applySetting("NUMBER_OF_PAGES", NUMBER_OF_PAGES);
        _applySettings.applySetting("CANVAS_WIDTH_PER_PAGE", SCREEN_WIDTH);
        _applySettings.applySetting("CANVAS_HEIGHT_PER_PAGE", SCREEN_HEIGHT);

        // Friction situations
        _applySettings.applySetting(
                "FRICTION_DISTANCE_PAST_EDGE", 192f);
        _applySettings.applySetting(
                "MAX_FRICTION_DISTANCE_PER_OFFSET", 8f);
        _applySettings.applySetting(
                "POST_PROCESS_FRICTION_COEF", 10f);

        _applySettings.applySetting("ENABLE_STROKE_CURVE_FITTING", 1);
        _applySettings.applySetting("ENABLE_MULTITOUCH_INKING", 1);
        _applySettings.applySetting("ENABLE_MULTITOUCH_ERASING", 1);
        _applySettings.applySetting("USE_PAN_AND_ZOOM_OPTIMIZATION", 1);

        // Disallows whiteboard panning while drawing strokes
        _applySettings.applySetting("ENABLE_PANNING_WHILE_INKING_OR_ERASING", 0);

        // Enable drawing of the bar eraser outline,
        // to show the user the exact outline of the eraser.
        _applySettings.applySetting("ENABLE_BAR_ERASER_OUTLINE_DRAWING", 1);
        _workspaceView.getWorkspace().setHorizontalPanOnly(true);

        updateWindowSize();

        // This runs last in workspace setup. Each of the three tolerances is applied only if the
        // provider has a value for it.
        initCWBEraserTolerances();
    }

    /**
     * Get an Integer setting
     */
    private Integer getIntegerSetting(String key) {
        Uri mainUri = ADVANCED_SETTINGS_URI;
        // The setting is read from the provider URI with the key appended as one path segment.
        Uri settingUri = mainUri.buildUpon().appendPath(key).build();
        Cursor cursor = null;
        try {
            cursor = _appContext.getContentResolver().query(
                    settingUri, null, null, null, null);
            // A missing provider, no row, no "value" column, or a null value all give null. The
            // cursor is closed on every path, including the early returns.
            if (cursor == null)
                return null;

            if (!cursor.moveToFirst())
                return null;

            int valueColumn = cursor.getColumnIndex("value");
            if (valueColumn < 0)
                return null;

            if (cursor.isNull(valueColumn)) {
                return null;
            }

            return cursor.getInt(valueColumn);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Get a setting from the Advanced Settings CP and set the associated
     * CWB tolerance accordingly, if specified.
     *
     * @param settingName name of the setting to query
     * @param cwbSetting name of the CWB tolerance setting to apply based on
     *     the queried setting
     */
    private void setCWBToleranceIfSpecified(String settingName, String cwbSetting) {
        Log.d(TAG, "Querying: " + settingName);
        Integer tolerance = getIntegerSetting(settingName);

        if (tolerance == null) {
            Log.d(TAG, "Setting: " + settingName + " unspecified.  Not setting.");
        } else {
            Log.d(TAG, "Setting CWB tolerance: " + cwbSetting + " to " + tolerance);
            // This goes through _settings rather than _applySettings, so setSetting must have been
            // called. A null tolerance leaves the workspace setting untouched.
            _settings.getApplySettings().applySetting(cwbSetting, tolerance.intValue());
        }
    }

    /**
     * Read tolerances for CWB eraser tips from Advanced Setting CP.
     */
    private void initCWBEraserTolerances() {
        Log.d(TAG, "Initializing CWB eraser tolerances.");
        setCWBToleranceIfSpecified(CWB_ERASER_TIP_MOVING_TOLERANCE_KEY,
                "ERASER_TIP_MOVING_TOLERANCE");
        setCWBToleranceIfSpecified(CWB_ERASER_FIST_MOVING_TOLERANCE_KEY,
                "ERASER_FIST_MOVING_TOLERANCE");
        setCWBToleranceIfSpecified(CWB_ERASER_PALM_MOVING_TOLERANCE_KEY,
                "ERASER_PALM_MOVING_TOLERANCE");
    }

    // -------------------------------------------
    // WorkspaceView.Listener interface

    @Override
    public void OnWorkspaceReady() {
        Log.d(TAG, "Workspace is ready!");

        _workspaceView.getToolChanger().switchTouchToPanZoom();

        // initWorkspace is posted, so it runs after this method returns. By then the navigation
        // model has its navigator and settings, which updateWindowSize inside it relies on. It
        // requires setApplySetting and setSetting to have been called first.
        _uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                initWorkspace();
            }
        });

        // Clear the annotation cache once the workspace is ready.
        _annotationCacheController.ClearAnnotationCacheState();

        // Start the profiling counters now that the workspace is ready
        if (_profilingCountersUpdater != null) {
            _profilingCountersUpdater.start();
        }

        _navigationControlModel.setWhiteboardWorkspaceNavigator(_workspaceView.getWorkspaceNavigator());
        _navigationControlModel.setSettings(_settings);
        if (isEnableCommandBar) {
            int iconSize = (int) _workspaceView.getResources().getDimension(R.dimen.toolbar_width);
            _navigationControlModel.setLeftOffset(iconSize);
        } else {
            _navigationControlModel.setLeftOffset(0);
        }

        _navigationControlView.setModel(_navigationControlModel);
        _navigationControlPresenter.setWorkspace(_workspaceView.getWorkspace());
        _navigationControlPresenter.registerViewportChangeListener();

        _completeOutstandingUserInputWorker.setWorkspace(_workspaceView.getWorkspace());

        // The activity is notified last, once the navigation presenter and input worker have the
        // workspace. The posted initWorkspace may still be pending at that point.
        if (_activity instanceof WorkspaceView.Listener) {
            WorkspaceView.Listener listener = (WorkspaceView.Listener) _activity;
            listener.OnWorkspaceReady();
        }
    }

    @Override
    public void OnWorkspaceResized() {
        // Do nothing now.
    }

    @Override
    public void OnWorkspaceDrewFirstFrameAfterResize() {
        // Do nothing now.
    }
}
