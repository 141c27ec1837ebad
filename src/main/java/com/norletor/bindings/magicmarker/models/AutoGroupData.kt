/*
 * Immutable auto-grouping settings: an expiry time, per-axis distance coefficients and a minimum
 * radius.
 */
package com.norletor.bindings.magicmarker.models

data class AutoGroupData(
    val expiryTime: Long,
    val minDistanceCoefHorizontal: Float,
    val minDistanceCoefVertical: Float,
    val minRadius: Float,
)
