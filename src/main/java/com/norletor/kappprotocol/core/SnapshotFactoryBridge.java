/*
 * Owns a native snapshot factory and hands out, on demand, one loader, one creator and one creator
 * configurator, each built from the factory's handle. The factory keeps each child in a field and
 * returns the same instance on later calls, so the children share the factory's lifetime. dispose
 * releases every created child before it frees the factory handle.
 */
package com.norletor.kappprotocol.core;

/**
 * SnapshotFactoryBridge
 */

public class SnapshotFactoryBridge implements ISnapshotFactory {

    /**
     * Each of these three fields is null until its getter first runs, and dispose resets it to
     * null.
     */
    SnapshotLoaderBridge _snapshotLoader;
    SnapshotCreatorBridge _snapshotCreator;
    SnapshotCreatorConfiguratorBridge _snapshotCreatorConfigurator;
    long _nativeHandle = 0;

    public SnapshotFactoryBridge() {
        this._nativeHandle = createNativeHandle();
    }

    public void dispose() {
        if (_snapshotLoader != null) {
            _snapshotLoader.dispose();
            _snapshotLoader = null;
        }

        if (_snapshotCreator != null) {
            _snapshotCreator.dispose();
            _snapshotCreator = null;
        }

        if (_snapshotCreatorConfigurator != null) {
            _snapshotCreatorConfigurator.dispose();
            _snapshotCreatorConfigurator = null;
        }

        // The factory handle is freed last, after every child built from it.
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
    public ISnapshotLoader getLoader() {
        if (_snapshotLoader == null) {
            _snapshotLoader = new SnapshotLoaderBridge(_nativeHandle);
        }
        return _snapshotLoader;
    }

    @Override
    public ISnapshotCreator getCreator() {
        if (_snapshotCreator == null) {
            _snapshotCreator = new SnapshotCreatorBridge(_nativeHandle);
        }
        return _snapshotCreator;
    }

    @Override
    public ISnapshotCreatorConfigurator getCreatorConfigurator() {
        if (_snapshotCreatorConfigurator == null) {
            _snapshotCreatorConfigurator = new SnapshotCreatorConfiguratorBridge(_nativeHandle);
        }
        return _snapshotCreatorConfigurator;
    }


    static native long createNativeHandle();
    static native void freeNativeHandle(long handle);
}
