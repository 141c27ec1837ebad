/*
 * Java side of a native factory object. The constructor obtains a native handle, and each getter
 * builds one bridge from that handle on first use and returns the same instance afterwards.
 * dispose frees every bridge that was built and then the factory's own handle, nulling or zeroing
 * each field so a second call does nothing. finalize calls dispose as a fallback.
 */
package com.norletor.kappprotocol.core;

class FactoryBridge implements IFactory {
	
	/**
	 * Zero means no native object is held; dispose checks it before freeing.
	 */
	long _nativeHandle = 0;
	
	// Bridges created on demand and disposed together with this factory.
	RemoteInputSinkBridge _remoteInputSink;
	RemoteInputSourceBridge _remoteInputSource;
	LocalInputSourceBridge _localInputSource;
	LocalInputSinkBridge _localInputSink;
	WorkspaceViewportPublisherBridge _workspaceViewportPublisher;
	WorkspaceConfiguratorBridge _workspaceConfigurator;
	WorkspaceEventSourceBridge _workspaceEventSource;
	LocalInputSinkConfiguratorBridge _localInputSinkConfigurator;

	public FactoryBridge()
	{
		// The native object is created at once, so the handle exists before any getter passes it
		// to a bridge.
		_nativeHandle = createNativeHandle(); 
	}

	public void dispose()
	{
		// Child bridges are released first because each was created from this factory's handle,
		// which is freed only at the end.
		if (_remoteInputSink != null) {
			_remoteInputSink.dispose();
			_remoteInputSink = null; 
		}
		
		if (_remoteInputSource != null) {
			_remoteInputSource.dispose();
			_remoteInputSource = null;
		}
		
		if (_localInputSource != null) {
			_localInputSource.dispose();
			_localInputSource = null;
		}
		
		if (_localInputSink != null) {
			_localInputSink.dispose();
			_localInputSink = null;
		}
		
		if (_workspaceViewportPublisher != null) {
			_workspaceViewportPublisher.dispose();
			_workspaceViewportPublisher = null;
		}
		
		if (_workspaceConfigurator != null ) {
			_workspaceConfigurator.dispose();
			_workspaceConfigurator = null;
		}
		if (_workspaceEventSource != null ) {
			_workspaceEventSource.dispose();
			_workspaceEventSource = null;
		}
		if( _localInputSinkConfigurator != null) {
			_localInputSinkConfigurator.dispose();
			_localInputSinkConfigurator = null;
		}
		
		// The zero check and reset mean repeated dispose calls, such as one from finalize after an
		// explicit one, free the handle only once.
		if (_nativeHandle != 0) {
			freeNativeHandle (_nativeHandle);
			_nativeHandle = 0;
		}
	}
	
    @Override protected void finalize() throws Throwable 
    {
    	super.finalize();
        dispose();
    }

    @Override public IRemoteInputSink getRemoteInputSink()
	{
		// The first call builds the bridge from the native handle and caches it. After dispose
		// nulls the field, a later call builds a new one.
		if (_remoteInputSink == null)
			_remoteInputSink = new RemoteInputSinkBridge(_nativeHandle);
		
		return _remoteInputSink;
	}
    
    @Override public IRemoteInputSource getRemoteInputSource()
	{
		if (_remoteInputSource == null)
			_remoteInputSource = new RemoteInputSourceBridge(_nativeHandle);
		
		return _remoteInputSource;
	}
    
    @Override public ILocalInputSource getLocalInputSource()
    {
		if (_localInputSource == null)
			_localInputSource = new LocalInputSourceBridge(_nativeHandle);
    	
    	return _localInputSource;
    }
    
    @Override public ILocalInputSink getLocalInputSink()
	{
		if (_localInputSink == null)
			_localInputSink = new LocalInputSinkBridge(_nativeHandle);
		
		return _localInputSink;
	}
    
    @Override public IWorkspaceViewportPublisher getWorkspaceViewportPublisher()
    {
    	if (_workspaceViewportPublisher == null)
    		_workspaceViewportPublisher = new WorkspaceViewportPublisherBridge(_nativeHandle);
    	
    	return _workspaceViewportPublisher;
    }

    @Override public IWorkspaceConfigurator getWorkspaceConfigurator()
	{
		if(_workspaceConfigurator == null)
			_workspaceConfigurator = new WorkspaceConfiguratorBridge(_nativeHandle);
		
		return _workspaceConfigurator;
	}
    
    @Override public IWorkspaceEventSource getWorkspaceEventSource()
	{
		if(_workspaceEventSource == null)
			_workspaceEventSource = new WorkspaceEventSourceBridge(_nativeHandle);
		
		return _workspaceEventSource;
	}
    
    @Override public ILocalInputSinkConfigurator getLocalInputSinkConfigurator()
	{
		if (_localInputSinkConfigurator == null)
			_localInputSinkConfigurator = new LocalInputSinkConfiguratorBridge(_nativeHandle);
		
		return _localInputSinkConfigurator;	
	}
    
	static native long createNativeHandle(); 	
	/**
	 * Exposes the raw handle, which reads zero after dispose.
	 */
	public long nativeHandle()
	{ return _nativeHandle; }
	static native void freeNativeHandle(long parentHandle);
}
