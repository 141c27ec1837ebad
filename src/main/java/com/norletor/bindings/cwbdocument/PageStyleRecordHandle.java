/*
 * Wraps a native page style record that holds a style id and a background brush. The id crosses to
 * native code as two longs and is rebuilt from them on read. create splits the given UUID and lets
 * native code build the handle object at the requested version. Release frees the native style
 * before the base release, and clone wraps a native copy at the same version.
 */
package com.norletor.bindings.cwbdocument;

import com.norletor.cwbdocumentapi.Brush;
import com.norletor.cwbdocumentapi.CWBRecordType;

import java.util.UUID;

public class PageStyleRecordHandle extends RecordHandle{

    public PageStyleRecordHandle(long nativeHandle) {
        this(nativeHandle, CWBRecordType.CWBRecordTypeV1);
    }
    public PageStyleRecordHandle(long nativeHandle, CWBRecordType recordType) {
        super(nativeHandle, recordType);
    }

    private PageStyleRecordHandle(long nativeHandle, int cwbVersion){
        this(nativeHandle, CWBRecordType.fromVersion(cwbVersion));
    }

    /**
     * Unlike PageRecordHandle.create, there is no null default here: a null pageStyleUUID throws
     * NullPointerException. The brush is passed to native code unchanged.
     */
    public static PageStyleRecordHandle create(UUID pageStyleUUID, Brush backgroundBrush, CWBRecordType recordType) {

        final long pageStyleMsb = pageStyleUUID.getMostSignificantBits();
        final long pageStyleLsb = pageStyleUUID.getLeastSignificantBits();

        return createPageStyleRecord(pageStyleMsb, pageStyleLsb, backgroundBrush,
                recordType.getVersion());
    }

    @Override
    public void releaseNativeHandle() {
        releasePageStyleRecordHandle(getNativeHandle(), _cwbRecordVersion);
        super.releaseNativeHandle();
    }

    public void setPageStyleId(UUID directoryID)
    {
        // A null id throws NullPointerException before the native call.
        setPageStyleUUID(getNativeHandle(), directoryID.getMostSignificantBits(), directoryID.getLeastSignificantBits(), _cwbRecordVersion);
    }

    public UUID getPageStyleId(){
        long msb = getPageStyleIdMSB(getNativeHandle(), _cwbRecordVersion);
        long lsb = getPageStyleIdLSB(getNativeHandle(), _cwbRecordVersion);
        return new UUID(msb, lsb);
    }

    public void setBackgroundBrush(Brush brush) {
        setBackgroundBrush(getNativeHandle(), brush, _cwbRecordVersion);
    }

    public Brush getBackgroundBrush(){
        return getBackgroundBrush(getNativeHandle(),_cwbRecordVersion);
    }

    private static native void releasePageStyleRecordHandle(long nativeHandle, int cwbRecordVersion);

    private static native PageStyleRecordHandle createPageStyleRecord(long pageStyleUUIDMSB, long pageStyleUUIDLSB, Brush backGroundBrush, int cwbRecordVers);

    private static native long getPageStyleIdMSB(long nativeHandle, int cwbRecordVersion);

    private static native long getPageStyleIdLSB(long nativeHandle, int cwbRecordVersion);

    private static native void setPageStyleUUID(long nativeHandle, long msb, long lsb, int cwbRecordVersion);

    private static native void setBackgroundBrush(long nativeHandle, Brush brush, int _cwbRecordVersion);

    private static native Brush getBackgroundBrush(long nativeHandle, int _cwbRecordVersion);

    private static native long clone(long nativeHandle, int cwbRecordVersion);

    @Override
    public PageStyleRecordHandle clone(){
        // The copy gets a new native pointer; the private int constructor gives it this record's
        // version.
        long newPtr = clone(getNativeHandle(), _cwbRecordVersion);
        return new PageStyleRecordHandle(newPtr, _cwbRecordVersion);
    }
}
