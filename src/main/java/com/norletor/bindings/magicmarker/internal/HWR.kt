/*
 * Wraps one handwriting recognition engine built from a certificate. It configures the engine for
 * a locale taken from settings or a caller override, and reconfigures it when the bound service
 * reports a locale change. Each configuration runs as a coroutine job in the supplied scope, and
 * engineFlow holds the engine only after a job has applied its settings. getEngine picks a locale,
 * starts reconfiguration if it differs from the applied one, waits for the job and returns the
 * engine or null. withEditor opens or creates a content package, builds a renderer, editor and
 * part for the requested recognition type, runs the caller's block, then tears everything down.
 */
@file:JvmName("HWRKt")
@file:JvmMultifileClass

package com.norletor.bindings.magicmarker.internal

import android.content.Context
import android.os.Bundle
import android.os.RemoteException
import android.util.DisplayMetrics
import android.util.Log
import androidx.annotation.ColorInt
import com.myscript.iink.Editor
import com.myscript.iink.Engine
import com.norletor.bindings.magicmarker.HWRSettings
import com.norletor.bindings.magicmarker.enums.InkRecognitionType
import com.norletor.bindings.magicmarker.myscript.certificate.MyCertificate
import com.norletor.bindings.magicmarker.myscript.iink.uireferenceimplementation.FontMetricsProvider
import com.norletor.commonframework.handwritingrecognition.HWRLocale
import com.norletor.commonframework.handwritingrecognition.service.IHWRBundleResult
import com.norletor.commonframework.handwritingrecognition.service.IHWRCurrentLocaleListener
import com.norletor.commonframework.handwritingrecognition.service.IHWRService
import java.io.File
import java.util.HashMap
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

private const val TAG = "HWR"

/**
 * Every coroutine started here, configuration jobs and listener registration alike, is launched in
 * hwrScope.
 */
