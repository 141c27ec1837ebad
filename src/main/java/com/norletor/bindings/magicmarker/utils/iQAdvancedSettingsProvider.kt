/*
 * Reads typed settings from a content provider, one row per key, falling back to the default when
 * the provider, row or value is missing or the query throws. Boolean, float and integer getters go
 * through the string getter and convert its result.
 */
package com.norletor.bindings.magicmarker.utils

import android.content.Context
import android.net.Uri
import android.util.Log

private const val TAG = "iQAdvancedSettingsProvider"

class iQAdvancedSettingsProvider(var _appContext: Context) {
    fun getBooleanSetting(key: String?, defaultValue: Boolean): Boolean {
        // toBoolean gives true only for "true" in any case, so any other stored text reads as
        // false.
        return getStringSetting(key, defaultValue.toString()).toBoolean()
    }

    fun getFloatSetting(key: String?, defaultValue: Float): Float {
        return getStringSetting(key, defaultValue.toString()).toFloat()
    }

    fun getIntegerSetting(key: String?, defaultValue: Int): Int {
        return getStringSetting(key, defaultValue.toString()).toInt()
    }

    fun getStringSetting(key: String?, defaultValue: String): String {
        // The key is appended as one encoded path segment under the provider's base URI.
        val uri = ADVANCED_SETTINGS_URI.buildUpon().appendPath(key).build()
        try {
            val c = _appContext.contentResolver.query(uri, null, null, null, null)
            c?.use {
                if (it.moveToFirst()) {
                    val index = it.getColumnIndex("value")
                    if (index >= 0 && !it.isNull(index)) {
                        return it.getString(index)
                    }
                }
            }
        } catch (ex: java.lang.Exception) {
            Log.d(TAG, "Unable to access AdvancedSettingsProvider, " + ex.message)
        }
        return defaultValue
    }

    companion object {
        private val ADVANCED_SETTINGS_URI = Uri.parse("content://smart.settings.advanced.AdvancedSettingsProvider")
    }
}
