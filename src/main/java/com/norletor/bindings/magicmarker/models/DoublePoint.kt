/*
 * Mutable 2D point in double precision, with both coordinates defaulting to zero.
 */
package com.norletor.bindings.magicmarker.models

data class DoublePoint(
    var x: Double = 0.0,
    var y: Double = 0.0,
)
