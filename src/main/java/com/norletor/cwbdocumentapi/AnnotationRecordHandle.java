package com.norletor.cwbdocumentapi;

import com.norletor.smartgraphictypes.RSTTransform;
import com.norletor.smartgraphictypes.RectD;
import com.norletor.smartgraphictypes.Transform;

import java.util.Map;
import java.util.UUID;

/**
 * Java wrapper over a native annotation record. Every native call receives the handle and the
 * record version number so the native side can act on the matching record format.
 */
public class AnnotationRecordHandle extends RecordHandle {

    public static long Z_INDEX_MAX_V3 = 9007199254740991L;
    public static long Z_INDEX_MIN_V3 = -9007199254740991L;

    /**
     * Create an Annotation of the specific format version.
     *
     * @param handle handle to the record.
     */
    public AnnotationRecordHandle(final long handle,
                                  final CWBRecordType version) {
        super(handle, version);
    }

    /**
     * Create an Annotation handle for a V1 record.
     *
     * @param handle handle to the record.
     */
    public AnnotationRecordHandle(final long handle) {
        super(handle, CWBRecordType.CWBRecordTypeV1);
    }

    /**
     * Create an Annotation handle.
     *
     * @param handle  handle to the record.
     * @param version version of the record
     */
    private AnnotationRecordHandle(final long handle,
                                   final int version) {
        // Used by clone to rewrap an int version. fromVersion throws IllegalArgumentException for
        // anything outside 1 to 3.
        this(handle, CWBRecordType.fromVersion(version));
    }

    /**
     * Release the native record.
     *
     * @param nativeHandle the address of the native record.
     * @param version      version of the record
     */
    private static native void releaseAnnotationRecordHandle(final long nativeHandle,
                                                            final int version);

    /**
     * Retrieve the id of an annotation.
     *
     * @param annotationRecordHandle the address of the native object.
     * @param version                version of the record
     * @return a UUID object which represents the uuid.
     */
    private static native UUID getId(final long annotationRecordHandle,
                                     final int version);

    /**
     * Release the record handle.
     */
    @Override
    public void releaseNativeHandle() {
        // The native record is freed using the current handle before the base class release runs.
        releaseAnnotationRecordHandle(getNativeHandle(), _cwbRecordVersion);
        super.releaseNativeHandle();
    }

    /**
     * Get the id associated with the annotation record.
     *
     * @return the UUID which represents the id.
     */
    public UUID getId() {
        return getId(getNativeHandle(), _cwbRecordVersion);
    }

    /**
     * Get the zIndex property of the ink record
     *
     * @return the z index of the annotation
     */
    public double getZIndex() {
        // Same z index property as getZIndexLong, returned as a double.
        return getZIndex(getNativeHandle(), _cwbRecordVersion);
    }

    /**
     * Get the zIndex property of the ink record (from native)
     *
     * @param annotationRecordHandle the handle of the native object.
     * @param version                version of the record
     * @return double representing the z index of the record.
     */
    private static native double getZIndex(final long annotationRecordHandle,
                                           final int version);

    /**
     * Set the zIndex property of the ink record
     *
     * @param zIndex the value of the z index for the record
     */
    public void setZIndex(final double zIndex) {
        setZIndex(getNativeHandle(), zIndex, _cwbRecordVersion);
    }

    /**
     * Get the zIndex property of the ink record as a long
     *
     * @return the z index of the annotation
     */
    public long getZIndexLong() {
        return getZIndexLong(getNativeHandle(), _cwbRecordVersion);
    }

    /**
     * Get the zIndex property of the ink record as a long (from native)
     *
     * @param annotationRecordHandle the handle of the native object.
     * @param version                version of the record
     * @return the z index of the record.
     */
    private static native long getZIndexLong(final long annotationRecordHandle,
                                             final int version);

