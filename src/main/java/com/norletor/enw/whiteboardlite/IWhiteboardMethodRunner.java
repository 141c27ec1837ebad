package com.norletor.enw.whiteboardlite;

/**
 * IWhiteboardMethodRunner - Method runner interface to the whiteboard's thread
 * <br/>Provides access to the whiteboard's thread.
 */
public interface IWhiteboardMethodRunner {
    /**
     * Execute on the whiteboard thread.
     * Method that gets a runnable and invokes it on the engine's thread.
     * <br/>Callbacks form the engine are recommended to return quickly.
     * Implementations are encouraged to invoke the runnable asynchronously.
     *
     * @param what the method to be executed
     */
    void executeOnWhiteboardThread(Runnable what);
}
