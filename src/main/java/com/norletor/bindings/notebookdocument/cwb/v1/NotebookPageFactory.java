package com.norletor.bindings.notebookdocument.cwb.v1;

import android.graphics.RectF;

import com.norletor.bindings.notebookdocument.NotebookAdapter;
import com.norletor.bindings.notebookdocument.common.v1.WebRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Wraps a native page factory handle. close() frees it, and it is idempotent. Getters pass the
 * handle without checking it, so after close they pass 0.
 */
public class NotebookPageFactory implements CWBPageFactory
{
    static { com.norletor.bindings.CwbBindings.initialize(); }
    // Create a NotebookPageFactory without a NotebookAdaper model.
    // A NotebookPageFactory can create page records from a CWB page.
    public NotebookPageFactory() {
        // Empty lists: no backreference properties and no supported widgets.
        _nativeHandle = initialize(new ArrayList<>(), new ArrayList<>());
    }

    public NotebookPageFactory(NotebookAdapter.Options options) {
        // Passes the option lists themselves. Nothing is copied on the Java side.
        _nativeHandle =
            initialize(
                options.enableBackreferenceProperties,
                options.supportedWidgets);
    }

    @Override
    public void close() {
        // The zero check makes a second close a no-op instead of a second destroy.
        if (_nativeHandle != 0) {
            destroy(_nativeHandle);
            _nativeHandle = 0;
        }
    }

    @Override
    public long getNativeHandle() {
        // Returns 0 once close() has run.
        return _nativeHandle;
    }

    /**
     * Returns last occurred error if any.
     */
    @Override
    public String getLastError() {
        return getLastError(_nativeHandle);
    }

    /**
     * Get the id of the page.
     */
    @Override
    public UUID getPageId() {
        // UUID.fromString throws IllegalArgumentException if the native page id is malformed.
        return UUID.fromString(getCWBPageId(_nativeHandle));
    }

    /**
     * Get the title of the page.
     */
    @Override
    public String getTitle() {
        return getPageTitle(_nativeHandle);
    }

    /**
     * Return the page width.
     */
    @Override
    public int getWidth() {
        return getPageWidth(_nativeHandle);
    }

    /**
     * Return the page height.
     */
    @Override
    public int getHeight() {
        return getPageHeight(_nativeHandle);
    }

    /**
     * Returns the page record for the content in the page.
     */
    @Override
    public long getPageRecord() {
        return getPageRecord(_nativeHandle);
    }

    /**
     * Returns the style record for the content in the page.
     */
    @Override
    public long getPageStyleRecord() {
        return getPageStyleRecord(_nativeHandle);
    }

    /**
     * Get the page style record id.
     */
    @Override
    public UUID getPageStyleRecordId() {
        return UUID.fromString(getPageStyleRecordId(_nativeHandle));
    }

    /**
     * Returns a list of pointers to the background records that have been created by the factory,
     * transferring ownership from native code to the caller.
     */
    @Override
    public long[] takeOwnershipBackgroundRecords() {
        // After this call the caller is responsible for the returned record pointers.
        return takeOwnershipBackgroundRecords(_nativeHandle);
    }

    /**
     * Returns a list of pointers to the foreground records that have been created by the factory,
     * transferring ownership from native code to the caller.
     */
    @Override
    public long[] takeOwnershipForegroundRecords() {
        return takeOwnershipForegroundRecords(_nativeHandle);
    }

    /**
     * Transfers ownership of the web records created by the native factory to the caller.
     */
    @Override
    public WebRecord[] takeOwnershipWebRecords() {
        return takeOwnershipWebRecords(_nativeHandle);
    }

    /**
     * Transfers ownership of the map of unsupported features collected by the native factory to the caller.
     */
    @Override
    public Map<String, Integer> takeOwnershipUnsupportedFeatures() {
        return takeOwnershipUnsupportedFeatures(_nativeHandle);
    }

    /**
     * Get the notebook page id.
     */
    @Override
    public String getNotebookPageId() {
        return getNotebookPageId(_nativeHandle);
    }

    /**
     * Get the number of unsupported annotations
     */
    @Override
    public int getUnsupportedAnnotationCount() {
        return getUnsupportedAnnotationCount(_nativeHandle);
    }

    /**
     * Get the viewport geometry of the page
     */
    @Override
    public RectF getViewport() {
        return getViewport(_nativeHandle);
    }

    /**
     * Get boundaries of a rectangle occupied by page contents
     */
    @Override
    public RectF getCanvasBounds() {
        return getCanvasBounds(_nativeHandle);
    }

    private static native long initialize(List<Integer> enableBackreferenceProperties, List<String> supportedWidgets );
    private static native void destroy(long handle );
    private static native String getLastError(long handle );
    private static native String getCWBPageId(long nativeCwbPageFactoryHandle );
    private static native String getPageTitle(long nativeCwbPageFactoryHandle );
    private static native int getPageWidth(long nativeCwbPageFactoryHandle );
    private static native int getPageHeight(long nativeCwbPageFactoryHandle );
    private static native long getPageRecord(long handle );
    private static native long getPageStyleRecord(long handle );
    private static native String getPageStyleRecordId(long nativeCwbPageFactoryHandle );
    private static native long[] takeOwnershipBackgroundRecords(long handle );
    private static native long[] takeOwnershipForegroundRecords(long handle );
    private static native WebRecord[] takeOwnershipWebRecords(long handle);
    private static native Map<String, Integer> takeOwnershipUnsupportedFeatures(long handle);
    private static native String getNotebookPageId(long handle);
    private static native int getUnsupportedAnnotationCount(long handle);
    private static native RectF getViewport(long handle);
    private static native RectF getCanvasBounds(long handle);

    private long _nativeHandle;
}