    /**
     * Set the zIndex property of the ink record (from native)
     *
     * @param zIndex                 the value of the z index for the record
     * @param annotationRecordHandle the handle of the native object.
     * @param version                version of the record
     */
    private static native void setZIndex(final long annotationRecordHandle,
                                         final double zIndex,
                                         final int version);

    /**
     * Set the zIndex property of the ink record as a long
     *
     * @param zIndex the value of the z index for the record
     */
    public void setZIndexLong(final long zIndex) {
        setZIndexLong(getNativeHandle(), zIndex, _cwbRecordVersion);
    }

    /**
     * Set the zIndex property of the ink record as a long (from native)
     *
     * @param annotationRecordHandle the handle of the native object.
     * @param zIndex the value of the z index for the record
     * @param version                version of the record
     */
    private static native void setZIndexLong(final long annotationRecordHandle,
                                             final long zIndex,
                                             final int version);

    /**
     * Get the lock state of an annotation.
     *
     * @return <code>true</code> if the annotation has one of the locked settings
     */
    public boolean isLocked(){
        // Any non-zero lock state counts as locked, whichever lock setting it is.
        int lockState = getLockState(getNativeHandle(), _cwbRecordVersion);
        return lockState != 0;
    }

    /**
     * get the locked state of an annotation
     *
     * @return the lock state of the annotation
     */
    public int getLockState(){
        return getLockState(getNativeHandle(), _cwbRecordVersion);
    }

    /**
     * set the locked state of an annotation
     *
     * @param lockState the new lockState of the annotation
     */
    public void setLockState(int lockState){
        setLockState(getNativeHandle(), lockState, _cwbRecordVersion);
    }

    /**
     * Get the lock state of an annotation.
     * Returns an integer which represents one of the lock state possible for an annotation.
     *
     * @param annotationRecordHandle the handle of the native object.
     * @param version                version of the record
     * @return an integer which represents a lock state.
     */
    private static native int getLockState(final long annotationRecordHandle,
                                           final int version);

    /**
     * Set the lock state of an annotation
     *
     * @param annotationRecordHandle the handle of the native object.
     * @param lockState              the new lock state of an annotation represented as an int.
     * @param version                version of the record
     */
    private static native void setLockState(final long annotationRecordHandle,
                                            final int lockState,
                                            final int version);

    /**
     * Get the infinite cloner lock of an annotation.
     *
     * @return <code>true</code> if the annotation is part of an infinite clone, <code>false</code>
     * otherwise.
     */
    public boolean isInfiniteCloner() {
        return isInfiniteCloner(getNativeHandle(), _cwbRecordVersion);
    }

    /**
     * Get the infinite cloner lock of an annotation.
     *
     * @param annotationRecordHandle the handle of the native object.
     * @param version                version of the record
     * @return <code>true</code> if the annotation is part of an infinite clone, <code>false</code>
     * otherwise.
     */
    private static native boolean isInfiniteCloner(final long annotationRecordHandle,
                                                   final int version);

    /**
     * Locks the rotation of the annotation.
     */
    public void lockRotation() {
        lockRotation(getNativeHandle(), _cwbRecordVersion);
    }

    /**
     * Locks the rotation of the annotation.
     *
     * @param annotationRecordHandle the handle of the native object
     * @param version                version of the record
     */
    private static native void lockRotation(final long annotationRecordHandle,
                                            final int version);

    /**
     * Return the arbitrary properties associated with the annotation.
     *
     * @param annotationRecordHandle the handle of the native object
     * @param version                version of the record
     * @return a Properties Map.
     */
    private static native Map<String, String> getProperties(final long annotationRecordHandle,
                                                            final int version);

    /**
     * Return the arbitrary properties associated with the annotation.
     *
     * @return a Properties Map.
     */
    public Map<String, String> getProperties() {
        return getProperties(getNativeHandle(), _cwbRecordVersion);
    }

    /**
     * Add an arbitrary map to the annotation.
     *
     * @param annotationRecordHandle the handle of the native object.
     * @param properties             the properties map that needs to be assigned to
     *                               the annotation
     * @param version                version of the record
     */
    private static native void setProperties(final long annotationRecordHandle,
                                             final Map<String, String> properties,
                                             final int version);

