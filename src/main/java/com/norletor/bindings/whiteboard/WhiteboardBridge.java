/*
 * Owns the native whiteboard structure and hands out Java bridges for its parts. Each getter asks
 * the native side for a sub-handle on first use, wraps it in a bridge and caches it, then returns
 * that same bridge on later calls. dispose tears down the cached bridges before it frees the
 * whiteboard handle. The method runner, given at construction or later through setGLMethodRunner,
 * is passed to the document, workspace, test-probe and page-preview bridges when each is first
 * created.
 */
package com.norletor.bindings.whiteboard;

import com.norletor.bindings.whiteboard.document.DocumentBridge;
import com.norletor.bindings.whiteboard.document.IDocument;
import com.norletor.bindings.whiteboard.settings.EraserSettingsConfigurator;
import com.norletor.bindings.whiteboard.settings.ISettings;
import com.norletor.bindings.whiteboard.settings.SettingsBridge;
import com.norletor.enw.whiteboardlite.IWhiteboardMethodRunner;
import com.norletor.enw.whiteboardlite.testing.ITestProbes;

public class WhiteboardBridge implements IWhiteboard
{
	static { com.norletor.bindings.CwbBindings.initialize(); }
	// location of the native structure
	private long _nativeHandle;
	
	/**
	 * Each cached bridge is null until its getter first runs, and null again after dispose.
	 */
	private DocumentBridge _document;
	private SettingsBridge _settings;
	private WorkspaceBridge _workspace;
	private TestProbesBridge _testProbes;
	private PagePreviewBridge _pagePreview;

	private ImageAssetRepository _imageAssetRepository;
	/**
	 * Stays null with the single-argument constructor until setGLMethodRunner is called.
	 */
	private IWhiteboardMethodRunner _documentMethodRunner;

	// Constructor
	public WhiteboardBridge(ImageAssetRepository imageAssetRepository)
	{
		_nativeHandle = 0;
		// The handle must exist before configureDefaultSettings, which reaches the native settings
		// through it.
		_nativeHandle = createNativeHandle();
		
		_imageAssetRepository = imageAssetRepository;
		configureDefaultSettings();
	}

	public WhiteboardBridge(ImageAssetRepository imageAssetRepository, IWhiteboardMethodRunner whiteboardMethodRunner)
	{
		_documentMethodRunner = whiteboardMethodRunner;
		_nativeHandle = 0;
		_nativeHandle = createNativeHandle();
		
		_imageAssetRepository = imageAssetRepository;
		configureDefaultSettings();
	}

	// Configure default settings at start-up
	void configureDefaultSettings()
	{
		// getSettings here creates and caches the settings bridge during construction, so
		// _settings is already set when the constructor returns.
		EraserSettingsConfigurator.configure(this.getSettings().getApplySettings());
	}

	// Release resources if the instance is garbage-collected
	@Override
	protected void finalize() throws Throwable { super.finalize(); dispose();}

	@Override
	public void dispose()
	{
		// Child bridges are disposed before the whiteboard handle is freed. Nulling each field
		// lets a repeat call, such as from finalize after an explicit dispose, skip the work
		// already done.
		if(_pagePreview != null)
		{
			_pagePreview.dispose();
			_pagePreview = null;
		}
		if(_testProbes != null)
		{
			_testProbes.dispose();
			_testProbes = null;
		}
		if(_settings != null)
		{
			_settings.dispose();
			_settings = null;
		}
		if(_workspace != null)
		{
			_workspace.dispose();
			_workspace = null;
		}
		if(_document != null)
		{
			_document.dispose();
			_document = null;
		}
		if(_nativeHandle != 0)
		{
			freeNativeHandle(_nativeHandle);
			_nativeHandle = 0;
		}
	}

	@Override
	public IDocument getDocument()
	{
		if(_document == null)
		{
			long documentNativeHandle = getDocument(_nativeHandle);
			// The runner is passed as it stands now, so a bridge built before setGLMethodRunner
			// receives null.
			_document = new DocumentBridge(documentNativeHandle, _imageAssetRepository, _documentMethodRunner);
		}
        return _document;
	}

	@Override
	public ISettings getSettings()
	{
 		if(_settings == null)
		{
			long settingsNativeHandle = getSettings(_nativeHandle);
			_settings = new SettingsBridge(settingsNativeHandle);
		}
        return _settings;
	}

	@Override
	public IWorkspace getWorkspace()
	{
 		if(_workspace == null)
		{
			long workspaceNativeHandle = getWorkspace(_nativeHandle);
			_workspace = new WorkspaceBridge(workspaceNativeHandle, _documentMethodRunner);
		}
        return _workspace;
	}

	void releaseWorkspace()
	{
		// Drop the existing workspace bridge and release the native workspace; a new bridge is
		// created the next time it is requested.
		if(_workspace == null)
			return;

		// The Java bridge is disposed before the native workspace is released; when no bridge
		// exists, the native release is not called at all.
		_workspace.dispose();
		_workspace = null;

		releaseWorkspace(_nativeHandle);
	}

	@Override
	public ITestProbes getTestProbes()
	{
		// Unlike the other getters, this one refuses to build a bridge without a runner.
		if(_documentMethodRunner == null)
			throw new IllegalStateException("Must call WorkspaceView.initialize() before retrieving test probes.");
		if(_testProbes == null)
		{
			long testProbesNativeHandle = getTestProbes(_nativeHandle);
			_testProbes = new TestProbesBridge(testProbesNativeHandle, _documentMethodRunner);
		}
		return _testProbes;
	}

	@Override
	public IPagePreview getPagePreview()
	{
		if(_pagePreview == null)
		{
			long nativePagePreviewHandle = getPagePreview(_nativeHandle);
			_pagePreview = new PagePreviewBridge(nativePagePreviewHandle, _documentMethodRunner);
		}
		return _pagePreview;
	}

	// Sets the method runner when it was not given at construction.
	public void setGLMethodRunner(IWhiteboardMethodRunner methodRunner)
	{
		// Bridges already cached are not rebuilt, so only those created after this call receive
		// this runner.
		_documentMethodRunner = methodRunner;
	}

	// static methods wrapping JNI methods.
	private static native long createNativeHandle();
	private static native void freeNativeHandle(long nativeHandle);
	private static native long getDocument(long nativeHandle);
	private static native long getSettings(long nativeHandle);
	private static native long getWorkspace(long nativeHandle);
	private static native void releaseWorkspace(long nativeHandle);
	private static native long getTestProbes(long nativeHandle);
	private static native long getPagePreview(long nativeHandle);
}
