/*
 * Wraps a native annotation list handle and forwards its queries to static natives. The properties
 * list is fetched once and then kept, and the handle is freed through dispose or finalization.
 */
package com.norletor.bindings.whiteboard;

import java.util.ArrayList;

public class AnnotationListBridge implements IAnnotationList
{
    public AnnotationListBridge( long nativeHandle )
    {
        this._nativeHandle = nativeHandle;
    }

    protected void finalize() throws Throwable {
        super.finalize();
        dispose();
    }

    /**
     * Zeroing after the free makes a repeat dispose, or finalization after an explicit dispose, do
     * nothing.
     */
    public void dispose() {
        if(_nativeHandle != 0) {
            freeNativeHandle(_nativeHandle);
            _nativeHandle = 0;
        }
    }

    public long getNativeHandle() {
        return _nativeHandle;
    }

    @Override
    public boolean isOperationAvailable(int operationId) {
        return isOperationAvailable(_nativeHandle, operationId);
    }

    @Override
    public long size() {
        return size(_nativeHandle);
    }

    @Override
    public AnnotationBoundingRect getBoundingRect () {
        return getBoundingRect(_nativeHandle);
    }

    /**
     * On the first call this builds the list from native code; later calls return the same
     * ArrayList, so caller edits are shared and later native changes are not seen. A null result
     * is not kept, so the next call fetches again.
     */
    public ArrayList<IAnnotationProperties> getProperties () {
        if ( _annotation_properties == null )
            _annotation_properties = getAnnotationProperties(_nativeHandle);
        return _annotation_properties;
    }

    private static native void freeNativeHandle(long nativeHandle);
    private static native boolean isOperationAvailable(long nativeHandle, int operationId);
    private static native long size(long nativeHandle);
    private static native ArrayList<IAnnotationProperties> getAnnotationProperties(long nativeHandle);
    private static native AnnotationBoundingRect getBoundingRect(long nativeHandle);

    private long _nativeHandle = 0;
    private ArrayList<IAnnotationProperties> _annotation_properties;
}
