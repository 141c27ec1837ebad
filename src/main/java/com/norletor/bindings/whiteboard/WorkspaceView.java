package com.norletor.bindings.whiteboard;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.norletor.bindings.R;
import com.norletor.bindings.whiteboard.settings.DebugSettingsConfigurator;
import com.norletor.bindings.whiteboard.settings.HardwareToolSettingsConfigurator;
import com.norletor.bindings.whiteboard.settings.IApplySettings;
import com.norletor.bindings.whiteboard.settings.LowLatencyWetInkConfigurator;
import com.norletor.bindings.magicmarker.utils.iQAdvancedSettingsProvider;
import com.norletor.egl.mutablerenderbuffer.GLSurfaceViewCustomizer;
import com.norletor.egl.mutablerenderbuffer.ModeSwitcher;
import com.norletor.enw.whiteboardlite.DebugLogging;
import com.norletor.enw.whiteboardlite.IDrawCanvasListener;
import com.norletor.enw.whiteboardlite.IWhiteboardMethodRunner;
import com.norletor.enw.whiteboardlite.ZOOM_DIRECTION;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * GLSurfaceView specialized with the additional methods
 * that are necessary to work with a Whiteboard instance.
 */
public class WorkspaceView
	extends GLSurfaceView
	implements IDrawCanvasListener, IWhiteboardMethodRunner, WorkspaceViewRenderer.Listener
{
	static String LOG_TAG = "WhiteboardBridge";
	/** Used to convert MotionEvent to TouchEvent.
	 * Note that this is a pretty bad idea in a multithreaded environment.
	 */
	static private MotionEventAdapter _motionEventAdapter = new MotionEventAdapter();

	/** WorkspaceView.Listener interface for callbacks originating from this class.
	 * The default implementations are no-ops.
	 */
	public interface Listener
	{
		/**
		 * Raised after the Workspace has been created.
		 */
		void OnWorkspaceReady();

		/** Raised after Workspace object has been resized.
		 */
		void OnWorkspaceResized();

		/**
		 * Raised after the Workspace object has been resized and the first frame
		 * since the size change has been drawn.
		 */
		void OnWorkspaceDrewFirstFrameAfterResize();
	}

	/** NOP implementation of WorkspaceView.Listener interface. */
	private class NullListener implements Listener
	{
		@Override public void OnWorkspaceReady() {}
		@Override public void OnWorkspaceResized() {}
		@Override public void OnWorkspaceDrewFirstFrameAfterResize() {}
	}

	/** The current Workspace.Listener or a NullListener object. */
	private Listener _listener;

	/** Whiteboard instance received in initialize. */
	private IWhiteboard _whiteboard;
    private WorkspaceBridge _workspace;
	/** Referenced Workspace object's InputSink object. */
	private InputSinkBridge _inputSink;
    private WorkspaceViewRenderer _renderer;
	/** Created during initialize when the device supports mutable render buffers. */
	private ModeSwitcher _MRBModeSwitcher;

    /** Queue of "render completion" event handlers, drained after each frame is drawn. */
    private LinkedBlockingQueue<Runnable> postRenderQueue = new LinkedBlockingQueue<Runnable>();
    
	/**
	 * This is the zoom factor applied per scroll event, in either direction.
	 */
	static private final float ZOOM_STEP = 0.075f;

    /**
     * This sentinel is used both for pointer ids and for pointer indices.
     */
    private static final int INVALID_POINTER_INDEX = -1;

    private ITextEditor _textEditor;
    private DefaultTextEditingEventListener _defaultTextEditingEventListener;
    private IMotionEventToolTypeOverride _motionEventOverride;
    /**
     * This holds the id of the stylus pointer currently routed through the override, or -1 when
     * there is none.
     */
    private int _currentOverriddenPointerId;

    private IProfilingDataCollector _profilingDataCollector;
    private ISoftKeyboardActivator _softKeyboardActivator;
    private Handler _uiHandler;
    private InputMethodManager _imm;
    private Configuration _configuration;
    TextEditorInputConnection _textEditorInputConnection;

    private iQAdvancedSettingsProvider _advancedSettingsProvider;
    private DebugSettingsConfigurator _debugSettingsConfigurator;
    private HardwareToolSettingsConfigurator _hwTooLSettingsConfigurator;
    private LowLatencyWetInkConfigurator _lowLatencyWetInkConfigurator;

    private IMotionEventHardwareToolOverride _motionEventHardwareToolOverride;
    private ITouchEventCapturer _touchEventCapturer;


    private class DefaultSoftKeyboardActivator implements ISoftKeyboardActivator {
        @Override
        public void showSoftKeyboard(PointF caretPosition) {
            // When a hardware QWERTY keyboard is present, no soft keyboard is shown.
            if (_configuration.keyboard != Configuration.KEYBOARD_QWERTY) {
                Log.d(LOG_TAG, String.format("showSoftKeyboard: Show soft keyboard, Configuration.keyboard: %d", _configuration.keyboard));
                // The view has to be focusable to receive IME input. hideSoftKeyboard undoes this.
                setFocusableInTouchMode(true);
                setFocusable(true);
                _imm.showSoftInput(WorkspaceView.this, InputMethodManager.SHOW_FORCED);
            } else {
                Log.d(LOG_TAG, String.format("showSoftKeyboard: Don't show soft keyboard as HW keyboard is presence: %d", _configuration.keyboard));
            }
        }

        @Override
        public void hideSoftKeyboard() {
            setFocusableInTouchMode(false);
            setFocusable(false);
            _imm.hideSoftInputFromWindow(WorkspaceView.this.getWindowToken(), 0);
        }
    }

    private class DefaultTextEditingEventListener implements ITextEditingEventListener
    {
        PointF mLastCaretPosInScreenCoordinate;
        public PointF getLastCaretPosInScreenCoordinate() { return mLastCaretPosInScreenCoordinate; }

        public DefaultTextEditingEventListener()
        {
        }

        @Override
        public void onStartEditing(StartEditingArgs args)
        {
			// The caret position is kept so the next input connection can position the keyboard.
			// It is cleared again when editing ends.
			final PointF caret_pos = mLastCaretPosInScreenCoordinate = args.getCaretPositionInScreenCoordinate();
			// The soft keyboard is only activated for interactive editing.
			if (args.isInteractive()) {
				// Keyboard calls go through the main-looper handler, because view and IME methods
				// need the UI thread.
				_uiHandler.post(new Runnable() {
					@Override
					public void run () {
						_softKeyboardActivator.showSoftKeyboard(caret_pos);
					}
				});
			}
        }

        @Override
        public void onEndEditing(EndEditingArgs args)
        {
            // Clearing it stops configureEditorInfoToPositionAM30SoftKeyboard from adding position
            // extras.
            mLastCaretPosInScreenCoordinate = null;
            _uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    _softKeyboardActivator.hideSoftKeyboard();
                }
            });
        }
    }

    /**
     * This is a per-thread flag, and an unset value counts as false.
     */
    private ThreadLocal<Boolean> _executingDirectly;

    public WorkspaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
        // _listener is never null. setListener keeps this rule.
        _listener = new NullListener();
        _currentOverriddenPointerId = INVALID_POINTER_INDEX;
        _softKeyboardActivator = new DefaultSoftKeyboardActivator();
        _defaultTextEditingEventListener = new DefaultTextEditingEventListener();
        _executingDirectly = new ThreadLocal<Boolean>();
        _uiHandler = new Handler(context.getMainLooper());
		_imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

		// The keyboard check in DefaultSoftKeyboardActivator reads this object.
		_configuration = context.getResources().getConfiguration();

        _advancedSettingsProvider = new iQAdvancedSettingsProvider(context);
        _debugSettingsConfigurator = new DebugSettingsConfigurator(_advancedSettingsProvider);
        _hwTooLSettingsConfigurator = new HardwareToolSettingsConfigurator(context, _advancedSettingsProvider);
        _lowLatencyWetInkConfigurator = new LowLatencyWetInkConfigurator(_advancedSettingsProvider);
	}

	/**
	 * Initialize with single buffer mode requested.
	 * @param workspace Workspace instance.
	 */
	public void initialize(IWhiteboard workspace)
	{
		// Defaults are single buffer mode, automatic switching and an opaque background.
		initialize(workspace, true);
	}

	public void initialize(IWhiteboard workspace, boolean singleBufferMode)
	{
		initialize(workspace, singleBufferMode, true);
	}

	public void initialize(IWhiteboard workspace, boolean singleBufferMode, boolean automaticSingleBufferSwitching)
	{
		initialize(workspace, singleBufferMode, automaticSingleBufferSwitching, false);
	}

	/**
	 * Initialize renderer and any additional objects required to display Workspace.
	 * @param workspace Workspace instance.
	 * @param singleBufferMode True if single buffer mode should be enabled.
	 * @param automaticSingleBufferSwitching True if the mode switcher should switch
	 *                                       single buffer mode automatically.
	 * @param transparentBackground True if the canvas background should be transparent.
	 */
	public void initialize(IWhiteboard workspace,
						   boolean singleBufferMode,
						   boolean automaticSingleBufferSwitching,
						   boolean transparentBackground)
	{
		_whiteboard = workspace;

		IApplySettings applySettings = _whiteboard.getSettings().getApplySettings();

        // This needs _whiteboard to be set, so it must stay after the assignment above.
        refreshSettings();

		applySettings.applySetting("ENABLE_CLICKABLE_PERMANENTLY_LOCKED_ANNOTATION", 1);

		// GLSurfaceView requires the client version and the config chooser to be set before
		// setRenderer. The version passed to the MRB customizer below must match this one.
		setEGLContextClientVersion(2);

        enableEGLMutableRenderBufferIfSupported(2, singleBufferMode);

        _renderer = new WorkspaceViewRenderer(_whiteboard);
        _renderer.setListener(this);

		GLSurfaceView.Renderer renderer = _renderer;

		// A mode switcher exists only on devices that support mutable render buffers.
		if (_MRBModeSwitcher != null)
		{
			// Hold onto the original renderer. It will need to be passed to
			// the MRB customizer later as well.
			renderer = _MRBModeSwitcher.createRendererAdapter(renderer);
			_MRBModeSwitcher.setRedrawRectProvider(_renderer);
			_MRBModeSwitcher.setCanvasPresenter(_renderer);
			_MRBModeSwitcher.enableDebugLogging(true);
			_MRBModeSwitcher.enableAutomaticSingleBufferModeSwitching(automaticSingleBufferSwitching);
		}

		if(transparentBackground)
		{
			// Turning on the alpha channel for transparency
			getHolder().setFormat(PixelFormat.TRANSPARENT);
			// Making sure that there is an alpha channel with right size to handle alpha for each component
			setEGLConfigChooser(8, 8, 8, 8, 16, 0);

			applySettings.applySetting("ENABLE_CANVAS_BACKGROUND_TRANSPARENCY", 1);
		}

		((WhiteboardBridge)_whiteboard).setGLMethodRunner(this);

		// setRenderer starts the GL thread, so all configuration above has to happen first.
		// setRenderMode is only valid after it.
		setRenderer(renderer);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	public void setListener(Listener listener)
	{
		// null is replaced with no-op callback handler.
		if(listener == null){
			_listener = new NullListener();
		}
		else{
			_listener = listener;
		}
	}

    /** Connect customized surface into this view.
     * This will create a GLSurfaceViewCustomizer and a ModeSwitcher on top of it,
     * if the device supports it.
     */
	private boolean enableEGLMutableRenderBufferIfSupported(int versionCode, boolean singleBufferMode) {
		if (!GLSurfaceViewCustomizer.isDeviceSupported()) {
			return false;
		}

		GLSurfaceViewCustomizer customSurfaceView = new GLSurfaceViewCustomizer(versionCode, this);
		_MRBModeSwitcher = new ModeSwitcher(customSurfaceView, singleBufferMode);
		return true;
	}

    public void setSoftKeyboadActivator(ISoftKeyboardActivator keyboardActivator) {
        if (keyboardActivator == null) {
            // null restores the default activator, so _softKeyboardActivator is never null.
            _softKeyboardActivator = new DefaultSoftKeyboardActivator();
        } else {
            _softKeyboardActivator = keyboardActivator;
        }
    }

    public void setProfilingDataCollector(IProfilingDataCollector profilingDataCollector) {
        _profilingDataCollector = profilingDataCollector;
        // This must be called after initialize, since _renderer is created there.
        _renderer.setProfilingDataCollector(_profilingDataCollector);
    }

    /**
     * This returns the pointer id configured on the override, not the pointer currently being
     * overridden.
     */
    public int getOverriddenPointerId() {
        if (_motionEventOverride == null) {
            return INVALID_POINTER_INDEX;
        }

        return _motionEventOverride.getPointerIdToOverride();
    }

    /** Set a touch event override.
     * @param motionEventOverride override for motion event tool type.
     */
    public void setTouchEventOverride(IMotionEventToolTypeOverride motionEventOverride) {
        _motionEventOverride = motionEventOverride;
        // The claim on the previous pointer is reset so the new override can take a fresh stylus
        // contact.
        _currentOverriddenPointerId = INVALID_POINTER_INDEX;
    }

    public void setHardwareToolOverride(IMotionEventHardwareToolOverride hardwareToolOverride) {
        _motionEventHardwareToolOverride = hardwareToolOverride;
    }

    public void setTouchEventCapturer(ITouchEventCapturer touchEventCapturer) {
        _touchEventCapturer = touchEventCapturer;
    }

    public void injectTouchEvent(TouchEvent touchEvent) {
        // Injected events are dropped while the workspace is not ready.
        if (_inputSink != null) {
            executeOnWhiteboardThread(new TouchEventRunner(touchEvent));
        }
    }

    /**
     * Converts a motion event into a touch event and feeds its contacts
     * to the input sink on the whiteboard thread.
     */
    private class TouchEventRunner implements Runnable {
        private TouchEvent _event;

        TouchEventRunner(MotionEvent motionEvent, ITouchEventCapturer touchEventCapturer)
        {
            int overriddenPointerId = getPointerIdToOverride(motionEvent);
            boolean isPointerOverridden = false;
            int overridePointerToolType = MotionEvent.TOOL_TYPE_UNKNOWN;

            if (_motionEventOverride != null && overriddenPointerId != INVALID_POINTER_INDEX) {
                // An override that has no pointer id assigned yet is replaced by one bound to the
                // detected stylus pointer. From here on the tool type comes from that new object,
                // not from the caller's.
                if (_motionEventOverride.getPointerIdToOverride() == INVALID_POINTER_INDEX) {
                    _motionEventOverride = new PointerIdToTouchOverride(overriddenPointerId);
                }
                isPointerOverridden = true;
                _currentOverriddenPointerId = overriddenPointerId;
                overridePointerToolType = _motionEventOverride.getToolTypeForOverriddenPointerId();
            }

            IMotionEventHardwareToolOverride HWToolOverride = _motionEventHardwareToolOverride;
            boolean isHWToolOverridden = false;
            int hardwareToolType = -1;
            // These defaults go into TouchEvent.Convert when no hardware tool override is set. A
            // tool type of -1 is what later routes a contact to handleContact.
            int hardwarePreferredToolColorIndex = 0xFF;
			int toolSenseToolVendorId = -1;
			int toolSenseProductId = -1;
            byte[] toolSenseToolBlob = null;

            if (HWToolOverride != null) {
                isHWToolOverridden = true;
                hardwareToolType = HWToolOverride.getToolType();
                hardwarePreferredToolColorIndex = HWToolOverride.getPreferredToolColorIndex();

				// 255 marks a ToolSense tool
				if(hardwareToolType == 255)
				{
					toolSenseToolVendorId = HWToolOverride.getToolSenseToolVendorId();
					toolSenseProductId = HWToolOverride.getToolSenseToolProductId();
					toolSenseToolBlob = HWToolOverride.getToolSenseToolBlob();
				}
            }

            // The adapter is static and shared, and conversion happens here on the calling thread
            // before the runner is queued. The runner therefore holds only the converted
            // TouchEvent, never the MotionEvent.
            _motionEventAdapter.setMotionEvent(motionEvent);
			_event = TouchEvent.Convert(_motionEventAdapter, isPointerOverridden, overriddenPointerId, overridePointerToolType,
						isHWToolOverridden, hardwareToolType, hardwarePreferredToolColorIndex, toolSenseToolVendorId, toolSenseProductId,
						toolSenseToolBlob);

            // if capturer available capture the event
            if (touchEventCapturer != null) {
                // The capturer receives the converted event on the calling thread, before it is
                // queued.
                touchEventCapturer.capture(_event);
            }
        }

        TouchEventRunner(TouchEvent touchEvent) {
            _event = touchEvent;
        }

        @Override
        public void run()
        {
            if (_profilingDataCollector != null) {
                _profilingDataCollector.onInputBegin();
            }

            // Every event is bracketed by begin and end, even one with no contacts.
            _inputSink.beginHandleContact();

            for (int i = 0; i < _event.contactCount(); ++i) {

                // -1 marks a plain contact and 255 a ToolSense tool. Any other value goes through
                // the hardware tool ID path, which is the only one that forwards pressure.
                if (_event.hardwareToolType[i] == -1) {

                    _inputSink.handleContact(
                            _event.pointerId[i],
                            _event.action[i],
                            _event.toolType[i],
                            _event.x[i],
                            _event.y[i],
                            _event.time[i],
                            _event.contactDiameter[i]
                            );

                } else if (_event.hardwareToolType[i] != 255) {

                    _inputSink.handleHardwareToolIDContact(
                            _event.pointerId[i],
                            _event.action[i],
                            _event.toolType[i],
                            _event.hardwareToolType[i],
                            _event.hardwarePreferredToolColorIndex[i],
                            _event.x[i],
                            _event.y[i],
                            _event.time[i],
                            _event.contactDiameter[i],
                            _event.orientation_in_rad[i],
                            _event.touchAxisMajor[i],
                            _event.touchAxisMinor[i],
                            _event.pressure[i]
                            );

                } else {

                    _inputSink.handleHardwareToolSenseContact(
                            _event.pointerId[i],
                            _event.action[i],
                            _event.toolType[i],
							_event.hardwareToolSenseToolVendorId[i],
                            _event.hardwareToolSenseToolProductId[i],
                            _event.hardwareToolSenseToolBlob[i],
                            _event.x[i],
                            _event.y[i],
                            _event.time[i],
                            _event.contactDiameter[i],
                            _event.orientation_in_rad[i],
                            _event.touchAxisMajor[i],
                            _event.touchAxisMinor[i]
                            );
                }
            }

            _inputSink.endHandleContact();

            if (_profilingDataCollector != null) {
                _profilingDataCollector.onInputEnd();
            }
        }
    }

    @Override
    public void onRequestDrawCanvas() {
        requestRender();
    }

    /** Run the runnable immediately on the calling thread; whiteboard calls made
     *  from it are executed directly instead of being queued.
     * @param runnable Runnable to execute.
     */
    public void executeDirectly(Runnable runnable) {
        // Need to retain old value and restore it later to handle nested calls.
        Boolean oldValue = isExecutingDirectly();
        _executingDirectly.set(true);
        try {
            runnable.run();
        } finally {
            _executingDirectly.set(oldValue);
        }
    }
    private boolean isExecutingDirectly() {
        Boolean value = _executingDirectly.get();
        return value != null && value;
    }

	/** IWhiteboardMethodRunner implementation. */
	@Override
	public void executeOnWhiteboardThread(Runnable runnable) {
        // Nested calls made inside executeDirectly run inline on the current thread. Everything
        // else is queued for the GL thread.
        if (isExecutingDirectly()) {
            runnable.run();
            return;
        }
        queueEvent(runnable);
        // The render mode is RENDERMODE_WHEN_DIRTY, so a frame is requested to get the runnable's
        // effects drawn.
        requestRender();
	}


    @Override
    public void onAfterWorkspaceCreate()
    {
        // _workspace is assigned here, and onResume, onPause, zoom and metadata loading all depend
        // on it. The metadata loads must stay after this line, and the listener callback stays
        // last so it sees a fully wired workspace.
        _inputSink = (_workspace = (WorkspaceBridge) _whiteboard.getWorkspace()).getInputSink();
        _textEditor = _workspace.getTextEditor();
        _textEditor.addEventListener(_defaultTextEditingEventListener);
        // The input connection may be created before or after the workspace.
        // onCreateInputConnection covers the other order by setting the editor when it already
        // exists.
        if (_textEditorInputConnection != null) {
            _textEditorInputConnection.setTextEditor(_textEditor);
        } else {
            Log.d(LOG_TAG, "Unable to set text editor in TextEditorInputConnection");
        }

		_workspace.setDrawCanvasListener(this);

		loadToolId16Metadata();
		loadToolSenseBlockMetadata();

		_listener.OnWorkspaceReady();
    }

    @Override
    public void onAfterWorkspaceResized()
    {
    	_listener.OnWorkspaceResized();
    }

    @Override
    public void onAfterWorkspaceDrewFirstFrame()
    {
    	_listener.OnWorkspaceDrewFirstFrameAfterResize();
    }

    @Override
    public void onAfterDrewFrame() {
        if (postRenderQueue.isEmpty()) {
            return; // Optimization for empty queue.
        }
        List<Runnable> handlers = new ArrayList<Runnable>();
        // Only the handlers queued so far are taken. A handler queued while these run waits for
        // the next drawn frame.
        postRenderQueue.drainTo(handlers);
        for (Runnable handler : handlers) {
            handler.run();
        }
    }

	public void queuePostRenderEvent(Runnable runnable)
    {
        postRenderQueue.add(runnable);
    }


    private int getPointerIdToOverride(MotionEvent motionEvent) {
        if (_motionEventOverride == null) {
            return INVALID_POINTER_INDEX;
        }

        int overriddenPointerIndex = INVALID_POINTER_INDEX;

        for (int i = 0; i < motionEvent.getPointerCount(); ++i) {
            int overriddenPointerId = _motionEventOverride.getPointerIdToOverride();
            int candidatePointerId = motionEvent.getPointerId(i);
            int action = motionEvent.getActionMasked();
            // Once a stylus pointer has been claimed by the override, a later down event for the
            // same id is not picked again. setTouchEventOverride resets this claim to -1.
            boolean isContactConsumedAlready = motionEvent.getPointerId(i) == _currentOverriddenPointerId;
            boolean isFingerDown = motionEvent.getToolType(i) == MotionEvent.TOOL_TYPE_FINGER;
            boolean isStylusDown = motionEvent.getToolType(i) == MotionEvent.TOOL_TYPE_STYLUS;
            boolean isContactToolDownAction = (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN);
            boolean isOverriddenPointerId = overriddenPointerId == candidatePointerId;
            boolean isPointerUnassigned = (overriddenPointerId == INVALID_POINTER_INDEX);

            // A finger anywhere in the event cancels the override for the whole event, even if an
            // earlier stylus pointer in the loop had already matched.
            if (isFingerDown) {
                // finger goes to default behavior
                return INVALID_POINTER_INDEX;
            }

            // A stylus going down that is not consumed yet is overridden if it is
            // the overridden pointer id or no pointer id is assigned yet.
            if (isStylusDown
                    && isContactToolDownAction
                    && !isContactConsumedAlready
                    && (isOverriddenPointerId || isPointerUnassigned)){
                // If several stylus pointers qualify, the last one in pointer-index order wins.
                overriddenPointerIndex = i;
            }
        }

        if (overriddenPointerIndex == INVALID_POINTER_INDEX) {
            return INVALID_POINTER_INDEX;
        }

        return motionEvent.getPointerId(overriddenPointerIndex);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Touches are not consumed until the workspace is ready.
        if (_inputSink == null) {
			return false;
		}
        executeOnWhiteboardThread(
                new TouchEventRunner(motionEvent, _touchEventCapturer));
        return true;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // A vertical scroll event is consumed as a zoom and never reaches the default handling.
        return handleScrollEventAsZoom(event) || super.onGenericMotionEvent(event);
    }

    @Override public InputConnection onCreateInputConnection (EditorInfo outAttrs)
    {
        outAttrs.imeOptions |= EditorInfo.IME_ACTION_NONE;

        _textEditorInputConnection = new TextEditorInputConnection(this);
        if (_textEditor != null)
            _textEditorInputConnection.setTextEditor(_textEditor);

        configureEditorInfoToPositionAM30SoftKeyboard(outAttrs);

        return _textEditorInputConnection;
    }

    /**
     * Configure the EditorInfo attribute, so IME can get it and display the virtual keyboard in the corresponding
     * position.
     *
     * @param editorInfo
     *     EditorInfo for configuration
     */
    private void configureEditorInfoToPositionAM30SoftKeyboard(EditorInfo editorInfo) {
        // Extras are only added while an editing session has a caret position. The caret values
        // are logged but not used for the position.
        if (_defaultTextEditingEventListener.getLastCaretPosInScreenCoordinate() != null) {
            Bundle extras = editorInfo.extras;
            if (extras == null) {
                extras = new Bundle();
            }
            int x = (int) _defaultTextEditingEventListener.getLastCaretPosInScreenCoordinate().x;
            int y = (int) _defaultTextEditingEventListener.getLastCaretPosInScreenCoordinate().y;
            Log.d(LOG_TAG, String.format("OSD: WB caret pos: %d %d", x, y));
            // The IME reads the keyboard position from these keys in "extras" as Int.
            extras.putInt("touchX", this.getWidth() / 2);
            extras.putInt("touchY", 1030);
            editorInfo.extras = extras;
        }
    }
    
	@Override
    public boolean onKeyUp(final int keyCode, final KeyEvent keyEvent)
    {
		// Without a text editor the key is left for default handling.
		if (_textEditor == null)
		{
			return false;
		}

        // The FutureTask is not returned. Any exception thrown by call is stored in it rather than
        // reaching the whiteboard thread.
        executeOnWhiteboardThread(new FutureTask<Void>(new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                if (DebugLogging.enabled())
                {
                    Log.d(LOG_TAG, String.format("Unicode: %d KeyCode: %d",  keyEvent.getUnicodeChar(), keyEvent.getKeyCode()));
                }


                // A key with no Unicode character is treated as a shortcut, for example an arrow
                // or a Ctrl combination.
                if (keyEvent.getUnicodeChar() == 0)
                {
                    _textEditor.handleShortcutEvent(keyEvent);
                }
                else
                {
                    _textEditor.handleKeyboardEvent(keyEvent);
                }

                return null;
            }
        }));

        return true;
    }

	/** Designed to be called from onGenericMotionEvent.
	 * @param motionEvent motion event to try to convert to zoom.
	 * @return true if we converted the event into a zoom.
	 */
    protected boolean handleScrollEventAsZoom(MotionEvent motionEvent)
    {
        if (motionEvent.getAction() == MotionEvent.ACTION_SCROLL && motionEvent.getAxisValue(MotionEvent.AXIS_VSCROLL) != 0)
        {
			// Determine zoom direction
			float scaleFactor = motionEvent.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0 ? -ZOOM_STEP : ZOOM_STEP;

			class ZoomRunner implements Runnable
			{
				private float _zoomAnchorX;
				private float _zoomAnchorY;
				private float _zoomFactor;
				
				ZoomRunner(float zoomAnchorX, float zoomAnchorY, float zoomFactor)
				{
					_zoomAnchorX = zoomAnchorX;
					_zoomAnchorY = zoomAnchorY;
					_zoomFactor = zoomFactor;
				}

				@Override
				public void run()
				{
					// The sign selects the direction, and zoomCanvas always receives a positive
					// magnitude.
					if (_zoomFactor > 0.0f)
					{
						_workspace.zoomCanvas(new PointF(_zoomAnchorX, _zoomAnchorY), ZOOM_DIRECTION.ZOOM_IN, _zoomFactor);
					}
					else
					{
						_workspace.zoomCanvas(new PointF(_zoomAnchorX, _zoomAnchorY), ZOOM_DIRECTION.ZOOM_OUT, _zoomFactor * -1.0f);
					}
				}
			}
			
			// The zoom is anchored at the pointer position, and the zoom itself runs on the
			// whiteboard thread.
			executeOnWhiteboardThread(new ZoomRunner(motionEvent.getX(), motionEvent.getY(), scaleFactor));
			
            return true;
        }

        return false;
    }

    /**
     * Call this from the lifecycle onResume callback.
     */
	@Override
	public void onResume()
	{
		if (_workspace != null) {
			if (DebugLogging.enabled())
			{
				Log.d(LOG_TAG, "WorkspaceView.onResume");
			}
			try {
				// This blocks the calling thread until the workspace has resumed. A failure is
				// logged, and settings are still refreshed afterwards.
				_workspace.resume().get();
			} catch (Exception e) {
				Log.e(LOG_TAG, "Workspace resume failed.", e);
			}
			// Setting may have changed while we were paused.
			refreshSettings();
		}
	}

    /**
     * Call this from the lifecycle onPause callback.
     */
	@Override
	public void onPause()
	{
		if (_workspace != null) {
			if (DebugLogging.enabled())
			{
				Log.d(LOG_TAG, "WorkspaceView.onPause");
			}
			try {
				// This blocks the calling thread until the workspace has suspended. A failure is
				// only logged.
				_workspace.suspend().get();
			} catch (Exception e) {
				Log.e(LOG_TAG, "Workspace pause failed.", e);
			}
		}
	}

	/**
	 * Provides a way for external code to control the underlying canvas renderer.
	 * @return An instance of IWorkspaceViewRendererControl
	 * A return value of null indicates that the underlying canvas renderer has not been created yet
	 */
	public IWorkspaceViewRendererControl getRendererControl() {
		return _renderer;
	}

    public void refreshSettings() {
        // This requires initialize to have run, because it reads settings from _whiteboard.
        IApplySettings settings = _whiteboard.getSettings().getApplySettings();
        _debugSettingsConfigurator.configure(settings);
        _hwTooLSettingsConfigurator.configure(settings);
        _lowLatencyWetInkConfigurator.configure(settings);
    }

	/**
	 * Tells the input sink to enter firehose mode of handling touch input.
	 * @return Future to control execution of the request.
	 */
	public Future<Void> startTouchInputFirehoseMode()
	{
		// The returned future completes once the request has run on the whiteboard thread. Inside
		// executeDirectly it is already done when this method returns.
		FutureTask<Void> runner = new FutureTask<Void>(new Callable<Void>()
		{
			@Override
			public Void call() throws Exception
			{
				_inputSink.startFirehoseMode();
				return null;
			}
		});

		// If the workspace is not ready yet, the call on _inputSink fails inside the future and
		// the failure surfaces through get.
		executeOnWhiteboardThread(runner);

		return runner;
	}

	/**
	 * Tells the input sink to leave firehose mode.
	 * @see WorkspaceView#startTouchInputFirehoseMode()
	 * @return Future to control execution of the request.
	 */
	public Future<Void> stopTouchInputFirehoseMode()
	{
		FutureTask<Void> runner = new FutureTask<Void>(new Callable<Void>()
		{
			@Override
			public Void call() throws Exception
			{
				_inputSink.stopFirehoseMode();
				return null;
			}
		});

		executeOnWhiteboardThread(runner);

		return runner;
	}

        void loadToolId16Metadata()
        {
                InputStream stream = null;
                try
                {
                        // The whole resource is read into a String with the platform default
                        // charset. If reading fails, clearAndLoad is not called and the failure is
                        // only logged.
                        stream = getContext().getResources().openRawResource(R.raw.toolid16metadata);
                        byte[] toolId16MetadataBytes = new byte[stream.available()];
                        stream.read(toolId16MetadataBytes);
                        String toolId16MetaDataXML = new String(toolId16MetadataBytes);
                        _workspace.clearAndLoadToolId16MetadataXML(toolId16MetaDataXML);
                }
                catch (Exception e)
                {
                        Log.d(LOG_TAG, String.format("Unable to load ToolId16 metadata: %s", e.getMessage()));
                }
                finally
                {
                        closeStream(stream);
                }
        }

	void loadToolSenseBlockMetadata()
	{
		InputStream stream = null;
		try
		{
			// A missing asset ends up in the catch block and is only logged.
			stream = getContext().getAssets().open("toolsense_block/toolsenseblockmetadata.xml");
			if(stream == null)
			{
				// The metadata file may not be present.
				return;
			}

			byte[] toolSenseBlockMetadataBytes = new byte[stream.available()];
			stream.read(toolSenseBlockMetadataBytes);
			String toolSenseBlockMetaDataXML = new String(toolSenseBlockMetadataBytes);
			_workspace.clearAndLoadToolSenseBlockMetadataXML(toolSenseBlockMetaDataXML);
		}
		catch (Exception e)
		{
			Log.d(LOG_TAG, String.format("Unable to load ToolSense Block metadata: %s", e.getMessage()));
		}
		finally
		{
			closeStream(stream);
		}
	}

	private static void closeStream(InputStream stream)
	{
		if (stream == null)
		{
			return;
		}
		try
		{
			stream.close();
		}
		catch (Exception e)
		{
			Log.d(LOG_TAG, String.format("Unable to close stream: %s", e.getMessage()));
		}
	}
}
