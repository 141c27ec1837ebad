/*
 * Reads and writes the encoding format of a native snapshot-creator configuration, which the
 * constructor creates from a parent handle. Both accessors pass the EncodingFormat enum object
 * itself to or from native code, with no conversion on the Java side.
 */
package com.norletor.kappprotocol.core;

public class SnapshotCreatorConfiguratorBridge implements ISnapshotCreatorConfigurator {

    long _nativeHandle;

    public SnapshotCreatorConfiguratorBridge(long nativeHandle) {
        this._nativeHandle = createNativeHandle(nativeHandle);
    }

    public void dispose() {
        // Zeroing after the free lets dispose run again from finalize without a second free.
        if (_nativeHandle != 0) {
            freeNativeHandle(_nativeHandle);
            _nativeHandle = 0;
        }
    }
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        dispose();
    }

    @Override
    public void setEncodingFormat(EncodingFormat encodingFormat) {
        setEncodingFormat(_nativeHandle, encodingFormat);
    }

    @Override
    public EncodingFormat getEncodingFormat() {
        return getEncodingFormat(_nativeHandle);
    }

    static native long createNativeHandle(long nativeHandle);
    static native void freeNativeHandle(long handle);

    static native EncodingFormat getEncodingFormat(long nativeHandle);
    static native void setEncodingFormat(long nativeHandle, EncodingFormat encodingFormat);


}
