/*
 * Exposes a remote handwriting-recognition service's callback-style locale calls as suspend
 * functions. Each public method first suspends in getService until a non-null service instance is
 * available, then turns the service's result callback into a coroutine result with
 * suspendCoroutine. A success callback resumes the caller, while onFail or an exception thrown by
 * the call itself resumes it with an exception.
 */
package com.norletor.bindings.magicmarker

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.norletor.bindings.magicmarker.internal.HWRServiceClient
import com.norletor.commonframework.handwritingrecognition.HWRLocale
import com.norletor.commonframework.handwritingrecognition.service.IHWRBundleResult
import com.norletor.commonframework.handwritingrecognition.service.IHWRResult
import com.norletor.commonframework.handwritingrecognition.service.IHWRService
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.flow.first

class HWRSettings(private val context: Context) {
    /**
     * Any exception thrown while waiting is logged and replaced by a generic exception, so the
     * original exception appears only in the log.
     */
    private suspend fun getService(): IHWRService {
        try {
            // Waits for the first connected (non-null) service instance
            return HWRServiceClient.getInstance(context).hwrService
                .first { it != null }!!
        } catch (e: Exception) {
            Log.e("HWRSettings", "Service disconnected", e)
            throw Exception("Service disconnected")
        }
    }


    suspend fun getCurrentLocale() : HWRLocale {
        val service = getService()
            val bundle: Bundle =
                suspendCoroutine { continuation: Continuation<Bundle> ->
                    try {
                        // The callback may arrive after this block has returned, and the coroutine
                        // stays suspended until onResult or onFail resumes it.
                        service.getCurrentLocale(object : IHWRBundleResult.Stub() {
                            override fun onResult(result: Bundle) {
                                continuation.resume(result)
                            }

                            override fun onFail(error: String) {
                                continuation.resumeWithException(Exception(error))
                            }
                        })
                    } catch (e: Exception) {
                        // If the service call throws, the callback never runs, so the caller is
                        // resumed here instead of waiting forever.
                        continuation.resumeWithException(e)
                    }
                }
            // The locale arrives as an enum name under the "locale" key. A missing key fails here,
            // and an unrecognized name makes valueOf throw IllegalArgumentException.
            val result = bundle.getString("locale") ?: throw Exception(
                "Unable to list text assets. Missing bundle key"
            )

            return HWRLocale.valueOf(result)
    }

    suspend fun setCurrentLocale(locale: HWRLocale) {
        val service = getService()
            suspendCoroutine { continuation: Continuation<Unit?> ->
                try {
                    // Sends the enum constant's name, which is the same form getCurrentLocale
                    // parses with valueOf.
                    service.setCurrentLocale(locale.name, object : IHWRResult.Stub() {
                        override fun onSuccess() {
                            // There is no result value; resume(null) only ends the wait.
                            continuation.resume(null)
                        }

                        override fun onFail(error: String) {
                            continuation.resumeWithException(Exception(error))
                        }
                    })
                } catch (e: Exception) {
                    continuation.resumeWithException(e)
                }
            }
    }
}
