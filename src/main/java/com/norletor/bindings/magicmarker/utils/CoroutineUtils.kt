/*
 * Creates executors and coroutine dispatchers that run tasks one at a time, in queue order, on a
 * single named worker thread which logs its start, end and failures.
 */
package com.norletor.bindings.magicmarker.utils

import android.util.Log
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

private const val TAG = "MMCoroutineUtil"

fun namedSingleThreadDispatcher(name: String): ExecutorCoroutineDispatcher =
    namedSingleThreadExecutor(name).asCoroutineDispatcher()

/**
 * Zero core threads with a ten-second keep-alive means the worker exits when idle and a same-named
 * thread is made for the next task; the unbounded queue leaves rejection to after shutdown.
 */
fun namedSingleThreadExecutor(name: String) = ThreadPoolExecutor(
    0, // coreSize
    1, // maxSize
    10L, TimeUnit.SECONDS,
    LinkedBlockingQueue(), // unbounded queue
    ThreadFactory { runnable ->
        Thread({
            try {
                Log.d(TAG, "Starting named thread: ${name}")
                runnable.run()
                Log.d(TAG, "Finishing named thread: ${name}")
            } catch (t: Throwable) {
                // Log the error, then rethrow it
                Log.e(TAG, "Error from named thread: ${name}")
                throw t
            }
        }, name)
    },
    RejectedExecutionHandler { _, _ ->
        // Rejected tasks are only logged
        Log.e(TAG, "Scheduled task after shutdown")
    })
