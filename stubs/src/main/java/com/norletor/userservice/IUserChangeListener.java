package com.norletor.userservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the sign-in app's AIDL callback (another app's interface) that announces a sign-in
 * or sign-out; the app answers through the given IApplicationReady.
 */
public interface IUserChangeListener extends IInterface {
    void willSignOut(IApplicationReady readyCallback) throws RemoteException;

    void willSignIn(IApplicationReady readyCallback) throws RemoteException;

    abstract class Stub extends Binder implements IUserChangeListener {
        private static final String DESCRIPTOR = "com.norletor.userservice.IUserChangeListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
