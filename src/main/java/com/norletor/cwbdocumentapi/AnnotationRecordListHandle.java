package com.norletor.cwbdocumentapi;

/**
 * Java wrapper over a native list of annotation records, tagged with the record version used for
 * every native call.
 */
public class AnnotationRecordListHandle extends RecordHandle {

    /**
     * Create a list of annotation records for a specific serialisation version.
     *
     * @param handle handle to the record.
     */
    public AnnotationRecordListHandle(final long handle,
                                      final CWBRecordType version) {
        super(handle, version);
    }

    /**
     * Create a list of annotation records.
     *
     * @param handle handle to the record.
     */
    public AnnotationRecordListHandle(final long handle) {
        super(handle, CWBRecordType.CWBRecordTypeV1);
    }

    /**
     * Create a list of annotation records of the given version number.
     *
     * @param handle handle to the record.
     */
    private AnnotationRecordListHandle(final long handle, final int version) {
        // fromVersion throws IllegalArgumentException for a version outside 1 to 3.
        this(handle, CWBRecordType.fromVersion(version));
    }

    /**
     * Release the native record list.
     *
     * @param nativeHandle the address of the native record list.
     * @param version      version of the record
     */
    private static native void releaseAnnotationRecordListHandle(final long nativeHandle,
                                                                 final int version);

    /**
     * Release memory related to the record list.
     */
    @Override
    public void releaseNativeHandle() {
        // Frees the native list through the list-specific call before the base class release runs.
        releaseAnnotationRecordListHandle(getNativeHandle(), _cwbRecordVersion);
        super.releaseNativeHandle();
    }
}
