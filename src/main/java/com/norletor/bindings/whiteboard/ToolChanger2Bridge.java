/*
 * Exposes tool-property changes on a native tool changer to Java callers. Each interface method
 * wraps the matching static native call in a FutureTask, hands it to the IWhiteboardMethodRunner
 * to run on the whiteboard thread, and returns that task as a Future. The native structure is
 * identified by _nativeHandle, which is set at construction, passed once to initialize, and freed
 * and zeroed by dispose. Callers get results or exceptions through Future.get, and tasks typed
 * Void report only completion.
 */
package com.norletor.bindings.whiteboard;

import com.norletor.boardtoolid.ToolID;
import com.norletor.boardtoolid.ToolType;
import com.norletor.enw.whiteboardlite.IWhiteboardMethodRunner;
import com.norletor.whiteboard.tools.ToolProperties;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class ToolChanger2Bridge implements IToolChanger2
{
	// location of the native structure
	private long _nativeHandle;
	/**
	 * Receives every task this bridge builds, so none of the tool-property natives below run on
	 * the caller's thread.
	 */
	private IWhiteboardMethodRunner _whiteboardMethodRunner;


	public ToolChanger2Bridge(long nativeHandle, IWhiteboardMethodRunner whiteboardMethodRunner)
	{
		_nativeHandle = nativeHandle;
		_whiteboardMethodRunner = whiteboardMethodRunner;
		// initialize runs directly on the constructing thread, not through the method runner, and
		// before any task can be queued.
		initialize(_nativeHandle);
	}

	// Release resources if the instance is garbage-collected
	@Override
	protected void finalize() throws Throwable { super.finalize(); dispose();}

	public void dispose()
	{
		// The zero check and reset let dispose run twice, as an explicit call and then from
		// finalize, while freeing the native structure only once.
		if(_nativeHandle != 0)
			freeNativeHandle(_nativeHandle);
		_nativeHandle = 0;
	}

	// Each call is queued to run on the whiteboard thread.
	@Override
	public Future<Boolean> setHardwareToolProperties(final ToolID hw_tool_id, final ToolProperties properties)
	{
		FutureTask<Boolean> future = new FutureTask<Boolean>(
            new Callable<Boolean>() {
                public Boolean call() throws Exception {
                	// _nativeHandle is read when the task runs on the whiteboard thread, not when
                	// it is queued, so the task must run before dispose to reach the native
                	// structure.
                	return ToolChanger2Bridge.setHardwareToolProperties(_nativeHandle, hw_tool_id, properties);
                }
            });
        // The Future is returned unstarted and completes only once the runner executes it; an
        // exception thrown by the native call surfaces from get as an ExecutionException.
        _whiteboardMethodRunner.executeOnWhiteboardThread(future);
		return future;
	}

	@Override
	public Future<Void> clearHardwareToolProperties(final ToolID hw_tool_id)
	{
		FutureTask<Void> future = new FutureTask<Void>(
            new Callable<Void>() {
                public Void call() throws Exception {
                	ToolChanger2Bridge.clearHardwareToolProperties(_nativeHandle, hw_tool_id);
					// The task returns null, so callers learn only that the native call finished.
					return null;
                }
            });
        _whiteboardMethodRunner.executeOnWhiteboardThread(future);
		return future;
	}

	@Override
	public Future<Void> clearAllHardwareToolProperties()
	{
		FutureTask<Void> future = new FutureTask<Void>(
            new Callable<Void>() {
                public Void call() throws Exception {
                	ToolChanger2Bridge.clearAllHardwareToolProperties(_nativeHandle);
					return null;
                }
            });
        _whiteboardMethodRunner.executeOnWhiteboardThread(future);
		return future;
	}

	@Override
	public Future<Void> switchTouchToolProperties(final ToolProperties properties)
	{
		FutureTask<Void> future = new FutureTask<Void>(
            new Callable<Void>() {
                public Void call() throws Exception {
                	ToolChanger2Bridge.switchTouchToolProperties(_nativeHandle, properties);
					return null;
                }
            });
        _whiteboardMethodRunner.executeOnWhiteboardThread(future);
		return future;
	}

	@Override
	public Future<Boolean> setDefaultToolProperties(final ToolProperties properties)
	{
		FutureTask<Boolean> future = new FutureTask<Boolean>(
            new Callable<Boolean>() {
                public Boolean call() throws Exception {
                	 return ToolChanger2Bridge.setDefaultToolProperties(_nativeHandle, properties);
                }
            });
        _whiteboardMethodRunner.executeOnWhiteboardThread(future);
		return future;
	}

	@Override
	public Future<Boolean> setHardwarePenToolDataOverride(final ToolType toolType, final int pen_thickness)
	{
		FutureTask<Boolean> future = new FutureTask<Boolean>(
            new Callable<Boolean>() {
                public Boolean call() throws Exception {
                	 // pen_thickness is passed to the native side unchanged, with no range check
                	 // here.
                	 return ToolChanger2Bridge.setHardwarePenToolDataOverride(_nativeHandle, toolType, pen_thickness);
                }
            });
        _whiteboardMethodRunner.executeOnWhiteboardThread(future);
		return future;
	}

	@Override
	public Future<Void> clearHardwareToolDataOverride(final ToolType toolType)
	{
		FutureTask<Void> future = new FutureTask<Void>(
            new Callable<Void>() {
                public Void call() throws Exception {
                	 // The native call returns a boolean that this task discards, so the
                	 // Future<Void> carries only completion.
                	 ToolChanger2Bridge.clearHardwareToolDataOverride(_nativeHandle, toolType);
					 return null;
                }
            });
        _whiteboardMethodRunner.executeOnWhiteboardThread(future);
		return future;
	}

	// static methods wrapping JNI methods.
	private static native void initialize(long nativeHandle);
	/**
	 * freeNativeHandle is called only from dispose, and only with a nonzero handle.
	 */
	private static native void freeNativeHandle(long nativeHandle);
	private static native boolean setHardwareToolProperties(long nativeHandle, ToolID hw_tool_id, ToolProperties properties);
	private static native void clearHardwareToolProperties(long nativeHandle, ToolID hw_tool_id);
	private static native void clearAllHardwareToolProperties(long nativeHandle);
	private static native void  switchTouchToolProperties(long nativeHandle, ToolProperties properties);
	private static native boolean setDefaultToolProperties(long nativeHandle, ToolProperties properties);
	static private native boolean setHardwarePenToolDataOverride(long nativeHandle, ToolType toolType, int pen_thickness);
	static private native boolean clearHardwareToolDataOverride(long nativeHandle, ToolType toolType);
}
