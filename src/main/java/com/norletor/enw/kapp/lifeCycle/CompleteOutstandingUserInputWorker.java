/*
 * Calls completeOutstandingUserInput on the workspace every three seconds on one background
 * thread, stopped by onPause and restarted by onResume. Setting a workspace restarts the schedule
 * at once.
 */
package com.norletor.enw.kapp.lifeCycle;

import com.norletor.enw.whiteboardlite.IAsyncWorkspaceLite;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Periodically completes outstanding user input on the workspace. */
public class CompleteOutstandingUserInputWorker {
    ScheduledThreadPoolExecutor mExecutor;
    IAsyncWorkspaceLite mWorkspace;

    public void setWorkspace(IAsyncWorkspaceLite workspace){
        mWorkspace = workspace;
        onResume();
    }

    public void onPause(){
        if(mExecutor != null){
            mExecutor.shutdownNow();
            mExecutor = null;
        }
    }

    /**
     * Any running executor is replaced first, so repeated calls never stack schedules; with no
     * workspace, an idle executor is created and nothing runs.
     */
    public void onResume(){
        if(mExecutor != null){
            mExecutor.shutdownNow();
            mExecutor = null;
        }

        mExecutor = new ScheduledThreadPoolExecutor(1);

        if(mWorkspace != null) {
            // The first run is after 3 s and then every 3 s, each with a 3 s limit. Runs never
            // overlap on the single thread, and a run that throws ends all later runs.
            mExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    mWorkspace.completeOutstandingUserInput(3, TimeUnit.SECONDS);
                }
            }, 3, 3, TimeUnit.SECONDS);
        }
    }
}
