/*
 * Wraps a native page record that holds an id, a title, a size, an optional page style id and
 * screen-shade settings (rectangle, visibility and brush). UUIDs cross to native code as two longs
 * (the high and low 64 bits) and are rebuilt with new UUID(msb, lsb). Rectangles cross as float
 * arrays in left, top, right, bottom order. The create overloads default the style to none and the
 * version to V1. Release frees the native page before the base release, and clone wraps a native
 * copy that has its own handle.
 */
package com.norletor.bindings.cwbdocument;

import android.graphics.RectF;
import com.norletor.cwbdocumentapi.CWBRecordType;
import com.norletor.cwbdocumentapi.SolidBrush;

import java.util.UUID;

public class PageRecordHandle extends RecordHandle{

    public PageRecordHandle(long nativeHandle) {
        this(nativeHandle, CWBRecordType.CWBRecordTypeV1);
    }
    public PageRecordHandle(long nativeHandle, CWBRecordType recordType) {
        super(nativeHandle, recordType);
    }

    /**
     * Used by clone to carry the int version over to the copy.
     */
    private PageRecordHandle(long nativeHandle, int cwbVersion){
        this(nativeHandle, CWBRecordType.fromVersion(cwbVersion));
    }

    @Override
    public void releaseNativeHandle() {
        releasePageRecordHandle(getNativeHandle(), _cwbRecordVersion);
        super.releaseNativeHandle();
    }

    private static native void releasePageRecordHandle(long nativeHandle, int cwbRecordVersion);

    public static PageRecordHandle create(UUID pageUUID, String title, int width, int height) {
        // Delegates with no style and a V1 record.
        return create(pageUUID, title, width, height, null,CWBRecordType.CWBRecordTypeV1);
    }

    public static PageRecordHandle create(UUID pageUUID, String title, int width, int height, CWBRecordType recordType) {
        return create(pageUUID, title, width, height, null, recordType);
    }

    /**
     * Splits both UUIDs into halves for the native call, which returns a complete handle object
     * rather than a raw long. A null pageUUID throws NullPointerException at
     * getMostSignificantBits.
     */
    public static PageRecordHandle create(UUID pageUUID, String title, int width, int height, UUID styleUUID, CWBRecordType recordType) {

        final long pageMsb = pageUUID.getMostSignificantBits();
        final long pageLsb = pageUUID.getLeastSignificantBits();
        final long safeStyleMSB;
        final long safeStyleLSB;
        // A missing style is sent as zero for both halves, the same encoding setPageStyleId uses
        // for null.
        if ( null != styleUUID ) {
            safeStyleMSB = styleUUID.getMostSignificantBits();
            safeStyleLSB = styleUUID.getLeastSignificantBits();
        } else {
            safeStyleMSB = 0;
            safeStyleLSB = 0;
        }

        return createPageRecord(pageMsb, pageLsb, title, width, height,
                safeStyleMSB, safeStyleLSB, recordType.getVersion());
    }

    private static native PageRecordHandle createPageRecord(long pageUUIDMSB, long pageUUIDLSB, String pageTitle, int pageWidth, int pageHeight,
                                                            long styleUUIDMSB, long styleUUIDLSB, int cwbRecordVers);

    public void setPageId(UUID uuid){
        // Unlike setPageStyleId, this has no null case, so a null uuid throws
        // NullPointerException.
        setPageUUID(getNativeHandle(), uuid.getMostSignificantBits(), uuid.getLeastSignificantBits(), _cwbRecordVersion);
    }

    public UUID getPageId(){
        // The two halves come from separate native calls. Example: msb 1 and lsb 2 give
        // 00000000-0000-0001-0000-000000000002.
        long msb = getPageUUIDMSB(getNativeHandle(), _cwbRecordVersion);
        long lsb = getPageUUIDLSB(getNativeHandle(), _cwbRecordVersion);
        return new UUID(msb, lsb);
    }

    private static native void setPageUUID(long nativeHandle, long msb, long lsb, int cwbRecordVersion);

    public void setPageTitle(String title){
        setPageRecordTitle(getNativeHandle(), title, _cwbRecordVersion);
    }

    public String getPageTitle(){
      return getPageRecordTitle(getNativeHandle(), _cwbRecordVersion);
    }

