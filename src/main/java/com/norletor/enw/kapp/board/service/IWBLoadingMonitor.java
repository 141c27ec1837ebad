package com.norletor.enw.kapp.board.service;

/**
 * Monitor that returns whether or not we're still loading up some data into the underlying WB
 * infrastructure.
 */
public interface IWBLoadingMonitor {
    /**
     * Called when attempting to process messages.  If we're still loading, we will be unable to
     * directly process any inbound incoming messages and will have to defer.
     * @return true if we should be deferring final handling of data.
     */
    boolean isLoading();
}
