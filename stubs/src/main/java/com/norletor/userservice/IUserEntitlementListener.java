package com.norletor.userservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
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
        static final int TRANSACTION_onUserEntitlementSuccess = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onUserEntitlementFailed = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IUserEntitlementListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IUserEntitlementListener) {
                return (IUserEntitlementListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onUserEntitlementSuccess:
                    data.enforceInterface(DESCRIPTOR);
                    onUserEntitlementSuccess(data.readInt() != 0 ? UserEntitlement.CREATOR.createFromParcel(data) : null);
                    return true;
                case TRANSACTION_onUserEntitlementFailed:
                    data.enforceInterface(DESCRIPTOR);
                    onUserEntitlementFailed(data.readInt());
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IUserEntitlementListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onUserEntitlementSuccess(UserEntitlement userEntitlement) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (userEntitlement != null) {
                        data.writeInt(1);
                        userEntitlement.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_onUserEntitlementSuccess, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onUserEntitlementFailed(int errorCode) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(errorCode);
                    mRemote.transact(TRANSACTION_onUserEntitlementFailed, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