internal class HWR(
    private val context: Context,
    private val hwrScope: CoroutineScope,
) {
    private val engine: Engine
    private val settings: HWRSettings
    /**
     * Null before any configuration completes, while a new one runs, and after a failed one;
     * otherwise it holds the single engine created in init.
     */
    private val engineFlow = MutableStateFlow<Engine?>(null)
    /**
     * Last locale for which a configuration job found a data path; compared against requested
     * locales to skip redundant reconfiguration.
     */
    internal var localeUsedForEngine: HWRLocale? = null
        private set
    /**
     * Most recent configuration job; each new job cancels and joins this one before doing its own
     * work.
     */
    private var configureRecognitionEngineJob: Job? = null

    init {
        // Created once; later locale changes reconfigure this same instance rather than creating a
        // new engine.
        engine = Engine.create(MyCertificate.getBytes())
        settings = HWRSettings(context)

        // Configure the recognition engine once now with the locale from settings
        configureRecognitionEngine()

        // Registration is asynchronous because getService suspends until the service client
        // publishes a non-null service.
        hwrScope.launch {
            val service = try {
                getService()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to retrieve HWR service to listen for locale changes.", e)
                return@launch
            }

            try {
                service.addCurrentLocaleListener(object : IHWRCurrentLocaleListener.Stub() {
                    override fun onChange(locale: String) {
                        // The reported string is compared with the applied locale's name, but
                        // configureRecognitionEngine is called without an override, so the new
                        // locale is read from settings again.
                        if (locale != localeUsedForEngine?.name) {
                            Log.d(TAG, "Reconfigure HWR engine using locale: $locale")
                            configureRecognitionEngine()
                        }
                    }
                })
            } catch (e: Exception) {
                Log.e(TAG, "Failed to listen for HWR locale changes.", e)
            }
        }
    }

    internal suspend fun getService(): IHWRService {
        return try {
            // Suspends on the client's service flow until its first non-null value; any exception
            // is logged and replaced by a plain Exception with a fixed message.
            val hwrService = (HWRServiceClient.getInstance(context) as HWRServiceClient).hwrService
            hwrService.first { it != null }!!
        } catch (e: Exception) {
            Log.e(TAG, "HWR service disconnected", e)
            throw Exception("Service disconnected")
        }
    }

    internal suspend fun getEngine(localeOverride: HWRLocale?): Engine? {
        // In order: use the override if we were given one, otherwise use the locale from settings,
        // otherwise fallback to en_US.
        val locale = localeOverride ?: try {
            settings.getCurrentLocale()
        } catch (e: Exception) {
            Log.e(TAG, "Could not get current locale. Default to en_US")
            HWRLocale.en_US
        }

        // Example: with en_US applied, no override and settings reporting en_US, no job is started
        // and only the existing job is awaited.
        if (locale != localeUsedForEngine) {
            configureRecognitionEngine(locale)
        }

        // Waits for the configuration job; a failed one leaves no engine, and null is returned
        // rather than waiting for a configuration that may never come.
        configureRecognitionEngineJob?.join()
        return engineFlow.value
    }

    suspend fun <T> withEditor(
        type: InkRecognitionType,
        metrics: DisplayMetrics,
        viewWidth: Int,
        viewHeight: Int,
        fontFamily: String,
        fontSize: Int,
        @ColorInt
        inkColor: Int,
        localeOverride: HWRLocale? = null,
        block: (Editor) -> T,
    ): T? {
        // A null engine means configuration failed, so the caller gets null instead of the block's
        // result.
        val engine = getEngine(localeOverride) ?: return null

        // The same fixed package file is reused across calls: opened if present, otherwise
        // created; null is returned only when both fail.
        val cp = try {
            engine.openPackage(File(context.filesDir, "newPackage.iink").path)
        } catch (e: Exception) {
            try {
                engine.createPackage(File(context.filesDir, "newPackage.iink").path)
            } catch (e: Exception) {
                Log.e(TAG, "Unable to create HWR package", e)
                return null
            }
        }

        // Renderer resolution comes from the display's horizontal and vertical dpi.
        val renderer = engine.createRenderer(metrics.xdpi, metrics.ydpi, null)
        val editor = engine.createEditor(renderer)

        editor.setFontMetricsProvider(FontMetricsProvider(metrics, HashMap()))
        editor.setViewSize(viewWidth, viewHeight)
        editor.configuration.setBoolean("export.jiix.glyphs", false)

        // The alpha byte is masked off so %06X always gives six digits: 0x00FF0000 and
        // 0xFFFF0000 both give "#FF0000".
        val color = String.format("#%06X", inkColor and 0xFFFFFF)
        // The part type string selects the recognizer. Shape sets no theme and text sets font
        // rather than colour, so inkColor has no effect for those types.
        val part = when (type) {
            InkRecognitionType.MATH -> {
                editor.setTheme(".math { color: $color; }")
                cp.createPart("Math")
            }
            InkRecognitionType.DRAWING -> {
                editor.setTheme(".drawing { color: $color; }")
                cp.createPart("Drawing")
            }
            InkRecognitionType.SHAPE -> cp.createPart("Diagram")
            // Everything else is recognized as text
            else -> {
                editor.setTheme(".text { font-size: $fontSize; font-family: $fontFamily; }")
                cp.createPart("Text")
            }
        }

        // The part is attached before block runs, so block receives an editor already bound to it.
        editor.part = part

        // Cleanup runs even if block throws; the part is removed from the package before it is
        // closed, then editor, renderer and package are closed, so parts are not left in the
        // reused package file.
        return try {
            block(editor)
        } finally {
            cp.removePart(editor.part)
            editor.part.close()
            editor.clear()
            editor.close()
            renderer.close()
            cp.close()
        }
    }

    /**
     * Runs asynchronously: while a job is in progress, and after any failed attempt, engineFlow
     * stays null; getEngine waits for the job and returns null after a failed one.
     */
    @Synchronized
    private fun configureRecognitionEngine(localeOverride: HWRLocale? = null) {
        // First clear the engine so anything waiting on engineFlow doesn't get an engine with the
        // wrong configuration
        engineFlow.value = null

        // Cancel any previous configuration before starting a new one
        val prevConfigureRecognitionEngineJob = configureRecognitionEngineJob
        // launch returns at once; @Synchronized only orders the clearing of engineFlow and the job
        // swap, not the work inside the job.
        configureRecognitionEngineJob = hwrScope.launch {
            prevConfigureRecognitionEngineJob?.cancelAndJoin()

            // If settings cannot be read, the job ends with engineFlow still null, so a waiting
            // getEngine returns null.
            val locale = localeOverride ?: try {
                settings.getCurrentLocale()
            } catch (e: Exception) {
                Log.e(TAG, "Unable to retrieve current HWR locale")
                return@launch
            }

            Log.d(TAG, "HWR engine is using locale: $locale")

            val confDir = try {
                getLocalTextConfDir(locale)
            } catch (e: Exception) {
                Log.e(TAG, "No data for HWR locale", e)
                return@launch
            }

            // Record the locale here, where the configuration is actually applied
            localeUsedForEngine = locale

            // The search path is the conf subdirectory of the service's data path, and lang is the
            // locale's enum name, for example en_US.
            engine.configuration.apply {
                setStringArray(
                    "configuration-manager.search-path",
                    arrayOf("$confDir/conf"),
                )
                setString(
                    "content-package.temp-folder",
                    context.filesDir.path + File.separator + "tmp",
                )
                setString(
                    "lang",
                    locale.name,
                )
                setBoolean("text.guides.enable", false)
                setBoolean("gesture.enable", false)
                setBoolean("diagram.convert.text", false)
                setNumber("export.image-max-size", 1500)
                setNumber("export.image-resolution", 72)
            }

            // Published last, so anything reading engineFlow sees the engine only after every
            // setting above has been written.
            engineFlow.value = engine
        }
    }

    /**
     * Bridges the callback-based service call into a suspension: onResult resumes with the bundle,
     * and onFail makes the exception surface at the suspension point.
     */
    @Throws(RemoteException::class)
    internal suspend fun getLocalTextConfDir(locale: HWRLocale): String {
        val service = getService()
        suspendCoroutine<Bundle> { continuation ->
            service.getLocalTextDataPath(
                locale.name,
                object : IHWRBundleResult.Stub() {
                    override fun onResult(result: Bundle) {
                        continuation.resume(result)
                    }

                    override fun onFail(error: String) {
                        continuation.resumeWithException(Exception(error))
                    }
                },
            )
        }.getString("path").let {
            // A missing path key and a path that does not exist on this device both fall through
            // to the exception below.
            if (it != null && File(it).exists()) {
                return it
            }
        }

        throw Exception("Unable to get the path to text assets files for: $locale")
    }
}
