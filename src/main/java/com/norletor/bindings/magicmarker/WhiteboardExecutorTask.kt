/*
 * Wraps a command so that, when run, the engine's workspace view executes it directly.
 */
package com.norletor.bindings.magicmarker

internal class WhiteboardExecutorTask(
    private val executor: WhiteboardExecutor,
    private val command: Runnable
) : Runnable {

    override fun run() {
        executor.engine.workspaceView.executeDirectly(command)
    }

}
