/*
 * Polls a whiteboard workspace for its annotation count on a fixed interval and passes each
 * finished count to an IViewUpdater. The Timer thread only posts a message, and the Handler runs
 * processCountersResult on the looper of the thread that built this object. At most one count
 * request is outstanding at a time, because a tick starts a request only when none is pending.
 * Enabling and disabling the profiling counters calls start and stop.
 */
package com.norletor.enw.kapp.profilingCounters;

import android.os.Handler;
import android.os.Message;

import com.norletor.enw.kapp.menu.ActionBarMenu;
import com.norletor.enw.whiteboardlite.IAsyncWorkspaceLite;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Future;

/**
 * Responsible for updating the UI with the number of ink strokes.
 */
public class ProfilingCountersUpdater implements ActionBarMenu.IProfilingCountersEnabler{

    ///////////////////////////////////////////////////////////////////////////////////////
    // Members
    ///////////////////////////////////////////////////////////////////////////////////////
	Timer mTimer;
    int mUpdateEveryXMillisec;
    Future<Integer> mAnnotationCountResult;
    IAsyncWorkspaceLite mWhiteboardWorkspace;
    IViewUpdater mViewUpdater;
    Handler mHandler;
    boolean mIsTimerRunning;

    ///////////////////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////////////////
	public ProfilingCountersUpdater(int updateEveryXMillisec, IAsyncWorkspaceLite whiteboardWorkspace, IViewUpdater viewUpdater) {
		mUpdateEveryXMillisec = updateEveryXMillisec;
		mWhiteboardWorkspace = whiteboardWorkspace;
        mViewUpdater = viewUpdater;
		mTimer = new Timer();
        // The no-argument Handler binds to the current thread's Looper, so the constructor must
        // run on a thread that has one, such as the main thread.
        mHandler = new Handler(){
        	@Override
        	public void handleMessage(Message msg){
            	processCountersResult();
        	}
        };
	}
	
	public void start(){
		mIsTimerRunning = true;
        // A delay of 0 makes the first tick immediate, and the period must be positive or Timer
        // rejects it.
        mTimer.scheduleAtFixedRate(new TimerTask() {
        	@Override
        	public void run(){
        		mHandler.obtainMessage(1).sendToTarget();
        	}
        }, 0, mUpdateEveryXMillisec);
	}
	
	public void stop(){
		mTimer.cancel();
		// A cancelled Timer cannot schedule again, so a fresh one is kept for the next start.
		mTimer = new Timer();
		mIsTimerRunning = false;
	}

    @Override
    public void enableProfilingCounters() {
        start();
    }

    @Override
    public void disableProfilingCounters() {
        stop();
    }

    private void processCountersResult(){
        // New request
        if(mAnnotationCountResult == null || mAnnotationCountResult.isCancelled()){
            mAnnotationCountResult = mWhiteboardWorkspace.getAnnotationCount();
        }
        // A request still running stays in the field and is polled again on the next tick. With a
        // 500 ms period and a 1200 ms request, the ticks at 500 and 1000 ms find it pending, and
        // the tick at 1500 ms delivers it.
        if (mAnnotationCountResult.isDone()) {
            try{
                Integer counter = mAnnotationCountResult.get();
		        mViewUpdater.updateAnnotationCount(counter);
            }catch(Exception e){
			}
			mAnnotationCountResult = null;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // View Updater Interface
    ///////////////////////////////////////////////////////////////////////////////////////
	public static interface IViewUpdater {
		void updateAnnotationCount(Integer count);
	}
}
