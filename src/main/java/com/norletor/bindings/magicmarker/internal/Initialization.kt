package com.norletor.bindings.magicmarker.internal

import com.norletor.bindings.CwbBindings

internal object Initialization {
    /**
     * Loads the bindings library that holds the natives of this package.
     */
    fun loadLibraries() {
        CwbBindings.initialize()
    }
}
