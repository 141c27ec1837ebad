/*
 * Hosts the whiteboard workspace together with a lobby of saved entries, and wires the services,
 * broadcast receivers and presenters around them. onCreate builds the lobby manager on a
 * background HandlerThread and starts the KappServiceController. The whiteboard itself arrives
 * later through the WhiteboardInitializationListener, either freshly created or reused, and
 * onCreateAfterWhiteboardIsInitialized then hands its settings and workspace to the controllers.
 * Receivers and the command bar are registered in onResume and unregistered in onPause, and work
 * that cannot run while paused waits in runnablesForOnResume until the next resume. Pen properties
 * from the command bar's pen picker are copied through a Parcel and either buffered until
 * OnWorkspaceReady or pushed to the tool changer at once. Launch intents are handled once, one
 * second after resume; later VIEW intents open the entry named by the URI's last path segment.
 */
package com.norletor.enw.kapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Parcel;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.norletor.bindings.whiteboard.tools.PenProperties;
import com.norletor.board.commonui.ModalPromptModel;
import com.norletor.board.commonui.TextViewNotoSansSemiBold;
import com.norletor.boardtoolid.ToolID;
import com.norletor.commoncommandbar.CommonCommandBarManager;
import com.norletor.commoncommandbar.ICommonCommandBar;
import com.norletor.commoncommandbar.ICommonCommandBarListener;
import com.norletor.commoncommandbar.IPenPickerListener;
import com.norletor.commoncommandbar.buttons.ButtonChangeEvent;
import com.norletor.enw.kapp.board.service.IKappService;
import com.norletor.enw.kapp.debugToolbar.DebugToolbarPresenter;
import com.norletor.enw.kapp.lifeCycle.AnnotationCacheController;
import com.norletor.enw.kapp.lifeCycle.ArchiveEventReceiver;
import com.norletor.enw.kapp.lifeCycle.CloseReceiver;
import com.norletor.enw.kapp.lifeCycle.HomeScreenButtonPressedReceiver;
import com.norletor.enw.kapp.lifeCycle.KBSAsyncWorkspaceLiteAdapter;
import com.norletor.enw.kapp.lifeCycle.KappServiceController;
import com.norletor.enw.kapp.lifeCycle.LifeCycleController;
import com.norletor.enw.kapp.lifeCycle.OpenWBReceiver;
import com.norletor.enw.kapp.lifeCycle.PairingURLChangedReceiver;
import com.norletor.enw.kapp.lifeCycle.SaveInkEventReceiver;
import com.norletor.enw.kapp.menu.ActionBarMenu;
import com.norletor.enw.kapp.menu.snapshots.UserDefinedTimestampProvider;
import com.norletor.enw.kapp.navigation.ConnectionChangedEventReceiver;
import com.norletor.enw.kapp.navigation.FollowHostEventReceiver;
import com.norletor.enw.kapp.navigation.FollowHostPresenter;
import com.norletor.enw.kapp.navigation.NavigationControlModel;
import com.norletor.enw.kapp.navigation.NavigationControlPresenter;
import com.norletor.enw.kapp.navigation.NavigationControlThumbnailUpdater;
import com.norletor.enw.kapp.navigation.NavigationControlView;
import com.norletor.enw.kapp.navigation.NavigationView;
import com.norletor.enw.kapp.profilingCounters.ProfilingCountersUpdater;
import com.norletor.enw.kapp.profilingCounters.ProfilingCountersView;
import com.norletor.enw.kapp.service.SignOutListenerService;
import com.norletor.enw.kapp.testing.AutomatedTestProbes;
import com.norletor.enw.kapp.testing.DispatchTestProbeEventReceiver;
import com.norletor.enw.kapp.testing.PlayBackTouchEventReceiver;
import com.norletor.enw.kapp.testing.RecordTouchEventReceiver;
import com.norletor.enw.kapp.testing.SettingsEventReceiver;
import com.norletor.enw.kapp.uiCallback.WhiteboardStateCallbacks;
import com.norletor.enw.kapp.uiCallback.WorkspaceCallbacks;
import com.norletor.enw.kapp.usb.USBMountContract;
import com.norletor.enw.kapp.usb.USBMountStateChangedReceiver;
import com.norletor.enw.kapp.usb.USBMountingReceiver;
import com.norletor.enw.kapp.usb.UsbHelper;
import com.norletor.enw.kapp.view.InitialWorkspaceView;
import com.norletor.enw.whiteboardlite.DebugLogging;
import com.norletor.enw.whiteboardlite.IRemoteInkService;
import com.norletor.enw.whiteboardlite.IWhiteboardLite;
import com.norletor.enw.whiteboardlite.KappProtocolIntegratorBridge;
import com.norletor.enw.whiteboardlite.WhiteboardLiteFactory;
import com.norletor.enw.whiteboardlite.WorkspaceView;
import com.norletor.enw.whiteboardlite.settings.IApplySettings;
import com.norletor.enw.whiteboardlite.settings.ISettings;
import com.norletor.enw.whiteboardlite.tools.IAsyncToolChanger2;
import com.norletor.kappiq.ui.IUIPresenter;
import com.norletor.kappiq.ui.UIPresenter;
import com.norletor.kappiq.ui.common.managers.UserInteractionManager;
import com.norletor.kappiq.ui.popupmessage.IPopupMessage;
import com.norletor.kappiq.ui.popupmessage.PopupMessage;
import com.norletor.kappiq.ui.popupmessage.PopupMessagePresenter;
import com.norletor.sharedlobby.ui.BottomNotificationView;
import com.norletor.sharedlobby.ui.CenterNotificationView;
import com.norletor.sharedlobby.ui.CenterProgressView;
import com.norletor.sharedlobby.ui.INewWhiteboardListener;
import com.norletor.sharedlobby.ui.LobbyView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MainActivity extends Activity implements WorkspaceCallbacks, WorkspaceView.Listener {
    private static final String TAG = "kapp2.MainActivity";

    /**
     * Boolean extra read from launch and new-page intents, defaulting to false; it is passed down
     * as the flag that decides whether the current entry is saved before the whiteboard is
     * cleared.
     */
    private static final String SAVE_CURRENT_ENTRY = "saveCurrentEntry";
    private static final String KAPP_SHOW_LOBBY = "com.norletor.enw.kapp.showLobby";
    private static final String KAPP_OPEN_WB = "com.norletor.enw.kapp.OPEN_WB";

    private static final boolean ENFORCE_SQLITE_OBJECT_LEAK_DETECTION = false;

    /**
     * Created during field initialization, so it binds to the looper of the thread constructing
     * the activity. It is used for UI posts, the deferred resume runnables and the delayed
     * HandleIntentTask.
     */
    private Handler _uiThreadHandler = new Handler();
    /**
     * Bound in onCreate to the serialization HandlerThread's looper; onSaveInstanceState passes it
     * to SaveAnnotationCache so the cache is written off the UI thread.
     */
    private Handler _bgThreadHandler;

    /**
     * One probe set for the activity's lifetime, handed to every new
     * DispatchTestProbeEventReceiver on each resume.
     */
    private AutomatedTestProbes _automatedTestProbes = new AutomatedTestProbes();

    private LifeCycleController _lifeCycleController;
    private AnnotationCacheController _annotationCacheController;
    private LobbyManager _lobbyManager;
    private DebugToolbarPresenter _debugToolbarPresenter;
    private ActionBarMenu _actionBarMenu;
    private ProfilingCountersUpdater _profilingCountersUpdater;
    private ProfilingCountersView _profilingCountersView;
    private ProgressBar _progressView;
    private ImageView _previewImageView;
    private TextViewNotoSansSemiBold _loadingView;

    private NavigationControlView _navigationControlView;
    private NavigationControlPresenter _navigationControlPresenter;
    private NavigationControlThumbnailUpdater _navigationControlThumbnailUpdater;
    private NavigationControlModel _navigationControlModel;
    private FollowHostPresenter _followHostPresenter;

    private ConnectionChangedEventReceiver _connectionChangedEventReceiver;
    private FollowHostEventReceiver _followHostEventReceiver;
    private DispatchTestProbeEventReceiver _dispatchTestProbeEventReceiver;
    private PlayBackTouchEventReceiver _playBackTouchEventReceiver;
    private RecordTouchEventReceiver _recordTouchEventReceiver;
    private SettingsEventReceiver _settingsEventReceiver;
    private ArchiveEventReceiver _archiveEventReceiver;
    private PairingURLChangedReceiver _pairingURLChangedReceiver;
    private SaveInkEventReceiver _saveInkEventReceiver;
    private USBMountingReceiver _usbMountingReceiver;
    private USBMountStateChangedReceiver _usbMountStateChangedReceiver;
    private CloseReceiver closeReceiver;

    /**
     * Popup and presenter are created once in onCreate and given to ArchiveEventReceiver each time
     * it is registered.
     */
    private IPopupMessage _archiveEventToast;
    private PopupMessagePresenter _archiveEventToastPresenter;

    /**
     * Owns the service connection and calls back into this activity for pairing URLs, KBS
     * connection and whiteboard initialization.
     */
    KappServiceController _kappServiceController;
    /**
     * Forwards pairing URLs to _uiPresenter; the presenter is only assigned in
     * initKappUIComponents, so it must exist before a URL is delivered.
     */
    private QRCodeViewUpdater _qrCodeUpdater = new QRCodeViewUpdater();
    /**
     * Built during field initialization; the listener reads activity fields only when its methods
     * run, so those fields may still be null at this point.
     */
    private final KappServiceController.WhiteboardInitializationListener _whiteboardInitializationListener = createWhiteboardInitializationListener();

    /**
     * Both paths assign _whiteboard, initialize the workspace view with it, attach a workspace
     * adapter and the remote ink service to the backing service and end in
     * onCreateAfterWhiteboardIsInitialized. Both read _whiteboardWorkspaceView and
     * _lifeCycleController, which onCreate assigns only after _kappServiceController.start(), so
     * the callbacks must come after onCreate has finished that setup.
     */
    KappServiceController.WhiteboardInitializationListener createWhiteboardInitializationListener() {
        return new KappServiceController.WhiteboardInitializationListener() {

            @Override
            public KappServiceController.IWhiteboardLiteAdapter onCreateNewWhiteboard(KappServiceController.IKappServiceAdapter kappservice) {
                Log.d(TAG, "WhiteboardInitializationListener.onCreateNewWhiteboard");
                _whiteboard = WhiteboardLiteFactory.CreateWhiteboard();
                // The view must be initialized before getWorkspace is called on it when the
                // KBSAsyncWorkspaceLiteAdapter is built below.
                _whiteboardWorkspaceView.initialize(_whiteboard);
                _settings = _whiteboard.getSettings();
                IRemoteInkService remoteInkService = _whiteboard.getRemoteInkService();
                // Set before the ink service is wrapped in the protocol bridge and passed to the
                // backing service.
                remoteInkService.setTimestampProvider(new UserDefinedTimestampProvider());

                IKappService backingService = kappservice.getBackingService();
                backingService.setProtocolBridge(new KappProtocolIntegratorBridge(remoteInkService));
                backingService.setWBLoadingMonitor(_lifeCycleController);
                backingService.setWorkspace(new KBSAsyncWorkspaceLiteAdapter(_whiteboardWorkspaceView.getWorkspace(), _whiteboardWorkspaceView));
                backingService.setRemoteInkService(remoteInkService);
                backingService.setScreenPixelsUnitConverter(_whiteboard.getScreenPixelsUnitConverter());

                _wbStateCallbacks.setInkService(remoteInkService);

                onCreateAfterWhiteboardIsInitialized();

                // The adapter reads the field on every call, so it returns whatever _whiteboard
                // holds at that time, not a captured value.
                return new KappServiceController.IWhiteboardLiteAdapter() {
                    @Override
                    public IWhiteboardLite getBackingObject() {
                        return _whiteboard;
                    }
                };

            }

            @Override
            public void onReuseExistingWhiteboard(KappServiceController.IKappServiceAdapter kappService,
                                                  KappServiceController.IWhiteboardLiteAdapter whiteboard) {

                Log.d(TAG, "WhiteboardInitializationListener.onReuseExistingWhiteboard");
                _whiteboard = whiteboard.getBackingObject();
                _whiteboardWorkspaceView.initialize(_whiteboard);
                _settings = _whiteboard.getSettings();

                IKappService backingService = kappService.getBackingService();
                backingService.setWorkspace(new KBSAsyncWorkspaceLiteAdapter(_whiteboardWorkspaceView.getWorkspace(), _whiteboardWorkspaceView));

                IRemoteInkService remoteInkService = _whiteboard.getRemoteInkService();
                backingService.setRemoteInkService(remoteInkService);

                _wbStateCallbacks.setInkService(remoteInkService);

                // Drops any annotation cache load still pending, such as one started by
                // LoadAnnotationCache in onRestoreInstanceState, before the reused whiteboard is
                // bound to the view.
                _annotationCacheController.cancelOutstandingLoadAnnotationCacheOperation();

                onCreateAfterWhiteboardIsInitialized();

                // Posted so onFirstTouch runs on the UI thread after the current message, whatever
                // thread delivered this callback.
                _uiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        _uiPresenter.onFirstTouch();
                    }
                });

            }
        };
    }

    /**
     * Written only through setUSBConnected and read through getUSBConnected; this class never sets
     * it itself.
     */
    private boolean _usbConnected;
    /**
     * Set to true when either button of the view-files notification is pressed; other code can
     * read or reset it through the accessors.
     */
    private boolean _userInteractedWithViewFilesNotif;

    public LobbyManager getLobbyManager() {
        return _lobbyManager;
    }

    IWhiteboardLite _whiteboard;
    InitialWorkspaceView _whiteboardWorkspaceView;
    private LobbyView _lobbyView;
    private CenterNotificationView _centerConflictView;
    private CenterProgressView _centerProgressView;
    private BottomNotificationView _plugUsbInNotification;
    private BottomNotificationView _viewFilesNotification;
    private WhiteboardStateCallbacks _wbStateCallbacks;
    ISettings _settings;
    private View _interceptingLayout;

    IUIPresenter _uiPresenter;
    private USBMountContract _usbMountContract;
    private UsbHelper _usbHelper;

    public TextViewNotoSansSemiBold getLoadingView() {
        return _loadingView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // PackageChangedBroadcastReceiver is registered before the pending-exit check, and
        // onDestroy unregisters it before making the same check.
        Log.d(TAG, "LIFECYCLE ONCREATE");
        PackageChangedBroadcastReceiver.register(this);
        // When an exit is pending, only super.onCreate runs and every field set below stays null;
        // onDestroy skips its teardown on the same flag.
        if (PackageChangedBroadcastReceiver.isPendingExit()) {
            super.onCreate(savedInstanceState);
            return;
        }
        super.onCreate(savedInstanceState);

        // Created first because LobbyManager and UIPresenter both take the command bar in their
        // constructors.
        commonCommandBar = new CommonCommandBarManager(this);
        handleIntentTask = new HandleIntentTask(this);

        // The thread must be started before getLooper is used to build the handlers below.
        serializationHandler = new HandlerThread("Serialization handler");
        DebugLogging.enable(true);
        // Replaces the set made by the field initializer, so each onCreate starts with no deferred
        // runnables.
        runnablesForOnResume = new HashSet<>();

        // The layout must be inflated before any findViewById call below.
        setContentView(R.layout.new_activity_main);
        serializationHandler.start();

        _bgThreadHandler = new Handler(serializationHandler.getLooper());
        // The lobby manager gets its own Handler on the same looper as _bgThreadHandler, so lobby
        // work and annotation-cache saving run one after another on one thread.
        _lobbyManager = new LobbyManager(MainActivity.this, new Handler(serializationHandler.getLooper()), commonCommandBar);
        _kappServiceController = new KappServiceController(this);
        _kappServiceController.setPairingURLListener(_qrCodeUpdater);
        _kappServiceController.setWhiteboardInitializationListener(_whiteboardInitializationListener);
        // Once the KBS connects, the lobby gets the backing service and message dispatcher; before
        // that it has neither.
        _kappServiceController.setKBSListener(new KappServiceController.KBSListener() {
            @Override
            public void onKBSConnected() {
                _lobbyManager.setKappService(_kappServiceController.getBackingService());
                _lobbyManager.setMessageDispatcher(_kappServiceController.getMessageDispatcher());
            }
        });
        _kappServiceController.start();

        _whiteboardWorkspaceView = findViewById(R.id.whiteboard_workspace_view);
        // Stays hidden until onCreateAfterWhiteboardIsInitialized posts it visible.
        _whiteboardWorkspaceView.setVisibility(View.GONE);

        _lobbyManager.setWorkspaceView(_whiteboardWorkspaceView);

        _previewImageView = findViewById(R.id.overlay_image_view);
        _progressView = findViewById(R.id.progress_spinner);
        _lobbyView = findViewById(R.id.lobby_view);

        _centerProgressView = findViewById(R.id.progressView);
        _centerConflictView = findViewById(R.id.conflictView);
        _viewFilesNotification = findViewById(R.id.viewFiles);
        _plugUsbInNotification = findViewById(R.id.plugUsbInView);
        _loadingView = findViewById(R.id.loading_status);

        _annotationCacheController = new AnnotationCacheController(getApplicationContext(), _uiThreadHandler);

        _interceptingLayout = findViewById(R.id.touch_intercept_layout);

        // Order matters: initKappUIComponents creates _uiPresenter, _wbStateCallbacks and the
        // navigation objects that initLifeCycle passes into LifeCycleController, and
        // _uiPresenter.onCreate needs the presenter to exist.
        initKappUIComponents();
        initLifeCycle(savedInstanceState);
        initArchiveEventToast();
        _uiPresenter.onCreate();

        _usbHelper = new UsbHelper();
        _usbMountContract = _usbHelper.getMountContract(this);

        _viewFilesNotification.setLeftButtonText(R.string.no);
        // The "No" button hides the notification and records that the user responded.
        _viewFilesNotification.setLeftButtonListener(view -> {
            _userInteractedWithViewFilesNotif = true;
            _viewFilesNotification.setVisibility(View.GONE);
        });

        _viewFilesNotification.setRightButtonText(R.string.yes);
        // The "Yes" button opens the notebook player's USB lobby through an implicit action;
        // FLAG_ACTIVITY_SINGLE_TOP reuses an instance already on top, and if nothing handles the
        // action the exception is only logged.
        _viewFilesNotification.setRightButtonListener(view -> {
            _userInteractedWithViewFilesNotif = true;
            _viewFilesNotification.setVisibility(View.GONE);
            try {
                Intent intent = new Intent("com.norletor.notebookplayer.showusblobby");
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e("View Files",
                        "Notebook Player intent action not found! (Is notebook player installed?)", e);
            }
        });

        _viewFilesNotification.setMessage(R.string.usb_connected);
        // Hides itself after 10 seconds; TimeUnit turns that into 10000 ms.
        _viewFilesNotification.setAutoDisappear(true, TimeUnit.SECONDS.toMillis(10));

        // This notification only has a right-hand "got it" button, which hides it.
        _plugUsbInNotification.setRightButtonListener(view -> {
            _plugUsbInNotification.setVisibility(View.GONE);
        });
        _plugUsbInNotification.setRightButtonText(R.string.got_it);
        _plugUsbInNotification.setMessage(R.string.plug_in_usb);

        // Gives the receivers' static hooks a reference to this activity so they can call
        // openLobby and the home-button handling.
        OpenWBReceiver.setMainActivity(this);
        HomeScreenButtonPressedReceiver.setMainActivity(this);

        startSignOutListenerService();
    }

    /**
     * Any exception from startService is logged and swallowed, so onCreate finishes even if the
     * service cannot start.
     */
    private void startSignOutListenerService() {
        try {
            Intent service = new Intent(this, SignOutListenerService.class);
            startService(service);
        } catch (Exception e) {
            Log.e(TAG, "Exception while starting SignOutListenerService: ", e);
        }
    }

    /**
     * Runs on both the fresh and the reuse path, once _whiteboard and _settings are set.
     */
    private void onCreateAfterWhiteboardIsInitialized() {
        Log.d(TAG, "onCreateAfterWhiteboardIsInitialized()");
        File devFeaturesOverrideFile = new File("/sdcard/enable_whiteboard_dev_mode.txt");
        IApplySettings applySettings = _settings.getApplySettings();
        // Developer mode is on when this marker file exists. Without it, _actionBarMenu,
        // _debugToolbarPresenter and _profilingCountersUpdater stay null, so onCreateOptionsMenu
        // returns false and the lifecycle controller receives a null updater.
        if (devFeaturesOverrideFile.exists()) {
            final ImageButton hideShowTools = findViewById(R.id.hide_show_tools);

            hideShowTools.setVisibility(View.VISIBLE);
            final LinearLayout profilingCountersLayout = findViewById(R.id.profiling_counters);
            profilingCountersLayout.setVisibility(View.VISIBLE);
            _profilingCountersView = new ProfilingCountersView(this);
            // Uses PROFILING_COUNTERS_UPDATE_FREQUENCY_MS, which is 500.
            _profilingCountersUpdater = new ProfilingCountersUpdater(PROFILING_COUNTERS_UPDATE_FREQUENCY_MS,
                    _whiteboardWorkspaceView.getWorkspace(), _profilingCountersView);

            _actionBarMenu = new ActionBarMenu(this, _whiteboardWorkspaceView, applySettings, _whiteboard,
                    _uiPresenter, _profilingCountersUpdater);
            _debugToolbarPresenter = new DebugToolbarPresenter(this, _whiteboardWorkspaceView, _actionBarMenu);
        }

        _lifeCycleController.setApplySetting(applySettings);
        _lifeCycleController.setSetting(_settings);
        _lifeCycleController.setProfilingCountersUpdater(_profilingCountersUpdater);

        _navigationControlPresenter.setWorkspace(_whiteboardWorkspaceView.getWorkspace());
        // The settings receiver exists only after the first onResume; registerIntentReceivers
        // performs the same hand-off in the opposite order, so either sequence ends with the
        // receiver holding the apply settings.
        if (_settingsEventReceiver != null) _settingsEventReceiver.setApplySettings(applySettings);
        _annotationCacheController.setWorkspace(_whiteboardWorkspaceView.getWorkspace());



        // Posted so the visibility change happens on the UI thread, even when the initialization
        // callback arrives elsewhere.
        _uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                _whiteboardWorkspaceView.setVisibility(View.VISIBLE);
            }
        });

        Log.d(TAG, "updating whiteboard");
        // The state callbacks and the lobby receive the whiteboard last, after the controllers
        // already have its settings and workspace.
        _wbStateCallbacks.setWhiteboard(_whiteboard);

        _lobbyManager.setWhiteboard(_whiteboard);

    }

    private void initArchiveEventToast() {
        _archiveEventToast = new PopupMessage(this);
        _archiveEventToastPresenter = new PopupMessagePresenter(_archiveEventToast);
    }

    /**
     * Builds the UI presenter over the QR code, keyboard overlay and prompt containers, then wires
     * it and the lobby to the workspace view.
     */
    private void initKappUIComponents() {
        ViewGroup qrCodeViewGroup = findViewById(R.id.qrcode_layout);
        FrameLayout promptContainer = findViewById(R.id.prompt_container);
        ViewGroup popupKeyboardContainer = findViewById(R.id.overlay_prompt_container);

        _uiPresenter = new UIPresenter(qrCodeViewGroup, popupKeyboardContainer, promptContainer, commonCommandBar);
        _lobbyManager.enableNewWhiteboardButton(true);
        _lobbyManager.setNewWhiteboardListener(new INewWhiteboardListener() {
            @Override
            public void onNewWhiteboardClicked() {
                if (_wbStateCallbacks != null) {
                    // Clears the board without saving the current entry; the null check covers a
                    // click arriving before _wbStateCallbacks is assigned a few lines below.
                    _wbStateCallbacks.clearAll(false);
                }
            }
        });
        _wbStateCallbacks = new WhiteboardStateCallbacks(this, _lobbyManager, this);
        _uiPresenter.initialize(this, _wbStateCallbacks);
        // The presenter receives workspace events and the lobby manager receives content-modified
        // notices.
        _whiteboardWorkspaceView.setWorkspaceListener(_uiPresenter);
        _whiteboardWorkspaceView.setContentModifiedListener(_lobbyManager);
        // Needs _kappServiceController for the follow-host adapter, so it must run after the
        // controller is built; it must also run before initLifeCycle, which reads the navigation
        // objects.
        initNavigationControls();
    }

    /**
     * Closes the lobby if it is showing, stores the working directory for the next entry, clears
     * the board and saves first when saveCurrentEntry is true, then refreshes the buttons. A null
     * directory from a missing extra is passed through unchanged.
     */
    public void addNewWhiteboard(boolean saveCurrentEntry, String entryWorkingDirectory) {
        // close the lobby and clear the current whiteboard

        if (_lobbyManager != null) {
            if (_lobbyManager.isLobbyVisible()) {
                _lobbyManager.closeLobby();
            }
            _lobbyManager.setNewEntryWorkingDir(entryWorkingDirectory);
        }
        if (_wbStateCallbacks != null) {
            _wbStateCallbacks.clearAll(saveCurrentEntry);
        }
        _uiPresenter.updateButtonsState();
    }

    public void onSaving() {
        _uiPresenter.onSaving();
    }

    public CenterNotificationView getConflictView() {
        return _centerConflictView;
    }

    public CenterProgressView getProgressView() {
        return _centerProgressView;
    }

    public BottomNotificationView getPlugUsbInNotification() {
        return _plugUsbInNotification;
    }

    public BottomNotificationView getViewFilesNotification() {
        return _viewFilesNotification;
    }

    public void setUSBConnected(boolean usbConnected) {
        _usbConnected = usbConnected;
    }

    public boolean getUSBConnected() {
        return _usbConnected;
    }

    public USBMountContract getUsbMountContract() {
        return _usbMountContract;
    }

    public UsbHelper getUsbHelper() {
        return _usbHelper;
    }

    public boolean getUserInteractedWithViewFilesNotif() {
        return _userInteractedWithViewFilesNotif;
    }

    public void setUserInteractedWithViewFilesNotif(boolean userInteracted) {
        _userInteractedWithViewFilesNotif = userInteracted;
    }

    /**
     * Does nothing before the first onResume, when the receiver has not been registered yet.
     */
    public void changeUsbSourceVisibility() {
        if(_usbMountStateChangedReceiver != null) {
            _usbMountStateChangedReceiver.changeUsbSourceVisibility(false, false);
        }
    }

    public void cancelPDFExport() {
        _lobbyManager.cancelPDFExport();
    }

    /**
     * A single shared instance, so queuing a clear several times while paused leaves one entry in
     * the runnablesForOnResume set.
     */
    private final Runnable clearWhiteboardRunnable = new ClearWhiteboardRunnable();

    /**
     * Clears the board, closes the lobby state in the lifecycle controller and resets the lobby UI
     * to no deserialized entry.
     */
    private class ClearWhiteboardRunnable implements Runnable {
        @Override
        public void run() {
            _lifeCycleController.clearWhiteboard();
            _lifeCycleController.onCloseLobby();
            _lobbyManager.updateUIForDeserializedEntry(null);
        }
    }

    /**
     * Wraps the clear in workspace view onResume/onPause so the board can be cleared while the
     * activity is paused, and the view is left paused afterwards.
     */
    private class ClearWhiteboardWhenPausedRunnable implements Runnable {
        @Override
        public void run() {
            _whiteboardWorkspaceView.onResume();
            _lifeCycleController.clearWhiteboard();
            _lifeCycleController.onCloseLobby();
            _lobbyManager.updateUIForDeserializedEntry(null);
            _whiteboardWorkspaceView.onPause();
        }
    }

    @Override
    public void clearWhiteboard() {
        // If the lifecycle controller says a clear is possible now, it is posted to the UI thread.
        // Otherwise it is queued and posted by executeRunnablesAfterResume on the next onResume.
        if (_lifeCycleController.canClearWhiteboard()) {
            Log.d(TAG, "clearWhiteboard() --> can clear whiteboard now.");
            runOnUiThread(clearWhiteboardRunnable);
        } else {
            Log.d(TAG, "clearWhiteboard() --> cannot clear whiteboard.  Queuing for 'on resume'");
            runnablesForOnResume.add(clearWhiteboardRunnable);
        }
    }

    /**
     * Needs every object built earlier in onCreate; the controller then becomes the workspace
     * view's listener.
     */
    private void initLifeCycle(Bundle savedInstanceState) {
        _lifeCycleController = new LifeCycleController(this,
                getApplicationContext(),
                _whiteboardWorkspaceView,
                _annotationCacheController,
                _uiPresenter,
                _uiThreadHandler,
                _navigationControlModel,
                _navigationControlView,
                _navigationControlPresenter,
                _previewImageView,
                _progressView,
                _lobbyManager);

        _lifeCycleController.setEnableCommandBar(true);
        _whiteboardWorkspaceView.setListener(_lifeCycleController);
    }

    private void initNavigationControls() {
        // The thumbnail updater fills the model, which the presenter shows through a
        // NavigationView over the scrollable control, the follow-host button and the main layout.
        _navigationControlModel = new NavigationControlModel();
        _navigationControlThumbnailUpdater =
                new NavigationControlThumbnailUpdater(getApplicationContext(),
                        new UserInteractionManager(this), _navigationControlModel);

        _navigationControlView = findViewById(R.id.navigation_control_scrollable_view);
        // Starts invisible; showing it is left to the navigation and lifecycle objects that hold
        // the view.
        _navigationControlView.setVisibility(View.INVISIBLE);
        Button pairingButton = findViewById(R.id.follow_host_button);

        View mainLayout = findViewById(R.id.main_layout);

        NavigationView navigationView = new NavigationView(_navigationControlView, pairingButton, mainLayout);
        _navigationControlPresenter = new NavigationControlPresenter(navigationView, _navigationControlModel,
                _navigationControlThumbnailUpdater);

        _followHostPresenter = new FollowHostPresenter(navigationView,
                _kappServiceController.getFollowHostAdapter());
    }

    /**
     * Called from onResume. Each register call returns the receiver so onPause can unregister that
     * same instance, and every resume creates new instances.
     */
    private void registerIntentReceivers() {
        _recordTouchEventReceiver = RecordTouchEventReceiver.register(this, _whiteboardWorkspaceView);
        _playBackTouchEventReceiver = PlayBackTouchEventReceiver.register(this, _whiteboardWorkspaceView);
        _settingsEventReceiver = SettingsEventReceiver.register(this);
        // Only possible once a whiteboard has been initialized; otherwise
        // onCreateAfterWhiteboardIsInitialized hands the settings over later.
        if (_settings != null) _settingsEventReceiver.setApplySettings(_settings.getApplySettings());
        _dispatchTestProbeEventReceiver = DispatchTestProbeEventReceiver.register(this, _whiteboardWorkspaceView, _automatedTestProbes);
        _pairingURLChangedReceiver = PairingURLChangedReceiver.register(this, _qrCodeUpdater);
        _archiveEventReceiver = ArchiveEventReceiver.register(this, _whiteboardWorkspaceView, _lobbyManager, _annotationCacheController, _archiveEventToastPresenter);
        _saveInkEventReceiver = SaveInkEventReceiver.register(this, _lobbyManager);
        _connectionChangedEventReceiver = ConnectionChangedEventReceiver.register(this, _navigationControlView);
        _followHostEventReceiver = FollowHostEventReceiver.register(this, _followHostPresenter);
        _usbMountingReceiver = USBMountingReceiver.register(this);
        _usbMountStateChangedReceiver = USBMountStateChangedReceiver.register(this);
        closeReceiver = CloseReceiver.register(this);
        HomeScreenButtonPressedReceiver.setMainActivity(this);
    }

    /**
     * Unregisters the receivers stored by registerIntentReceivers; unregisterReceiver throws
     * IllegalArgumentException for one that is not registered, so each call relies on a matching
     * earlier onResume.
     */
    private void unregisterIntentReceivers() {
        unregisterReceiver(_followHostEventReceiver);
        unregisterReceiver(_connectionChangedEventReceiver);
        unregisterReceiver(_archiveEventReceiver);
        unregisterReceiver(_saveInkEventReceiver);
        unregisterReceiver(_pairingURLChangedReceiver);
        unregisterReceiver(_dispatchTestProbeEventReceiver);
        unregisterReceiver(_settingsEventReceiver);
        unregisterReceiver(_playBackTouchEventReceiver);
        unregisterReceiver(_recordTouchEventReceiver);
        unregisterReceiver(_usbMountingReceiver);
        unregisterReceiver(_usbMountStateChangedReceiver);
        unregisterReceiver(closeReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu exists only in developer mode; without it no options menu is shown.
        if (_actionBarMenu != null) {
            _actionBarMenu.onCreateOptionsMenu(menu);
            return true;
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (_actionBarMenu != null) {
            // The debug menu gets the item first, then Activity's default handling; without the
            // menu the method returns false.
            return _actionBarMenu.optionsItemSelected(item) || super.onOptionsItemSelected(item);
        }

        return false;
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "LIFECYCLE ONPAUSE");
        super.onPause();
        // Cancels the pending HandleIntentTask, so the one-second delay restarts on every resume.
        _uiThreadHandler.removeCallbacks(handleIntentTask);
        _lobbyManager.onPause();
        _lifeCycleController.onPause();
        _kappServiceController.onPause();
        _whiteboardWorkspaceView.onPause();
        unregisterIntentReceivers();
        commonCommandBar.unregister();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "LIFECYCLE ONRESUME");
        super.onResume();

        // Receivers are registered before the components resume, so broadcasts sent during their
        // resume are received.
        registerIntentReceivers();
        _lobbyManager.onResume();
        _lifeCycleController.onResume();
        _kappServiceController.onResume();
        _whiteboardWorkspaceView.onResume();
        // Deferred clears and other queued work are posted before the intent task is scheduled, so
        // they run first.
        executeRunnablesAfterResume();
        _uiThreadHandler.postDelayed(handleIntentTask, 1000);
        // Adds the page now if the workspace is ready; otherwise OnWorkspaceReady posts this same
        // check later.
        handleNewWhiteboardPageIntent();

        commonCommandBar.register(this, commonCommandBarListener, penPickerListener, _whiteboardWorkspaceView);
    }

    /** Adds the new whiteboard page that the intent asks for, once the workspace is ready. */
    private void handleNewWhiteboardPageIntent() {
        // A non-null tool changer is the readiness test. The action is matched case-insensitively
        // and then cleared, so a later resume or workspace-ready event does not add a second page
        // for the same intent.
        Intent intent = getIntent();
        if (intent != null && _whiteboardWorkspaceView.getToolChanger() != null) {
            String action = intent.getAction();
            if (action != null && action.equalsIgnoreCase("com.norletor.enw.kapp.newWhiteboardPage")) {
                addNewWhiteboard(intent.getBooleanExtra(SAVE_CURRENT_ENTRY, false),
                        intent.getStringExtra("entryWorkingDirectory"));
                intent.setAction(null);
            }
        }
    }

    /**
     * Swaps in a fresh set before posting, so a runnable that queues itself again lands in the new
     * set. Each runnable is posted instead of run inline, and HashSet iteration gives no fixed
     * order.
     */
    private void executeRunnablesAfterResume() {
        HashSet<Runnable> afterResume = runnablesForOnResume;
        runnablesForOnResume = new HashSet<>();
        Log.d(TAG, "# of runnables for resume: " + afterResume.size());
        for (Runnable r : afterResume) {
            Log.d(TAG, "Posting runnable on resume: " + r.getClass());
            _uiThreadHandler.post(r);
        }
    }

    public void showPrompt(ModalPromptModel model) {
        _uiPresenter.showPrompt(model);
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "LIFECYCLE ONSTART");
        super.onStart();
        _lifeCycleController.onStart();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "LIFECYCLE ONSTOP");
        super.onStop();
        _lifeCycleController.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "LIFECYCLE ONDESTROY");
        PackageChangedBroadcastReceiver.unregister(this);
        if (PackageChangedBroadcastReceiver.isPendingExit()) {
            super.onDestroy();
            return;
        }
        // A HandleIntentTask still posted will find a cleared reference and do nothing.
        handleIntentTask.clearRef();
        _lobbyManager.close();
        // quitSafely lets messages already due on the serialization thread finish before its
        // looper stops.
        serializationHandler.quitSafely();
        _lifeCycleController.onDestroy();
        _kappServiceController.stop();
        if (_whiteboard != null) {
            // Releases the workspace only when a whiteboard was ever initialized.
            _whiteboard.releaseWorkspace(true);
        }
        _uiPresenter.onDestroy();

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "LIFECYCLE onSaveInstanceState");
        // The annotation cache is saved on the background handler; service and lobby state go into
        // the bundle.
        _annotationCacheController.SaveAnnotationCache(_bgThreadHandler);
        _kappServiceController.onSaveInstanceState(outState);
        _lobbyManager.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d(TAG, "LIFECYCLE onRestoreInstanceState");
        // Starts loading the annotation cache; the reuse path in the initialization listener
        // cancels a load that is still pending.
        _annotationCacheController.LoadAnnotationCache();
        _kappServiceController.onRestoreInstanceState(savedInstanceState);
        _lobbyManager.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // The system back key is ignored; back is handled through the command bar's back button.
        Log.d(TAG, "Back key pressed, suppressing");
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent(" + intent + ")");
        super.onNewIntent(intent);
        // While a PDF export runs, a new intent is dropped entirely and not even stored with
        // setIntent.
        if (_lobbyManager.getPDFExporting()) {
            return;
        }
        // Stored so HandleIntentTask and handleNewWhiteboardPageIntent read this intent from
        // getIntent.
        setIntent(intent);
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            // For a URI ending in "/42" the entry id is 42 and becomes the lobby's current entry;
            // a result of 0 leaves the current entry alone.
            int entryId = getEntryIdByUri(intent.getData());

            if (entryId != 0) {
                _lobbyManager.setEntryById(entryId);
            }

            _lobbyManager.setNewEntryWorkingDir(intent.getStringExtra("entryWorkingDirectory"));
            openContent(intent.getData());
        } else {
            // Intents that are not VIEW intents with data reset the working directory to an empty
            // string.
            _lobbyManager.setNewEntryWorkingDir("");
        }
    }

    /**
     * Returns the last "/"-separated segment as an int, or 0 when it is not a number:
     * ".../entries/42" gives 42 and ".../entries/abc" gives 0. Because 0 means "no id", an entry
     * with id 0 cannot be selected this way. The length check covers a URI made only of slashes,
     * which splits into an empty array.
     */
    private int getEntryIdByUri(Uri uri) {
        int entryId = 0;
        String[] temp = uri.toString().split("/");
        if (temp.length > 0) {
            try {
                entryId = Integer.parseInt(temp[temp.length - 1]);
            } catch (NumberFormatException e) {
                // the last segment is not an entry id
                entryId = 0;
            }
        }
        return entryId;
    }

    /**
     * Writes the bindings object into a pooled Parcel, rewinds to position 0 and reads the
     * whiteboard type back with its CREATOR, so both types must use the same parcel layout. The
     * parcel is recycled before returning.
     */
    private com.norletor.whiteboard.tools.PenProperties convert(PenProperties properties) {
        // copy the bindings pen properties into the whiteboard type through a parcel
        Parcel parcel = Parcel.obtain();
        properties.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        com.norletor.whiteboard.tools.PenProperties penProperties = com.norletor.whiteboard.tools.PenProperties.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return penProperties;
    }

    /**
     * Pushes a single tool's properties only once the workspace exists; otherwise the change is
     * dropped, not buffered.
     */
    private void syncToolProperties(ToolID toolID, com.norletor.whiteboard.tools.PenProperties penProperties) {
        if (_whiteboard != null && _whiteboard.isWorkspaceCreated()) {
            IAsyncToolChanger2 toolChanger2 = _whiteboardWorkspaceView.getToolChanger2();
            toolChanger2.setHardwareToolProperties(toolID, penProperties);
        }
    }

    /**
     * Replaces the whole hardware tool set by clearing it and then setting each entry;
     * penDefaultThickness is accepted but not used here.
     */
    private void syncToolProperties(Map<ToolID, com.norletor.whiteboard.tools.PenProperties> toolProperties, int penDefaultThickness) {
        if (_whiteboard != null && _whiteboard.isWorkspaceCreated()) {
            IAsyncToolChanger2 toolChanger2 = _whiteboardWorkspaceView.getToolChanger2();
            toolChanger2.clearAllHardwareToolProperties();
            for (Map.Entry<ToolID, com.norletor.whiteboard.tools.PenProperties> entry: toolProperties.entrySet()) {
                toolChanger2.setHardwareToolProperties(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public void OnWorkspaceResized() {
    }

    @Override
    public void OnWorkspaceReady() {
        // apply the tool properties stored before the workspace was ready
        syncToolProperties(_initToolProperties, _penDefaultThickness);
        _uiThreadHandler.post(this::handleNewWhiteboardPageIntent);
    }

    @Override
    public void OnWorkspaceDrewFirstFrameAfterResize() {

    }

    /**
     * Opens the entry named by the URI's last segment only while the lobby is available; a
     * non-numeric segment is logged, and unlike getEntryIdByUri an id of 0 is passed on to
     * openEntry.
     */
    private void openContent(Uri uri) {
        if (uri == null) {
            return;
        }

        if (_lobbyManager.isLobbyAvailable()) {
            try {
                String[] temp = uri.toString().split("/");
                if (temp.length > 0) {
                    int entryId = Integer.parseInt(temp[temp.length - 1]);
                    _lobbyManager.openEntry(entryId);
                }
            } catch (NumberFormatException e) {
                Log.e(TAG, "Cannot parse uri for opening content: " + e);
            }
        }
    }

    private void handleIntent(Intent intent) {
        // firstRun limits this to the first run per activity instance, even though
        // HandleIntentTask is posted on every resume.
        if (intent != null && firstRun) {
            firstRun = false;
            // Opening the lobby takes precedence; the URI in the intent is only opened when
            // openLobby declines.
            if (openLobby(intent.getBooleanExtra(SAVE_CURRENT_ENTRY, false))) {
               _uiPresenter.updateButtonsState();
            } else {
                if (intent.getData() != null) {
                    Uri uri = intent.getData();

                    // The Lobby ID is the last segment of the entry URI, if it's available set it
                    if (getEntryIdByUri(uri) != 0) {
                        // The id is parsed twice; a 0 result leaves the lobby's current entry
                        // unchanged.
                        _lobbyManager.setEntryById(getEntryIdByUri(uri));
                    }
                    // pass along the working directory of the entry, if any
                    _lobbyManager.setNewEntryWorkingDir(intent.getStringExtra("entryWorkingDirectory"));

                    openContent(intent.getData());
                }
            }
        }
    }

    /**
     * Opens the lobby only when OpenWBReceiver has flagged it. Returns true in that case after the
     * presenter records a first touch and refreshes its buttons, and false otherwise.
     */
    public boolean openLobby(boolean saveCurrentEntry) {
        if (OpenWBReceiver.isLobbyShouldBeOpened()) {
            _uiPresenter.onFirstTouch();
            _wbStateCallbacks.openLobby(saveCurrentEntry);
            _uiPresenter.updateButtonsState();
            return true;
        }
        return false;
    }

    public void handleHomeScreenButtonPressed() {
        handleHomeScreenButtonOrBackButtonPressed();
    }

    public void handleBackButtonPressed() {
        handleHomeScreenButtonOrBackButtonPressed();
    }

    private void handleHomeScreenButtonOrBackButtonPressed() {
        if (_lifeCycleController != null) {
            // Sampled before clearAll, which decides whether a clear must wait until resume.
            boolean isRunnableDelayedUntilResume = !_lifeCycleController.canClearWhiteboard();
            if (_wbStateCallbacks != null) {
                _wbStateCallbacks.clearAll(true);
            }
            // When a clear would be deferred, the paused-safe clear runs now and all queued resume
            // runnables, including a queued clear, are dropped so nothing runs again on the next
            // resume.
            if (isRunnableDelayedUntilResume) {
                runOnUiThread(new ClearWhiteboardWhenPausedRunnable());
                if (runnablesForOnResume != null) {
                    runnablesForOnResume.clear();
                }
            }
        }
        if (_kappServiceController != null) {
            // Peers are disconnected whether or not a lifecycle controller exists.
            _kappServiceController.disconnectAllPeers();
        }
    }

    /**
     * Static, holding the activity only through a WeakReference, so a delayed post does not keep a
     * destroyed activity reachable; after clearRef or collection, run does nothing.
     */
    private static final class HandleIntentTask implements Runnable {
        private WeakReference<MainActivity> weakActivity;

        HandleIntentTask(MainActivity instance) {
            weakActivity = new WeakReference<MainActivity>(instance);
        }

        @Override
        public void run() {
            MainActivity activity = weakActivity.get();
            if (activity != null) {
                activity.handleIntent(activity.getIntent());
            }
        }

        void clearRef() {
            weakActivity.clear();
        }
    }

    /**
     * Inner class, so it reaches _uiPresenter of the enclosing activity each time a URL arrives.
     */
    private class QRCodeViewUpdater implements KappServiceController.PairingURLListener {

        @Override
        public void onPairingURLChanged(String pairingURL) {
            _uiPresenter.setQRCodeURL(pairingURL);
        }
    }

    private ICommonCommandBar commonCommandBar;
    private HandleIntentTask handleIntentTask;
    private HandlerThread serializationHandler;
    /**
     * A HashSet, so queuing the same Runnable instance twice keeps one copy.
     */
    private HashSet<Runnable> runnablesForOnResume = new HashSet<>();

    /**
     * Each button event is logged. Back, while the lobby is hidden, clears and saves the board and
     * sends the task to the background. With nonRoot false, moveTaskToBack only acts when this
     * activity is the task's root. Every other event goes to the lobby manager and then the UI
     * presenter.
     */
    private ICommonCommandBarListener commonCommandBarListener = new ICommonCommandBarListener() {

        @Override
        public void onButtonStateChanged(ButtonChangeEvent value) {
            Log.d(TAG, "onButtonStateChanged" + value.toString());
            // the back button sends the whiteboard to the background unless the lobby is visible
            if ("button_id_back".equals(value.getButtonId()) && !_lobbyManager.isLobbyVisible()) {
                handleBackButtonPressed();
                moveTaskToBack(false);
                return;
            }
            _lobbyManager.onButtonStateChanged(value);
            _uiPresenter.onButtonStateChanged(value);
        }
    };

    /**
     * Buffer filled by onToolsInit while the workspace is not ready, keyed by ToolID so a later
     * init overwrites the same tools. Nothing here empties it, so every OnWorkspaceReady reapplies
     * its contents.
     */
    private Map<ToolID, com.norletor.whiteboard.tools.PenProperties> _initToolProperties = new HashMap<>();
    private int _penDefaultThickness = 1;

    private IPenPickerListener penPickerListener = new IPenPickerListener() {
        @Override
        public void onToolsInit(Map<ToolID, PenProperties> toolProperties, int penDefaultThickness) {
            Log.d(TAG, "WB-onToolsInit " + toolProperties + " defaultThickness = " + penDefaultThickness);
            if (toolProperties != null) {
                // whiteboard not ready yet: keep the properties until the workspace is ready
                if (_whiteboard == null || !_whiteboard.isWorkspaceCreated() || (_whiteboardWorkspaceView == null) ||
                        (_whiteboardWorkspaceView.getToolChanger() == null)) {
                    Log.d(TAG, "Copy ink properties");

                    for (Map.Entry<ToolID, PenProperties> entry: toolProperties.entrySet()) {
                            com.norletor.whiteboard.tools.PenProperties penProperties = convert(entry.getValue());
                            _initToolProperties.put(entry.getKey(), penProperties);
                    }
                    // Stored only on the buffering path; the direct path passes the value straight
                    // to syncToolProperties.
                    _penDefaultThickness = penDefaultThickness;
                } else {
                    Map<ToolID, com.norletor.whiteboard.tools.PenProperties> convertedToolProperties = new HashMap<>();
                    for (Map.Entry<ToolID, PenProperties> entry: toolProperties.entrySet()) {
                        com.norletor.whiteboard.tools.PenProperties penProperties = convert(entry.getValue());
                        convertedToolProperties.put(entry.getKey(), penProperties);
                    }
                    syncToolProperties(convertedToolProperties, penDefaultThickness);
                }
            }
        }

        @Override
        public void onToolChanged(ToolID toolID, PenProperties penProperties) {
            Log.d(TAG, "WB-onToolChanged toolID: " + toolID + ", penProperties: " + penProperties);

            // Converted and pushed straight away; if the workspace does not exist yet,
            // syncToolProperties drops the change.
            com.norletor.whiteboard.tools.PenProperties properties = convert(penProperties);

            syncToolProperties(toolID, properties);
        }

        @Override
        public void onToolReset(ToolID toolID) {
            Log.d(TAG, "WB-onToolReset toolID: " + toolID);
            // Clears one tool's hardware properties only when the workspace exists; a reset before
            // that changes nothing.
            if (_whiteboard != null && _whiteboard.isWorkspaceCreated()) {
                _whiteboardWorkspaceView.getToolChanger2().clearHardwareToolProperties(toolID);
            }
        }
    };

    /**
     * Cleared by handleIntent on its first run with a non-null intent, and never set back to true
     * in this class.
     */
    private boolean firstRun = true;

    /**
     * Refresh period for the developer-mode profiling counters, 500 ms.
     */
    private static int PROFILING_COUNTERS_UPDATE_FREQUENCY_MS = 500;
}
