package com.norletor.enw.whiteboardlite;

/**
 * Installed through IRemoteInkService.setTimestampProvider in place of the default source.
 */
public interface ITimestampProvider
{
    /**
     * Generates a timestamp.
     */
    long    generateTimestamp();
}
