package com.norletor.smartgraphictypes;

/**
 * Common interface for transformation objects.
 */
public interface Transform {

    /**
     * Returns a new instance. Transform3F also duplicates its float array.
     */
    Transform makeCopy();
}
