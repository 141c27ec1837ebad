/*
 * Wraps one native input instance, named by the long handle made in the constructor, and forwards
 * display size, device scans, listeners and loop control to static native methods with that
 * handle. startProcessingLoop runs the native loop call as a task on a thread pool and keeps its
 * Future, which isProcessingLoopRunning and waitProcessingLoopToStop then check. dispose clears
 * the shared frame pool, frees the handle once and shuts the thread pool down; finalize calls it
 * as well.
 */
package com.norletor.bindings.smartboard;

import android.graphics.Point;
import android.util.Log;
import android.view.WindowManager;

import com.norletor.bindings.loggerlite.DebugLogger;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * LowLatencyBoard bridge at Android level.
 */
public class LowLatencyInputBridge
{
    static { com.norletor.bindings.CwbBindings.initialize(); }
    Executor _executor;
    long _nativeHandle;

    public Future<Boolean> _startProcessingLoopFuture;

    public LowLatencyInputBridge()
    {
        // Pool sized to the processor count; startProcessingLoop submits its task here.
        _executor = new ScheduledThreadPoolExecutor( Runtime.getRuntime().availableProcessors() );
        _nativeHandle = LowLatencyInputBridge.createNativeHandle();
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        dispose();
    }

    public void dispose()
    {
        // The pool is static, so this clears frames for every bridge instance, not only this one.
        TouchContactFrame.getPool().clear();

        // Zeroing the handle after the free makes a second dispose, such as finalize after an
        // explicit call, skip the native free.
        if (_nativeHandle != 0)
        {
            LowLatencyInputBridge.freeNativeHandle( _nativeHandle );
            _nativeHandle = 0;
        }

        // shutdown lets an already running loop task finish; it does not interrupt it.
        if (_executor instanceof ExecutorService)
        {
            ((ExecutorService) _executor).shutdown();
        }
    }

    public void configure( WindowManager wndManager )
    {
        // fill display size to native display device
        Point sz = new Point();
        wndManager.getDefaultDisplay().getRealSize(sz);

        setDisplayDeviceSize( _nativeHandle, sz.x, sz.y );
    }

    public Point getDisplaySize()
    {
        return LowLatencyInputBridge.getDisplayDeviceSize( _nativeHandle );
    }

    /**
     * Enumerates devices on low latency input bus.
     *
     * @return result of the native device scan
     */
    public int scanDevices()
    {
        return LowLatencyInputBridge.scanDevices( _nativeHandle );
    }

    public Future<Boolean> startProcessingLoop()
    {
        FutureTask< Boolean > task = new FutureTask<>( new Callable< Boolean >()
        {
            @Override
            public Boolean call() throws Exception
            {
                if (DebugLogger.isEnabled()){
                    Log.d("SBLLI.BRDE", String.format("startProcessingLoop start"));
                }
                // _nativeHandle is read when the task runs, not when it is submitted, and the
                // native result becomes the Future's value.
                boolean result = LowLatencyInputBridge.startProcessingLoop( _nativeHandle );
                if (DebugLogger.isEnabled()){
                    Log.d("SBLLI.BRDE", String.format("startProcessingLoop end"));
                }
                return result;
            }
        } );

        _executor.execute( task );
        // Only the latest task is tracked; a second call replaces the earlier future here.
        _startProcessingLoopFuture = task;
        return task;
    }

    public boolean isProcessingLoopRunning()
    {
        // False before any start, and false once the task has finished or been cancelled.
        return _startProcessingLoopFuture != null
                && !(_startProcessingLoopFuture.isDone() || _startProcessingLoopFuture.isCancelled());
    }

    public boolean waitProcessingLoopToStop( long timeoutMs ) throws InterruptedException
    {
        if (_startProcessingLoopFuture != null && isProcessingLoopRunning())
        {
            // Sleeps the whole timeout once instead of polling, so passing 500 waits 500 ms even
            // if the loop ends sooner; the return value tells whether it is still running.
            Thread.sleep( timeoutMs );
        }

        return isProcessingLoopRunning();
    }

    public void stopProcessingLoop()
    {
        // The tracked Future completes only when the native startProcessingLoop call returns on
        // its executor thread.
        LowLatencyInputBridge.stopProcessingLoop( _nativeHandle );
    }

    public void addListener( IInputDeviceConnectionEventListener listener )
    {
        LowLatencyInputBridge.addListener( _nativeHandle, listener );
    }

    public void addListener( ITouchContactFrameListener listener )
    {
        LowLatencyInputBridge.addListener( _nativeHandle, listener );
    }

    public void clearListeners()
    {
        LowLatencyInputBridge.clearListeners( _nativeHandle );
    }

    public long getNativeHandle()
    {
        // Reads 0 after dispose.
        return _nativeHandle;
    }



    // region  Native API
    private static native long createNativeHandle();

    private static native void freeNativeHandle( long handle );

    private static native void stopProcessingLoop( long handle );

    private static native void terminateProcessingLoop( long handle );

    private static native boolean startProcessingLoop( long handle );

    private static native void setDisplayDeviceSize( long handle, int width, int height );

    private static native Point getDisplayDeviceSize( long handle );

    private static native int scanDevices( long handle );

    private static native void addListener( long handle, IInputDeviceConnectionEventListener listener );

    private static native void addListener( long handle, ITouchContactFrameListener listener );

    private static native void clearListeners( long handle );
    // endregion

}