    /**
     * Add an arbitrary map to the annotation.
     *
     * @param properties the properties map that needs to be assigned to the annotation
     */
    public void setProperties(Map<String, String> properties) {
        setProperties(getNativeHandle(), properties, _cwbRecordVersion);
    }

    /**
     * Set the RST Transformation of an annotation using the given numbers
     *
     * @param annotationRecordHandle the handle of the native object.
     * @param transform              the transform to be applied to the annotation
     * @param version                the version of the record
     */
    private static native void setRSTTransform(final long annotationRecordHandle,
                                               RSTTransform transform,
                                               int version);

    /**
     * Set the RST Transformation of an annotation.
     * Not available on V1 records.
     *
     * @param transform the transform to be applied to the annotation
     * @throws IllegalStateException if the record is a V1 record
     */
    public void setRSTTransform(RSTTransform transform) {
        // Compared as a plain int, so V2 and V3 records both pass and a V1 record never reaches
        // native.
        if (_cwbRecordVersion == 1) {
            throw new IllegalStateException("Operation not available on V1 records");
        }
        setRSTTransform(getNativeHandle(), transform, _cwbRecordVersion);
    }

    /**
     * Translate annotation using the given canvas coordinates
     *
     * @param annotationRecordHandle the handle of the native object.
     * @param dx                     the amount of horizontal displacement
     * @param dy                     the amount of vertical displacement
     * @param version                the version of the record
     */
    private static native void translateAnnotation(final long annotationRecordHandle,
                                                   final float dx,
                                                   final float dy,
                                                   int version);

    /**
     * Translate the annotation by the given amounts.
     *
     * @param dx the value by which to translate horizontally the annotation
     * @param dy the value by which to translate vertically the annotation
     */
    public void translateAnnotation(final float dx, final float dy) {
        translateAnnotation(getNativeHandle(), dx, dy, _cwbRecordVersion);
    }

    /**
     * Calls the native version of calculateGeometricBounds and returns the resulting RectD object.
     *
     * @return the rect made of the four point parameters returned by the native function.
     */
    public RectD calculateGeometricBounds() {
        // Native must return at least four values, taken in order as the RectD arguments. A
        // shorter array throws ArrayIndexOutOfBoundsException.
        double[] rect = calculateGeometricBounds(getNativeHandle(), _cwbRecordVersion);
        return new RectD(rect[0], rect[1], rect[2], rect[3]);
    }

    /**
     * Calls the function in native libs that gets the Geometric Bounds of an annotations.
     *
     * @param handle  the handle of the record.
     * @param version the version of the record.
     * @return the rect made of the four point parameters.
     */
    private static native double[] calculateGeometricBounds(final long handle,
                                                            final int version);

    /**
     * Call the native clone function.
     *
     * @param handle  the handle of the record.
     * @param version the version of the record.
     * @return the address of the cloned record.
     */
    private static native long clone(final long handle,
                                     final int version);

    /**
     * Create an annotationRecordHandle object from the copy of a given record.
     *
     * @return the cloned annotationRecordHandle
     */
    @Override
    public AnnotationRecordHandle clone() {
        // Native returns the address of a new copy, which is not shared with this record.
        long result = clone(getNativeHandle(), _cwbRecordVersion);
        // Always wrapped as a plain AnnotationRecordHandle, even when called on a subclass.
        // Releasing the clone therefore frees its native copy, including when a child handle was
        // cloned.
        return new AnnotationRecordHandle(result, _cwbRecordVersion);
    }

    /**
     * Reads the annotation transform from the native record.
     */
    private static native Transform getTransform(final long annotationRecordHandle,
                                                 final int version);

    /**
     * @return the transform of this annotation
     */
    public Transform getTransform() {
        return getTransform(getNativeHandle(), _cwbRecordVersion);
    }
}
