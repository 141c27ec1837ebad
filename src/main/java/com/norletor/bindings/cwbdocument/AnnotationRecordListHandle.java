/*
 * Wraps a native annotation record list handle. Beyond what the base class does, its only
 * behaviour is freeing the native list on release, before the base release runs. Constructors
 * without a record type default to V1.
 */
package com.norletor.bindings.cwbdocument;

import com.norletor.cwbdocumentapi.CWBRecordType;

public class AnnotationRecordListHandle extends RecordHandle {

    public AnnotationRecordListHandle(long nativeHandle, CWBRecordType recordType) {
        super(nativeHandle, recordType);
    }

    public AnnotationRecordListHandle(long nativeHandle){
        super(nativeHandle, CWBRecordType.CWBRecordTypeV1);
    }

    private AnnotationRecordListHandle(long nativeHandle, int cwbVersion){
        this(nativeHandle, CWBRecordType.fromVersion(cwbVersion));
    }

    @Override
    public void releaseNativeHandle() {
        releaseAnnotationRecordListHandle(getNativeHandle(), _cwbRecordVersion);
        super.releaseNativeHandle();
    }

    private static native void releaseAnnotationRecordListHandle(long nativeHandle, int cwbRecordVersion);
}
