/*
 * An image annotation that can be created natively from an image source id and a pixel size. It
 * remembers those inputs, its annotation id and any opacity that was set, so
 * regenerateNativeHandle can build an equivalent native record once the handle has become zero.
 * Records built from a bare handle leave these fields at their defaults and cannot be regenerated.
 */
package com.norletor.bindings.cwbdocument;

import com.norletor.cwbdocumentapi.Animation.ObjectAnimation;
import com.norletor.cwbdocumentapi.CWBRecordType;

public class ImageAnnotationRecord extends AnnotationRecordHandle
{
    /**
     * These creation inputs are kept only so that regenerateNativeHandle can repeat createRecord.
     */
    private String imageSourceId = null;
    private int width = 0;
    private int height = 0;

    private float opacity;
    /**
     * Tells an opacity that was never set apart from an explicit 0, so regeneration reapplies only
     * values that were really set.
     */
    private boolean opacitySet = false;
    private String annotationUUID = null;

    public ImageAnnotationRecord(long nativeHandle)
    {
       super(nativeHandle);
    }

    public ImageAnnotationRecord(long nativeHandle, CWBRecordType recordType)
    {
        super(nativeHandle, recordType);
    }

    public ImageAnnotationRecord(String imageSourceId, int width, int height, CWBRecordType recordType)
    {
        // The native record has to exist before super runs, because its handle is the constructor
        // argument.
        super(createRecord(imageSourceId, width, height, recordType.getVersion()), recordType);
        this.imageSourceId = imageSourceId;
        this.width = width;
        this.height = height;
        // Reads the id back from the new native record; a null here means the record can never be
        // regenerated.
        annotationUUID = getAnnotationId();
    }

    public ImageAnnotationRecord(String imageSourceId, int width, int height)
    {
        this(imageSourceId, width, height, CWBRecordType.CWBRecordTypeV1);
    }

    private static native long createRecord(String imageSourceId, int width, int height, int version);

    private static native String getAnnotationId(long nativeHandle, int version);

    private static native void setAnimation(long nativeHandle, ObjectAnimation animation, int version);

    private static native void setAnnotationId(long nativeHandle, String id, int version);

    private static native void setOpacity(long nativeHandle, float opacity, int version);

    public String getAnnotationId()
    {
        return getAnnotationId(getNativeHandle(), _cwbRecordVersion);
    }

    public void setOpacity(float opacity)
    {
        // The value is written natively first and then cached, so a later regeneration can apply
        // it again.
        setOpacity(getNativeHandle(), opacity, _cwbRecordVersion);
        this.opacity = opacity;
        this.opacitySet = true;
    }

    public void setAnimation(ObjectAnimation animation)
    {
        // The animation is not cached, so regenerateNativeHandle does not restore it.
        setAnimation(getNativeHandle(), animation, _cwbRecordVersion);
    }

    /**
     * Returns true at once if a handle exists and false if no id was captured; otherwise it
     * rebuilds the record. Example: a record created as ("img", 100, 50) with opacity 0.5 whose
     * handle is now 0 gets a new 100×50 record with the same id and opacity 0.5.
     */
    public boolean regenerateNativeHandle()
    {
        if (getNativeHandle()!= 0)
            return true; // we already have a handle
        else if (this.annotationUUID == null)
            return false;

        long nativeHandle = createRecord(imageSourceId, width, height,_cwbRecordVersion);
        this.setNativeHandle(nativeHandle);
        // Restores the saved id, so the rebuilt record keeps the old identity instead of whatever
        // id createRecord assigned.
        setAnnotationId(nativeHandle, annotationUUID, _cwbRecordVersion);
        if (opacitySet)
            setOpacity(nativeHandle, opacity, _cwbRecordVersion);

        return true;
    }
}
