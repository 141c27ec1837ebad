/*
 * Owns the top-level native whiteboard handle and hands out Java bridges to its parts. Most parts
 * are created on first request and cached, so repeated getters return the same object. Stroke
 * histories are the exception and are built anew on each call. dispose tears down every cached
 * bridge before freeing the top-level handle, and finalize calls dispose as a fallback.
 */
package com.norletor.enw.whiteboardlite;

import com.norletor.enw.whiteboardlite.settings.ISettings;
import com.norletor.enw.whiteboardlite.testing.ITestProbes;

class WhiteboardLiteBridge implements IWhiteboardLite
{
    /**
     * Created in the constructor and zero after dispose.
     */
    private long _nativeHandle = 0;
    private WorkspaceLiteBridge _workspaceLite;
    private RemoteInkServiceBridge _remoteInkService;
    private SettingsBridge _settings;
    private TestProbesBridge _testProbes;
    private ScreenPixelsUnitConverterBridge _screenPixelsUnitConverterBridge;
    private PagePreviewLiteBridge _pagePreviewLite;

    public WhiteboardLiteBridge()
    {
        _nativeHandle = createNativeHandle();
    }

    public void dispose ()
    {
        if(_settings != null)
        {
            _settings.dispose();
            _settings = null;
        }

        if(_workspaceLite != null)
        {
            _workspaceLite.dispose();
            _workspaceLite = null;
        }

        if(_remoteInkService != null)
        {
            _remoteInkService.dispose();
            _remoteInkService = null;
        }

        if(_testProbes != null)
        {
            _testProbes.dispose();
            _testProbes = null;
        }

        if(_screenPixelsUnitConverterBridge != null)
        {
            _screenPixelsUnitConverterBridge.dispose();
            _screenPixelsUnitConverterBridge = null;
        }

        if(_pagePreviewLite != null)
        {
            _pagePreviewLite.dispose();
            _pagePreviewLite = null;
        }

        // The top-level handle is freed last, after every cached child bridge has been disposed.
        // Fields are nulled, so a second dispose does nothing.
        if (_nativeHandle != 0)
        {
            freeNativeHandle( _nativeHandle );
            _nativeHandle = 0;
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Object#finalize()
     */
    protected void finalize () throws Throwable
    {
        super.finalize ();
        this.dispose ();
    }

    @Override
    public boolean isWorkspaceCreated()
    {
        // Reports only whether a Java workspace bridge is cached. getWorkspace creates one on
        // first call and releaseWorkspace drops it.
        return _workspaceLite != null;
    }

    @Override
    public IWorkspaceLite getWorkspace() 
    {
        if (_workspaceLite == null)
            _workspaceLite = new WorkspaceLiteBridge(_nativeHandle);
        return _workspaceLite;
    }

    @Override
    public void releaseWorkspace(boolean clearWorkspace)
    {
        // The native side releases the workspace first. Then the cached bridge is disposed and
        // cleared, so the next getWorkspace builds a new bridge.
        releaseWorkspace(_nativeHandle, clearWorkspace);
        
        if(_workspaceLite != null) 
        {
        	_workspaceLite.dispose(); 
        	_workspaceLite = null;
        }
    }
	
	@Override
	public IRemoteInkService getRemoteInkService()
	{
		if (_remoteInkService == null)
			_remoteInkService = new RemoteInkServiceBridge(_nativeHandle);
		
		return _remoteInkService;
	}

	public ISettings getSettings()
    {
        if(_settings == null)
        {
            // Settings, test probes and page preview each wrap a handle returned by a native
            // getter. Workspace, remote ink and the unit converter are given the top-level handle
            // itself.
            long settings = getSettings(_nativeHandle);
            _settings = new SettingsBridge(settings);
        }
        return _settings;
    }

    @Override
    public IStrokeHistory createStrokeHistory()
    {
    	// Not cached or tracked. Each call returns a new bridge over a new native stroke history,
    	// and dispose here never touches it.
    	return new StrokeHistoryBridge(createStrokeHistory(_nativeHandle));
    }

    @Override
    public ITestProbes getTestProbes()
    {
        if(_testProbes == null)
        {
            _testProbes = new TestProbesBridge(getTestProbes(_nativeHandle));
        }
        return _testProbes;
    }

    @Override
    public IScreenPixelsUnitConverter getScreenPixelsUnitConverter()
    {
        if (_screenPixelsUnitConverterBridge == null)
        {
            _screenPixelsUnitConverterBridge =
                    new ScreenPixelsUnitConverterBridge(_nativeHandle);
        }
        return _screenPixelsUnitConverterBridge;
    }

    @Override
    public IPagePreviewLite getPagePreview()
    {
        if( _pagePreviewLite == null )
        {
            _pagePreviewLite = new PagePreviewLiteBridge(getPagePreview(_nativeHandle));
        }
        return _pagePreviewLite;
    }

    // Native method declarations

    private static native long createNativeHandle();
    private static native void freeNativeHandle( long nativeHandle );
    private static native long createStrokeHistory(long nativeHandle);
    private static native long getSettings( long nativeHandle );
    private static native long getTestProbes( long nativeHandle );
    private static native long getPagePreview( long nativeHandle );
    private static native void releaseWorkspace(long nativeHandle, boolean clearWorkspace );
}
