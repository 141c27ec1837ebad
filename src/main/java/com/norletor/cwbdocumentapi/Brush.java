/*
 * A brush that can produce a new brush of its own kind through makeCopy.
 */
package com.norletor.cwbdocumentapi;

public interface Brush {
    Brush makeCopy();
}
