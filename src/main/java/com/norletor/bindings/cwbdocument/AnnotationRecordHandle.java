/*
 * Wraps a native annotation record behind a long handle. Each accessor forwards to a static native
 * function with the current handle and the record version _cwbRecordVersion inherited from
 * RecordHandle. Every public method reads the handle through getNativeHandle at call time, so it
 * acts on whatever record the handle points to then. releaseNativeHandle frees the native
 * annotation before the base class runs its own release. clone asks native code for a copy and
 * wraps the new handle at the same version.
 */
package com.norletor.bindings.cwbdocument;

import com.norletor.smartgraphictypes.RSTTransform;
import com.norletor.smartgraphictypes.RectD;
import com.norletor.smartgraphictypes.Transform;
import com.norletor.cwbdocumentapi.CWBRecordType;

import java.util.Map;
import java.util.UUID;

public class AnnotationRecordHandle extends RecordHandle {

        public AnnotationRecordHandle(long nativeHandle, CWBRecordType recordType) {
        super(nativeHandle, recordType);
    }

    public AnnotationRecordHandle(long nativeHandle){
        this(nativeHandle, CWBRecordType.CWBRecordTypeV1);
    }

    /**
     * Used by clone to turn the stored int version back into a CWBRecordType for the copy.
     */
    private AnnotationRecordHandle(long nativeHandle, int cwbVersion){
        this(nativeHandle, CWBRecordType.fromVersion(cwbVersion));
    }

    /**
     * The bounds are plus and minus (2^53 − 1). Every long in that range converts to a double and
     * back without loss, which keeps the double and long z-index accessors consistent inside it.
     * These fields are not final, so any code can reassign them.
     */
    public static long Z_INDEX_MAX_V3 = 9007199254740991L;
    public static long Z_INDEX_MIN_V3 = -9007199254740991L;

    @Override
    public void releaseNativeHandle() {
        // Frees the native annotation with the current handle before delegating to the base class.
        releaseAnnotationRecordHandle(getNativeHandle(), _cwbRecordVersion);
        super.releaseNativeHandle();
    }

    private static native void releaseAnnotationRecordHandle(long nativeHandle, int cwbRecordVersion);

    public UUID getId(){
        return getId(getNativeHandle(), _cwbRecordVersion);
    }

    /**
     * Set the UUID of the native annotation.
     * @param uuid the new id
     */
    public void setId(UUID uuid){
        // Passes the UUID in its standard string form; a null uuid throws NullPointerException
        // before the native call.
        setId(getNativeHandle(), uuid.toString(), _cwbRecordVersion);
    }

    private static native void setId(long nativeHandle, String uuid, int cwbRecordVersion);


    private static native UUID getId(long nativeHandle, int cwbRecordVersion);



    /**
     * Both the double and the long accessors below read and write the z-index of the same native
     * record.
     */
    public double getZIndex(){
        return getZIndex(getNativeHandle(), _cwbRecordVersion);
    }

    private static native double getZIndex(long nativeHandle, int cwbRecordVersion);

    public void setZIndex(double zIndex){
        setZIndex(getNativeHandle(), zIndex, _cwbRecordVersion);
    }

    private static native void setZIndex(long nativeHandle, double zIndex, int cwbRecordVersion);

    public long getZIndexLong(){
        return getZIndexLong(getNativeHandle(), _cwbRecordVersion);
    }

    private static native long getZIndexLong(long nativeHandle, int cwbRecordVersion);

    public void setZIndexLong(long zIndex){
        setZIndexLong(getNativeHandle(), zIndex, _cwbRecordVersion);
    }

    private static native void setZIndexLong(long nativeHandle, long zIndex, int cwbRecordVersion);

    public boolean isLocked() {
       // Any non-zero lock state counts as locked. For example, LOCK_PERMANENT (0x40) on its own
       // returns true even though it lies outside LOCK_ALL (0x1f).
       return (getLockState(getNativeHandle(), _cwbRecordVersion) != 0);
    }

    public int getLockState() {
       return getLockState(getNativeHandle(), _cwbRecordVersion);
    }

    public void setLockState(int lockState) {
        setLockState(getNativeHandle(), lockState, _cwbRecordVersion);
    }

    private static native void setLockState(long nativeHandle, int lockState, int cwbRecordVersion);

    public boolean isInfiniteCloner() {
       return isInfiniteCloner(getNativeHandle(), _cwbRecordVersion);
    }

    public void setInfiniteCloner(boolean infiniteCloner) {
        setInfiniteCloner(getNativeHandle(), infiniteCloner, _cwbRecordVersion);
    }

    public void lockRotation(){
        lockRotation(getNativeHandle(), _cwbRecordVersion);
    }

    private static native boolean isInfiniteCloner(long nativeHandle, int cwbRecordVersion);
    private static native void setInfiniteCloner(long nativeHandle, boolean infiniteCloner, int cwbRecordVersion);
    private static native void lockRotation(long nativeHandle, int cwbRecordVersion);
    private static native int getLockState(long nativeHandle, int cwbRecordVersion);

    public Map<String, String> getProperties(){
        return getProperties(getNativeHandle(), _cwbRecordVersion);
    }

    private static native Map<String, String> getProperties(long nativeHandle, int cwbRecordVersion);

    public void setProperties(Map<String, String> inMap){
        setProperties(getNativeHandle(), inMap, _cwbRecordVersion);
    }

    private static native void setProperties(long nativeHandle, Map<String, String> inMap, int cwbRecordVersion);

    public Transform getTransform(){
        return getTransform(getNativeHandle(), _cwbRecordVersion);
    }

    private static native Transform getTransform(long nativeHandle, int cwbRecordVersion);

    public void setRSTTransform(RSTTransform rSTTransform)
    {
        // V1 records are rejected in Java before the native layer is reached; every other version
        // is passed through unchanged.
        if(_cwbRecordVersion == 1){
            throw new IllegalStateException("Operation not available on V1 records");
        }
        setRSTTransform(getNativeHandle(), rSTTransform, _cwbRecordVersion);
    }

    private static native void setRSTTransform(long nativeHandle, RSTTransform rSTTransform, int cwbRecordVersion);

    /**
     * Translates an annotation by a specified x,y distance
     * @param x the x translation
     * @param y the y translation
     */
    public void translateAnnotation(float x, float y){
        translateAnnotation(getNativeHandle(), x, y, _cwbRecordVersion);
    }

    private static native void translateAnnotation(long nativeHandle, float x, float y, int cwbRecordVersion);

    /**
     * Calculates and returns the geometric bounds of the native annotation.
     * @return rectangle built from the left, top, right and bottom values of the bounds
     */
    public RectD calculateGeometricBounds(){
        double[] result = calculateGeometricBounds(getNativeHandle(), _cwbRecordVersion);
        // The native array is read as left, top, right, bottom, so it must have at least four
        // elements.
        return new RectD(result[0], result[1], result[2], result[3]);
    }

    private static native double[] calculateGeometricBounds(long nativeHandle, int cwbRecordVersion);

    /**
     * Creates a copy of the native annotation.
     * @return handle wrapping the copied annotation
     */
    @Override
    public AnnotationRecordHandle clone(){
        // The native copy gets its own handle, and the returned wrapper keeps this record's
        // version through the private int constructor.
        long nativeHandle = clone(getNativeHandle(), _cwbRecordVersion);
      return new AnnotationRecordHandle(nativeHandle, _cwbRecordVersion);
    }

    private static native long clone(long nativeHandle, int cwbRecordVersion);
}
