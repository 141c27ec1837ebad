/*
 * Configures a native workspace object created from a parent handle: its role, its bounds, a
 * predicate that checks supported bounds, and a request to the peer to update workspace
 * attributes. setRole and setSupportedWorkspaceBoundsCheckingPredicate return this so calls can be
 * chained. setWorkspaceBounds returns the native boolean result instead.
 */
package com.norletor.kappprotocol.core;

import android.graphics.Rect;

import com.norletor.kappprotocol.core.WorkspaceAttributes.Role;

import java.util.concurrent.Future;

class WorkspaceConfiguratorBridge implements IWorkspaceConfigurator {

    long _nativeHandle = 0;





    public WorkspaceConfiguratorBridge(long nativeHandle) {
        this._nativeHandle = createNativeHandle(nativeHandle);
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
    public Role getRole() {
        return getRole(_nativeHandle);
    }

    @Override
    public IWorkspaceConfigurator setRole(Role role) {
        setRole(_nativeHandle, role);
        return this;
    }

    @Override
    public boolean setWorkspaceBounds(Rect workspaceBounds) {
        return setWorkspaceBounds(_nativeHandle, workspaceBounds);
    }

    @Override
    public IWorkspaceConfigurator setSupportedWorkspaceBoundsCheckingPredicate(IWorkspaceBoundsCheckingPredicate supportedViewportBoundsCheckingPredicate) {
        // The predicate object is passed to native code as is; this class keeps no Java reference
        // to it.
        setSupportedWorkspaceBoundsCheckingPredicate(_nativeHandle, supportedViewportBoundsCheckingPredicate);
        return this;
    }

    @Override
    public Future<Boolean> requestPeerToUpdateWorkspaceAttributes() {
        // The native call returns a handle for the pending result. It is wrapped in a
        // NativeFutureBooleanBridge, which then owns the handle and frees it on dispose or
        // finalization.
        long nativeHandle = requestPeerToUpdateWorkspaceAttributes(_nativeHandle);
        return new NativeFutureBooleanBridge(nativeHandle);
    }


    static native long createNativeHandle(long nativeHandle);
    static native void freeNativeHandle(long handle);


    static native Role getRole(long nativeHandle);
    static native void setRole(long nativeHandle, Role role);
    static native boolean setWorkspaceBounds(long nativeHandle, Rect workspaceBounds);
    static native void setSupportedWorkspaceBoundsCheckingPredicate(long nativeHandle, IWorkspaceBoundsCheckingPredicate predicate);
    static native long requestPeerToUpdateWorkspaceAttributes(long nativeHandle);
}
