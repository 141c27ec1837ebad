/*
 * Queued commands run in submission order on the thread that calls setReady. Once the executor is
 * ready, execute runs each command directly on the caller's thread.
 */
package com.norletor.enw.kapp.view;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Executor that will delay execution of a runnable until setReady is called.
 */
public class WhenReadyExecutor implements Executor {

    private volatile boolean ready;
    private List<Runnable> boundRunnables = new LinkedList<>();
    private final Object runnablesSync = new Object();

    public void setReady() {
        Runnable[] runnables;

        synchronized (runnablesSync) {
            // The queue is copied and cleared under the lock but run outside it, so slow commands
            // do not block other submitters.
            runnables = boundRunnables.toArray(new Runnable[boundRunnables.size()]);
            boundRunnables.clear();
            ready = true;
        }

        for (Runnable task : runnables) {
            task.run();
        }
    }

    @Override
    public final void execute(Runnable command) {
        if (ready) {
            command.run();
        } else {
            boolean runNow;
            synchronized (runnablesSync) {
                // Rechecks under the lock, because setReady may have set the flag after the
                // unsynchronized read, and a command queued then would never run.
                runNow = ready;
                if (!runNow) {
                    boundRunnables.add(command);
                }
            }
            if (runNow) {
                command.run();
            }
        }
    }
}
