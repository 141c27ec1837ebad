package com.norletor.bindings.magicmarker

import android.graphics.Bitmap

/**
 * Receives the images made from recognized ink, under the id their image annotation refers to.
 */
interface ImageLoader {
    fun put(id: String, bitmap: Bitmap?)
}
