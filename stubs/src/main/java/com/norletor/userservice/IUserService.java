package com.norletor.userservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the sign-in app's user service AIDL (another app's interface): user info,
 * entitlements and user-change listeners. Answers come back through the listener callbacks. Only
 * a service in this process is reached: asInterface finds the local implementation or none.
 */
public interface IUserService extends IInterface {
    void addUserEntitlementListener(IUserEntitlementListener listener) throws RemoteException;

    void getUserEntitlement(IUserEntitlementListener listener, int timeoutMs) throws RemoteException;

    void getUserInfo(IUserInfoListener listener) throws RemoteException;

    void addUserChangeListener(IUserChangeListener listener, String packageName) throws RemoteException;

    void removeUserChangeListener(IUserChangeListener listener) throws RemoteException;

    abstract class Stub extends Binder implements IUserService {
        private static final String DESCRIPTOR = "com.norletor.userservice.IUserService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IUserService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IUserService ? (IUserService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
