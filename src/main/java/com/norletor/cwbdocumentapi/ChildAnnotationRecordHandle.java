package com.norletor.cwbdocumentapi;

/**
 * Handle to an annotation record nested inside a parent record. It never frees the native record
 * itself.
 */
public final class ChildAnnotationRecordHandle extends AnnotationRecordHandle {
    //private reference to parent annotation record
    private AnnotationRecordHandle parent;

    /**
     * Create a V1 child Annotation handle.
     *
     * @param parent  the parent annotation record.
     * @param handle  handle to the record.
     */
    public ChildAnnotationRecordHandle(final AnnotationRecordHandle parent, final long handle) {
        this(parent, handle, CWBRecordType.CWBRecordTypeV1);
    }

    /**
     * Create a child Annotation handle with a specific version.
     *
     * @param parent  the parent annotation record.
     * @param handle  handle to the record.
     * @param version version of the record.
     */
    public ChildAnnotationRecordHandle(final AnnotationRecordHandle parent, final long handle,
                                       final CWBRecordType version) {
        super(handle, version);
        // Holding the parent keeps it reachable for as long as this child is.
        this.parent = parent;
    }

    /**
     * A child handle does not release the native record itself.
     */
    @Override
    public void releaseNativeHandle() {}
}
