package com.norletor.cwbdocumentapi.Animation;

/**
 * An animation track of an annotation, handed to the native record as is.
 */
public interface ObjectAnimation {
    ObjectAnimation makeCopy();
}
