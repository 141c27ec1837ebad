package com.norletor.bindings.magicmarker

import java.util.concurrent.Executor

/**
 * A whiteboard executor executes on the whiteboard thread.
 *
 * Use the whiteboard executor when you need to interact with some data structure on the whiteboard thread.
 */
internal class WhiteboardExecutor(val engine: RecognitionEngine) : Executor {

    override fun execute(command: Runnable) {
        // The command is wrapped in WhiteboardExecutorTask, which hands it to executeDirectly once
        // the whiteboard thread runs it.
        engine.workspaceView.executeOnWhiteboardThread(
            WhiteboardExecutorTask(this, command)
        )
    }
}
