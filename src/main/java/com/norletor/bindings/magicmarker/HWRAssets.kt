package com.norletor.bindings.magicmarker

import android.content.Context
import android.os.Bundle
import android.os.RemoteException
import android.util.Log

import com.norletor.bindings.magicmarker.internal.HWRServiceClient
import com.norletor.commonframework.handwritingrecognition.HWRLocale
import com.norletor.commonframework.handwritingrecognition.LocaleStatus
import com.norletor.commonframework.handwritingrecognition.service.IHWRBundleResult
import com.norletor.commonframework.handwritingrecognition.service.IHWRResult
import com.norletor.commonframework.handwritingrecognition.service.IHWRService

import kotlinx.coroutines.flow.first

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

private const val TAG = "HWRAssets"

/**
 * Class exposing APIs to list, install or uninstall recognizable text languages that
 * can be recognized by the handwriting recognition service.
 */
class HWRAssets (private val context: Context) {

    /**
     * Get the service used to perform handwriting recognition.
     *
     * @throws Exception if the service is not available.
     */
    private suspend fun getService(): IHWRService =
        try {
            val hwrService = HWRServiceClient.getInstance(context).hwrService
            // Suspends until the client publishes a non-null service; the predicate makes the
            // non-null assertion always hold.
            hwrService.first { it != null }!!
        } catch (e: Exception) {
            Log.e(TAG, "Service disconnected", e)
            // Callers only see this generic message; the original cause is logged above.
            throw Exception("Service disconnected")
        }

    /**
     * Install text assets for a specific language.
     *
     * @param locale     The language for which to install text assets.
     */
    @Throws(RemoteException::class)
    suspend fun installTextAssets(locale: HWRLocale) {
        val service = getService()
        // Suspends until the service calls back exactly once; the returned Bundle is discarded. A
        // second callback would make resume throw IllegalStateException.
        suspendCoroutine<Bundle> { continuation ->
            service.installTextAssets(locale.name, object : IHWRBundleResult.Stub() {
                override fun onResult(result: Bundle) {
                    continuation.resume(result)
                }

                override fun onFail(error: String) {
                    // Service errors arrive as a string and surface as a plain Exception, not a
                    // RemoteException.
                    continuation.resumeWithException(Exception(error))
                }
            })
        }
    }

    /**
     * Uninstall text assets for a specific language.
     *
     * @param locale     The language for which to uninstall text assets.
     */
    @Throws(RemoteException::class)
    suspend fun uninstallTextAssets(locale: HWRLocale) {
        val service = getService()
        // onSuccess carries no value, so the continuation is resumed with null.
        suspendCoroutine<Unit?> { continuation ->
            service.uninstallTextAssets(locale.name, object : IHWRResult.Stub() {
                override fun onSuccess() {
                    continuation.resume(null)
                }

                override fun onFail(error: String) {
                    continuation.resumeWithException(Exception(error))
                }
            })
        }
    }

    /**
     * List installed text assets for all the supported languages.
     *
     * @return List of the status of the text assets for each locale.
     */
    @Throws(RemoteException::class)
    suspend fun listTextAssets(): List<LocaleStatus> {
        val service = getService()
        val assetsBundle = suspendCoroutine<Bundle> { continuation ->
            service.listTextAssets(object : IHWRBundleResult.Stub() {
                override fun onResult(result: Bundle) {
                    continuation.resume(result)
                }

                override fun onFail(error: String) {
                    continuation.resumeWithException(Exception(error))
                }
            })
        }

        // The untyped getParcelableArrayList overload is deprecated on newer APIs. A missing
        // "assets" key yields null and becomes an exception rather than an empty list.
        @Suppress("DEPRECATION")
        return assetsBundle.getParcelableArrayList("assets")
            ?: throw Exception("Unable to list text assets. Missing bundle key")
    }
}
