package com.norletor.userservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the sign-in app's AIDL callback (another app's interface) that answers an
 * entitlement request: the entitlement, or an error code.
 */
public interface IUserEntitlementListener extends IInterface {
    void onUserEntitlementSuccess(UserEntitlement userEntitlement) throws RemoteException;

    void onUserEntitlementFailed(int errorCode) throws RemoteException;

    abstract class Stub extends Binder implements IUserEntitlementListener {
        private static final String DESCRIPTOR = "com.norletor.userservice.IUserEntitlementListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
