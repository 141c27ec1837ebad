package com.norletor.enw.whiteboardlite.testing;

import java.util.concurrent.Future;

/**
 * This class provides the ability to dispatch a test probe to whiteboard asynchronously.
 */
public interface IAsyncTestProbes
{
    /**
     * Initialize the IAsyncTestProbes instance
     */
    public void initialize();

    /**
     * This method dispatches a probe request asynchronously. No return result is expected.
     *
     * @param probeId         Identifier of targeted component or module
     * @param probeName       Name of the probe
     * @param commandArgument Command argument
     */
    public void dispatchProbe(
        int probeId,
        String probeName,
        String commandArgument);

    /**
     * This method dispatches a probe request asynchronously and provides its result.
     *
     * @param probeId         Identifier of targeted component or module
     * @param probeName       Name of the probe
     * @param commandArgument Command argument
     * @return Future holding the probe result.
     */
    public Future<String> dispatchProbeAndGetResult(
        int probeId,
        String probeName,
        String commandArgument);

}
