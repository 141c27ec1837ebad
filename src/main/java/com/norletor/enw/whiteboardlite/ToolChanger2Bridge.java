/*
 * Wraps a native tool-changer handle, supplied by the caller, behind an asynchronous interface.
 * Each public operation packs one native call into a FutureTask and hands it to the
 * IWhiteboardMethodRunner, which runs it on the whiteboard thread. The task itself is returned as
 * the Future the caller waits on. The constructor registers the handle with initialize, and
 * dispose or finalize frees it once. All calls share the _nativeHandle field, and each task reads
 * it when it runs.
 */
package com.norletor.enw.whiteboardlite;

import com.norletor.boardtoolid.ToolID;
import com.norletor.enw.whiteboardlite.tools.IAsyncToolChanger2;
import com.norletor.whiteboard.tools.ToolProperties;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class ToolChanger2Bridge implements IAsyncToolChanger2 {
	/**
	 * Zero means no handle. dispose resets it to zero, so a later dispose or finalize does not
	 * free it again.
	 */
	private long _nativeHandle = 0;
	private IWhiteboardMethodRunner _whiteboardMethodRunner;

	public ToolChanger2Bridge(long nativeHandle, IWhiteboardMethodRunner whiteboardMethodRunner) {
		_nativeHandle = nativeHandle;
		_whiteboardMethodRunner = whiteboardMethodRunner;
		initialize(_nativeHandle);
	}

	protected void finalize() throws Throwable {
		super.finalize();
		this.dispose();
	}

	public void dispose() {
		if(_nativeHandle != 0)
			freeNativeHandle(_nativeHandle);
		_nativeHandle = 0;
	}

	// IAsyncToolChanger2

	public Future<Boolean> setHardwareToolProperties(final ToolID hw_tool_id,
			final ToolProperties properties) {
		// Inside call() the two-argument public overload is not re-entered, because the long first
		// argument selects the static native setHardwareToolProperties. If the native call throws,
		// the FutureTask keeps the exception and get() rethrows it as an ExecutionException.
		FutureTask<Boolean> future = new FutureTask<Boolean>(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return setHardwareToolProperties(_nativeHandle, hw_tool_id, properties);
			}
		});
		// Nothing runs here. The Future stays pending until the runner executes the task on the
		// whiteboard thread, and _nativeHandle is read at that moment, not when the task is
		// queued.
		_whiteboardMethodRunner.executeOnWhiteboardThread(future);
		return future;
	}

	public Future<Void> clearHardwareToolProperties(final ToolID hw_tool_id) {
		FutureTask<Void> future = new FutureTask<Void>(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				clearHardwareToolProperties(_nativeHandle, hw_tool_id);
				// The native call returns nothing, so the Future completes with null once it has
				// run.
				return null;
			}
		});
		_whiteboardMethodRunner.executeOnWhiteboardThread(future);
		return future;
	}

	public Future<Void> clearAllHardwareToolProperties() {
		FutureTask<Void> future = new FutureTask<Void>(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				clearAllHardwareToolProperties(_nativeHandle);
				return null;
			}
		});
		_whiteboardMethodRunner.executeOnWhiteboardThread(future);
		return future;
	}

	public Future<Void> switchTouchToolProperties(final ToolProperties properties) {
		FutureTask<Void> future = new FutureTask<Void>(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				switchTouchToolProperties(_nativeHandle, properties);
				return null;
			}
		});
		_whiteboardMethodRunner.executeOnWhiteboardThread(future);
		return future;
	}

	public Future<Boolean> setDefaultToolProperties(final ToolProperties properties) {
		FutureTask<Boolean> future = new FutureTask<Boolean>(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return setDefaultToolProperties(_nativeHandle, properties);
			}
		});
		_whiteboardMethodRunner.executeOnWhiteboardThread(future);
		return future;
	}

	// JNI
	private static native void initialize(long nativeHandle);
	private static native void freeNativeHandle(long nativeHandle);

	private static native boolean setHardwareToolProperties(long nativeHandle, ToolID hw_tool_id, ToolProperties properties);
	private static native void clearHardwareToolProperties(long nativeHandle, ToolID hw_tool_id);
	private static native void clearAllHardwareToolProperties(long nativeHandle);
	private static native void switchTouchToolProperties(long nativeHandle, ToolProperties properties);
	private static native boolean setDefaultToolProperties(long nativeHandle, ToolProperties properties);

}
