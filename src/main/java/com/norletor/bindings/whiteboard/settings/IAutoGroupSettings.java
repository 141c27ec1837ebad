package com.norletor.bindings.whiteboard.settings;

/**
 * Limits within which strokes written one after another are grouped into one annotation.
 */
public interface IAutoGroupSettings
{
    Long getAutoGroupExpiryTime();
    Float getAutoGroupMinDistanceCoefHorizontal();
    Float getAutoGroupMinDistanceCoefVertical();
    Float getAutoGroupMinRadius();
}
