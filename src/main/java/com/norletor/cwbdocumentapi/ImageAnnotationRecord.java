package com.norletor.cwbdocumentapi;

import com.norletor.cwbdocumentapi.Animation.ObjectAnimation;

/**
 * Image annotation that remembers its creation inputs so a lost native record can be rebuilt.
 */
public class ImageAnnotationRecord extends AnnotationRecordHandle {

    /**
     * These cached values are filled only by the constructors that create a new record.
     * Handle-only constructors leave annotationUUID null, so regenerateNativeHandle cannot rebuild
     * such a record.
     */
    private String imageSourceId = null;
    private int width = 0;
    private int height = 0;
    private String annotationUUID = null;
    private float opacity = 0.0f;
    private boolean opacitySet = false;

    /**
     * Create an Annotation handle of a given format/record version.
     *
     * @param handle  handle to the record.
     * @param version version of the record.
     */
    public ImageAnnotationRecord(final long handle,
                                 final CWBRecordType version) {
        super(handle, version);
    }

    /**
     * Create an Annotation handle.
     *
     * @param handle handle to the record.
     */
    public ImageAnnotationRecord(final long handle) {
        super(handle);
    }

    /**
     * Get the id of the annotation from native.
     * @param annotationRecordHandle the handle of the native object.
     * @param version the record version.
     * @return the annotation id.
     */
    private static native String getAnnotationId(final long annotationRecordHandle,
                                                 final int version);

    /**
     * @return the ID associated with this annotation.
     */
    public String getAnnotationId() {
        return getAnnotationId(getNativeHandle(), _cwbRecordVersion);
    }

    /**
     * Create an Annotation of a given record_t version.
     *
     * @param imageSourceId id of the image source
     * @param width width of the rectangle where the image goes
     * @param height height of the rectangle where the image goes
     */
    public ImageAnnotationRecord(final String imageSourceId, final int width, final int height,
                                 final CWBRecordType version) {
        super(createRecord(imageSourceId, width, height, version.getVersion()), version);
        this.imageSourceId = imageSourceId;
        this.width = width;
        this.height = height;
        // Read after super has stored the new handle, so the id comes from the freshly created
        // native record.
        this.annotationUUID = getAnnotationId();
    }

    /**
     * Create an Annotation.
     *
     * @param imageSourceId id of the image source
     * @param width width of the rectangle where the image goes
     * @param height height of the rectangle where the image goes
     */
    public ImageAnnotationRecord(final String imageSourceId, final int width, final int height) {
        this(imageSourceId, width, height, CWBRecordType.CWBRecordTypeV1);
    }

    /**
     * create the image annotation record.
     *
     * @param imageSourceId     id of the image source
     * @param width             width of the rectangle where the image goes
     * @param height            height of the rectangle where the image goes
     * @param version version of the record
     */
    private static native long createRecord(final String imageSourceId,
                                            final int width,
                                            final int height,
                                            final int version);

    /**
     * @param annotationRecordHandle the record handle.
     * @param opacity the opacity
     * @param version the record version
     */
    private static native void setOpacity(final long annotationRecordHandle,
                                          final float opacity,
                                          final int version);

    /**
     * Sets the opacity of the image.
     * @param opacity the opacity float
     */
    public void setOpacity(final float opacity) {
        setOpacity(getNativeHandle(), opacity, _cwbRecordVersion);
        // Cached after the native call so a regenerated record gets the same opacity.
        this.opacity = opacity;
        this.opacitySet = true;
    }

    /**
     * sets the animation.
     * @param animation the animation
     * @param version the record version
     */
    private static native void setAnimation(final long handle,
                                            final ObjectAnimation animation,
                                            final int version);

    /**
     * Sets the animation.
     * @param animation the animation data
     */
    public void setAnimation(final ObjectAnimation animation) {
        setAnimation(getNativeHandle(), animation, _cwbRecordVersion);
    }

    /**
     * set the annotation id.
     * @param annotationUUID the record uuid
     * @param version the record version
     */
    private static native void setAnnotationId(final long handle,
                                               final String annotationUUID,
                                               final int version);

    /**
     * Re-generates the native handle for this record if the handle is 0.
     * @return true if the record has a native handle afterwards, false otherwise.
     */
    public boolean regenerateNativeHandle() {
        boolean result = false;
        // An existing handle is kept as is; nothing is recreated.
        if (getNativeHandle() != 0) {
            result = true;
        } else if (annotationUUID != null) {
            // Order matters: create the record, store its handle, then restore the original id and
            // any opacity set earlier on the new record. Without the id step the rebuilt record would keep
            // whatever id createRecord gave it.
            long newHandle = createRecord(imageSourceId, width, height, _cwbRecordVersion);
            setNativeHandle(newHandle);
            setAnnotationId(newHandle, annotationUUID, _cwbRecordVersion);
            if (opacitySet) {
                setOpacity(newHandle, opacity, _cwbRecordVersion);
            }
            result = true;
        }
        return result;
    }

}
