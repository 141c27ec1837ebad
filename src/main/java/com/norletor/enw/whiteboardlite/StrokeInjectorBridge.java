/*
 * Forwards stroke injection to a native injector that the constructor derives from the caller's
 * handle. beginStrokeInjection, injectStrokeTrajectory and endStrokeInjection each pass straight
 * through. The bridge keeps no state besides the handle, so it neither tracks nor enforces their
 * order.
 */
package com.norletor.enw.whiteboardlite;

import com.norletor.smartgraphictypes.ConstStrokeTrajectoryListBridge;
import com.norletor.smartgraphictypes.IConstStrokeTrajectoryList;
import com.norletor.smartgraphictypes.IStrokeTrajectoryList;
import com.norletor.smartgraphictypes.StrokeTrajectoryListBridge;

// Java implementation of the bridging layer for the JNI surface of IStrokeInjector.
class StrokeInjectorBridge implements IStrokeInjector
{
    /**
     * RemoteInkServiceBridge passes its own handle here; the result is a separate native object
     * that this bridge frees.
     */
    public StrokeInjectorBridge(long nativeHandle)
    {
        _nativeHandle = createNativeHandle(nativeHandle);
    }
    
    // This is not part of the IStrokeInjector interface, Java's specific.
	public void dispose() {		
		// Zeroing the handle makes a repeated dispose, such as the one from finalize, a no-op.
		if (_nativeHandle != 0)
		{
			freeNativeHandle(_nativeHandle);
			_nativeHandle = 0;
		}
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
		dispose();
	}

    // returns the object's native handle.
    public long nativeHandle() { return _nativeHandle; }
	
    @Override
    public void beginStrokeInjection() { beginStrokeInjection(_nativeHandle); }
    
    @Override
    public void injectStrokeTrajectory(IStrokeTrajectoryList strokeTrajectory)
    {
        // The list must be a StrokeTrajectoryListBridge since its handle is taken by cast; other
        // implementations raise ClassCastException.
        injectStrokeTrajectory_IStrokeTrajectoryList(_nativeHandle,
            ((StrokeTrajectoryListBridge)strokeTrajectory).nativeHandle());
    }

    @Override
    public void injectStrokeTrajectory(IConstStrokeTrajectoryList strokeTrajectory)
    {
        // The const list type is unwrapped the same way through ConstStrokeTrajectoryListBridge.
        injectStrokeTrajectory_IConstStrokeTrajectoryList(_nativeHandle,
            ((ConstStrokeTrajectoryListBridge)strokeTrajectory).nativeHandle());
    }

    @Override
    public void endStrokeInjection() { endStrokeInjection(_nativeHandle); }

    static native long createNativeHandle(long callerHandle);
    static native void freeNativeHandle(long nativeHandle);
    static native void beginStrokeInjection(long nativeHandle);
    static native void injectStrokeTrajectory_IStrokeTrajectoryList(long nativeHandle,
        long strokeTrajectory);
    static native void injectStrokeTrajectory_IConstStrokeTrajectoryList(long nativeHandle,
        long strokeTrajectory);
    static native void endStrokeInjection(long nativeHandle);
        
    long _nativeHandle = 0;	
}
