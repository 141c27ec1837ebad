/*
 * Owns one native probe handle and forwards each ITestProbes call through the runner. initialize
 * and dispatchProbe queue a Runnable and return at once with no result; dispatchProbeAndGetResult
 * queues a FutureTask and blocks its caller on it. Each queued task reads _nativeHandle when it
 * runs, and dispose() is the only method that changes the handle after construction.
 */
package com.norletor.bindings.whiteboard;

import com.norletor.enw.whiteboardlite.IWhiteboardMethodRunner;
import com.norletor.enw.whiteboardlite.testing.ITestProbes;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Wraps the native test probes. Probes run on the whiteboard thread; dispatchProbeAndGetResult
 * waits there for the result.
 */
public class TestProbesBridge implements ITestProbes
{
	/**
	 * Set to 0 by dispose(); the zero check there turns a second dispose(), such as the one
	 * finalize() makes after an explicit call, into a no-op.
	 */
	private long _nativeHandle;
	private IWhiteboardMethodRunner _whiteboardMethodRunner;

	public TestProbesBridge(long nativeHandle, IWhiteboardMethodRunner whiteboardMethodRunner)
	{
		_nativeHandle = nativeHandle;
		_whiteboardMethodRunner = whiteboardMethodRunner;
	}

	@Override
	protected void finalize() throws Throwable { super.finalize(); dispose();}

	public void dispose()
	{
		if (_nativeHandle != 0)
			freeNativeHandle(_nativeHandle);
		_nativeHandle = 0;
	}

	@Override
	public void initialize()
	{
		_whiteboardMethodRunner.executeOnWhiteboardThread(new Runnable() {
			@Override
			public void run() {
				initialize(_nativeHandle);
			}
		});
	}

	@Override
	public void dispatchProbe(final int probeId, final String probeName, final String commandArgument)
	{
		_whiteboardMethodRunner.executeOnWhiteboardThread(new Runnable() {
			@Override
			public void run() {
				dispatchProbe(_nativeHandle, probeId, probeName, commandArgument);
			}
		});
	}

	@Override
	public String dispatchProbeAndGetResult(final int probeId, final String probeName, final String commandArgument)
	{
		// A FutureTask, unlike the plain Runnables above, carries the native string or the
		// exception it threw back to this thread.
		FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
			public String call() throws Exception {
				return dispatchProbeAndGetResult(_nativeHandle, probeId, probeName, commandArgument);
			}
		});
		_whiteboardMethodRunner.executeOnWhiteboardThread(task);
		try
		{
			return task.get();
		}
		catch (InterruptedException | ExecutionException e)
		{
			// An interrupted wait and an exception from the native call both become
			// IllegalStateException naming the probe, with the original kept as the cause.
			throw new IllegalStateException("Test probe " + probeName + " failed.", e);
		}
	}

	private static native void freeNativeHandle(long nativeHandle);
	private static native void initialize(long nativeHandle);
	private static native void dispatchProbe(long nativeHandle, int probeId, String probeName, String commandArgument);
	private static native String dispatchProbeAndGetResult(long nativeHandle, int probeId, String probeName, String commandArgument);
}
