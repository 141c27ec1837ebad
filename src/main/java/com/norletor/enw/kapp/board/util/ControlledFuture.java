package com.norletor.enw.kapp.board.util;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A future whose state is set only from outside through setComplete and reset. get() is
 * unsupported, so callers poll isDone and isCancelled.
 */
public class ControlledFuture implements Future<Void>
{
    /**
     * Null means pending, true means completed and false means cancelled.
     */
    private Boolean succeeded;

    @Override
    public boolean isCancelled() {
        // Read once into a local so the null check and the unboxing see the same value.
        Boolean succeeded = this.succeeded;
        return succeeded != null && !succeeded;
    }

    @Override
    public boolean isDone() {
        return succeeded != null;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Cancelling never takes effect. The state changes only through setComplete or reset.
        return false;
    }

    @Override
    public Void get() throws InterruptedException, ExecutionException {
        throw new UnsupportedOperationException("This future does not support get()");
    }

    @Override
    public Void get(long timeout, TimeUnit unit) throws InterruptedException,
            ExecutionException, TimeoutException {
        throw new UnsupportedOperationException("This future does not support get()");
    }

    /**
     * Sets this future as complete.
     * @param complete true if the future is complete, false if it was cancelled.
     */
    public void setComplete(boolean complete)
    {
        succeeded = complete;
    }

    /**
     * Resets the state of this future so it can be used again.
     */
    public void reset()
    {
        succeeded = null;
    }
}
