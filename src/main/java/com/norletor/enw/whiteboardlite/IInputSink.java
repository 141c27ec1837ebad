package com.norletor.enw.whiteboardlite;

/**
 * Passes touch and pen contacts to native code. The two handle methods differ in how much
 * per-contact data they carry.
 */
interface IInputSink
{
    /**
     * Pass contact data, including the hardware tool ID and preferred color index, to native code.
     */
    void handleHardwareToolIDContact(int action, int pointerId, int toolType, int hardwareToolId, int preferredColorIndex,
                                     float x, float y, long timestamp,
                                     float pressure, float orientation, float major, float minor, float diameter);

    /**
     * Pass contact data to native code.
     */
    void handleContact(int action, int pointerId, int toolType, float x, float y, long timestamp, float pressure);

    // Bracket a sequence of contact calls.
    void beginHandleContact();

    /**
     * Closes the sequence opened by beginHandleContact. Every begin needs a matching end.
     */
    void endHandleContact();
}
