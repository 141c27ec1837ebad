/*
 * Forwards test probes to native code through a handle it owns. Each probe carries a numeric code,
 * a name and a JSON string, and one variant returns a string result.
 */
package com.norletor.enw.whiteboardlite;

import com.norletor.enw.whiteboardlite.testing.ITestProbes;

class TestProbesBridge implements ITestProbes
{
 	public  TestProbesBridge (long nativeHandle) 
 	{
 		_nativeHandle = nativeHandle;
 	}
	 	
	/**
	 * Resetting to zero makes repeated dispose calls skip the free.
	 */
	public void dispose()
	{
		if (_nativeHandle != 0)
			freeNativeHandle(_nativeHandle);
		
		_nativeHandle = 0;
	}
	
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        dispose();
    }    
	
    private static native void freeNativeHandle(long nativeHandle);
    /**
     * These three natives are instance methods, so JNI also receives this object, unlike with the
     * static freeNativeHandle.
     */
    private native void Initialize(long nativeHandle);
    private native void DispatchProbe(long nativeHandle, int probeID, String probeName, String jsonAsString);
    private native String DispatchProbeAndGetResult(long nativeHandle, int probeID, String probeName, String jsonAsString); 	

    @Override
    public void initialize()
    {
    	Initialize(_nativeHandle);
    }

    @Override
    public void dispatchProbe(int probeCode, String probeName, String jsonString) 
    {
    	DispatchProbe(_nativeHandle, probeCode, probeName, jsonString);
    }

    @Override
    public String dispatchProbeAndGetResult(int probeCode, String probeName, String jsonString)
    {
    	return DispatchProbeAndGetResult(_nativeHandle, probeCode, probeName, jsonString);
    }
       
    long _nativeHandle = 0;	
};