    private static native void setPageRecordTitle(long nativeHandle, String lpTitle, int cwbRecordVersion);

    public void setPageSize(int width, int height){
        setPageSize(getNativeHandle(), width, height, _cwbRecordVersion);
    }

    public int getPageWidth(){
        return getPageWidth(getNativeHandle(), _cwbRecordVersion);
    }

    public int getPageHeight(){
        return getPageHeight(getNativeHandle(), _cwbRecordVersion);
    }

    private static native void setPageSize(long nativeHandle, int width, int height, int cwbRecordVersion);

    public void setScreenShadeRect(RectF rect){
        // The field order here must match the index order that getScreenShadeRect reads back.
        float[]rectFloats = {rect.left, rect.top, rect.right, rect.bottom};
        setScreenShadeRect(getNativeHandle(), rectFloats, _cwbRecordVersion);
    }

    public RectF getScreenShadeRect(){
        float[] rectFloats = getScreenShadeRect(getNativeHandle(),_cwbRecordVersion);
        // Assumes the native array holds at least four floats, in left, top, right, bottom order.
        return new RectF(rectFloats[0], rectFloats[1], rectFloats[2], rectFloats[3]);
    }

    public void setScreenShadeVisible(boolean visible){
        setScreenShadeVisible(getNativeHandle(), visible, _cwbRecordVersion);
    }

    public boolean getScreenShadeVisible(){
        return getScreenShadeVisible(getNativeHandle(), _cwbRecordVersion);
    }

    public void setScreenShadeBrush(SolidBrush brush){
        setScreenShadeBrush(getNativeHandle(), brush, _cwbRecordVersion);
    }

    public SolidBrush getScreenShadeBrush(){
        return getScreenShadeBrush(getNativeHandle(), _cwbRecordVersion);
    }

    public void setPageStyleId(UUID uuid){
        long msb = 0;
        long lsb = 0;
        // A null uuid is sent as zero for both halves, the same as create with no style.
        if(uuid != null){
            msb = uuid.getMostSignificantBits();
            lsb = uuid.getLeastSignificantBits();
        }
        setPageStyleId(getNativeHandle(), msb, lsb, _cwbRecordVersion);
    }

    public UUID getPageStyleId(){
        long msb = getPageStyleIdMSB(getNativeHandle(), _cwbRecordVersion);
        long lsb = getPageStyleIdLSB(getNativeHandle(), _cwbRecordVersion);
        // Never returns null: halves of zero come back as new UUID(0, 0), not as null.
        return new UUID(msb, lsb);
    }

    private static native void setPageStyleId(long nativeHandle, long msb, long lsb, int cwbRecordVersion);

    private static native long getPageStyleIdMSB(long nativeHandle, int cwbRecordVersion);

    private static native long getPageStyleIdLSB(long nativeHandle, int cwbRecordVersion);

    private static native void setScreenShadeRect(long nativeHandle, float[] rect, int cwbRecordVersion);

    private static native float[] getScreenShadeRect(long nativeHandle, int cwbRecordVersion);

    private static native void setScreenShadeVisible(long nativeHandle, boolean isVisible, int cwbRecordVersion);

    private static native boolean getScreenShadeVisible(long nativeHandle, int cwbRecordVersion);

    private static native void setScreenShadeBrush(long nativeHandle, SolidBrush brush, int cwbRecordVersion);

    private static native SolidBrush getScreenShadeBrush(long nativeHandle, int cwbRecordVersion);

    private static native String getPageRecordTitle(long nativeHandle, int cwbRecordVersion);

    private static native int getPageWidth(long nativeHandle, int cwbRecordVersion);

    private static native int getPageHeight(long nativeHandle, int cwbRecordVersion);

    private static native long getPageUUIDMSB(long nativeHandle, int cwbRecordVersion);

    private static native long getPageUUIDLSB(long nativeHandle, int cwbRecordVersion);

    /**
     * Creates a copy of the native page record.
     * @return handle wrapping the copied page
     */
    @Override
    public PageRecordHandle clone(){
        // Wraps the native copy's handle at this page's version through the private int
        // constructor.
        return new PageRecordHandle(clone(getNativeHandle(), _cwbRecordVersion), _cwbRecordVersion);
    }

    private static native long clone(long nativeHandle, int cwbRecordVersion);
}
