/*
 * Produces a byte array from an annotation record list by passing the list's native handle to
 * native code. The static block calls CwbBindings.initialize() when the class is first
 * initialized.
 */
package com.norletor.bindings.strokesexporter;

import com.norletor.bindings.cwbdocument.AnnotationRecordListHandle;

public class StrokeExporter {
    static { com.norletor.bindings.CwbBindings.initialize(); }
    public StrokeExporter() {

    }
    public byte[] convertAnnotListToStrokes(AnnotationRecordListHandle annotRecordList) {
        return convertStrokes(annotRecordList.getNativeHandle());
    }
    private native byte[] convertStrokes(long handle);
    private native long[] convertToAnnot(byte[] stroke);
}
