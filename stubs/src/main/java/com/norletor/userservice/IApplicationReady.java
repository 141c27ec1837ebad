package com.norletor.userservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the sign-in app's AIDL callback (another app's interface) by which an app tells the
 * sign-in app it is ready for a user change.
 */
public interface IApplicationReady extends IInterface {
    void onReady() throws RemoteException;

    abstract class Stub extends Binder implements IApplicationReady {
        private static final String DESCRIPTOR = "com.norletor.userservice.IApplicationReady";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
