package com.norletor.enw.whiteboardlite.testing;

/**
 * This class provides the ability to dispatch a test probe to whiteboard.
 */
public interface ITestProbes
{
    /**
     * Initialize the ITestProbes instance
     */
    public void initialize();

    /**
     * Dispatches a test probe without a result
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
     * Dispatches test probe and get return string results
     *
     * @param probeId         Identifier of targeted component or module
     * @param probeName       Name of the probe
     * @param commandArgument Command argument
     * @return The probe result.
     */
    public String dispatchProbeAndGetResult(
        int probeId,
        String probeName,
        String commandArgument);
}
