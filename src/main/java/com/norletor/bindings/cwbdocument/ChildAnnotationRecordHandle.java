/*
 * An annotation handle for a record reached through a parent annotation. It keeps a reference to
 * that parent and overrides release to do nothing, so releasing a child wrapper never frees the
 * native record.
 */
package com.norletor.bindings.cwbdocument;

import com.norletor.cwbdocumentapi.CWBRecordType;

public final class ChildAnnotationRecordHandle extends AnnotationRecordHandle{


    public ChildAnnotationRecordHandle(AnnotationRecordHandle parent, long nativeHandle){
        this(parent, nativeHandle, CWBRecordType.CWBRecordTypeV1);
    }
    public ChildAnnotationRecordHandle(AnnotationRecordHandle parent, long nativeHandle, CWBRecordType recordType){
        super(nativeHandle, recordType);
        this.parent = parent;
    }

    /**
     * As long as the child wrapper is reachable, this reference keeps the parent wrapper reachable
     * too.
     */
    private AnnotationRecordHandle parent;

    // Child handles are not released here.
    @Override
    public void releaseNativeHandle() {
    }
}
