/*
 * Wraps a native key/value property set that carries an id. Lookups, key checks and full copies
 * are forwarded to static natives, and the handle is freed on dispose or finalization.
 */
package com.norletor.bindings.whiteboard;

import java.util.Map;
import java.util.UUID;

public class AnnotationPropertiesBridge implements IAnnotationProperties {

    public AnnotationPropertiesBridge(long nativeHandle) {
        _nativeHandle = nativeHandle;
    }

    protected void finalize() throws Throwable {
        super.finalize();
        dispose();
    }

    public void dispose() {
        if(_nativeHandle != 0) {
            freeNativeHandle(_nativeHandle);
            _nativeHandle = 0;
        }
    }

    /**
     * Parses the native id string into a UUID on the first call and caches it. If UUID.fromString
     * throws IllegalArgumentException, nothing is cached, so the next call tries again.
     */
    @Override
    public UUID id() {
       if ( _id == null) {
           String id = id(_nativeHandle);
           _id = UUID.fromString(id);
       }
       return _id;
    }

    @Override
    public boolean keyExists(String key) {
        return keyExists(_nativeHandle, key);
    }

    public String getValue(String key) {
        return getValue(_nativeHandle, key);
    }

    public Map<String,String> getCopy(){
        return getCopy(_nativeHandle);
    }

    private static native String id(long nativeHandle);
    private static native boolean keyExists(long nativeHandle, String key);
    private static native String getValue(long nativeHandle, String key);
    private static native Map<String, String> getCopy(long nativeHandle);

    private static native void freeNativeHandle(long nativeHandle);
    private UUID _id;
    private long _nativeHandle = 0;
}
