/*
 * Registers and unregisters two kinds of workspace listeners on a native event source that the
 * constructor creates from a parent handle. The addListener and removeListener overloads are
 * chosen by the listener's static type. Viewport update request listeners and attributes changed
 * listeners go to separate native methods.
 */
package com.norletor.kappprotocol.core;

class WorkspaceEventSourceBridge implements IWorkspaceEventSource {

    long _nativeHandle = 0;
    public WorkspaceEventSourceBridge(long nativeHandle) {
        this._nativeHandle = createNativeHandle (nativeHandle);
    }

    public void dispose() {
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
    public void addListener(IWorkspaceViewportUpdateRequestListener listener) {
        // The listener object goes to native code as is; this class keeps no Java list of
        // listeners and adds no duplicate checks of its own.
        addWorkspaceViewportUpdateRequestListener(_nativeHandle, listener);
    }

    @Override
    public void removeListener(IWorkspaceViewportUpdateRequestListener listener) {
        removeWorkspaceViewportUpdateRequestListener(_nativeHandle, listener);
    }

    /**
     * An object implementing both listener interfaces needs a cast to pick an overload, since the
     * call is otherwise ambiguous at compile time.
     */
    @Override
    public void addListener(IWorkspaceAttributesChangedListener listener) {
        addWorkspaceAttributesChangedListener(_nativeHandle, listener);
    }

    @Override
    public void removeListener(IWorkspaceAttributesChangedListener listener) {
        removeWorkspaceAttributesChangedListener(_nativeHandle, listener);
    }



    static native long createNativeHandle(long nativeHandle);
    static native void freeNativeHandle(long handle);
    static native void addWorkspaceViewportUpdateRequestListener(long nativeHandle, IWorkspaceViewportUpdateRequestListener listener);
    static native void removeWorkspaceViewportUpdateRequestListener(long nativeHandle, IWorkspaceViewportUpdateRequestListener listener);
    static native void addWorkspaceAttributesChangedListener(long nativeHandle, IWorkspaceAttributesChangedListener listener);
    static native void removeWorkspaceAttributesChangedListener(long nativeHandle, IWorkspaceAttributesChangedListener listener);

}
