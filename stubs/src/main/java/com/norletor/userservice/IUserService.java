package com.norletor.userservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the sign-in app's user service AIDL (another app's interface): user info,
 * entitlements and user-change listeners. Answers come back through the listener callbacks.
 */
public interface IUserService extends IInterface {
    void addUserEntitlementListener(IUserEntitlementListener listener) throws RemoteException;

    void getUserEntitlement(IUserEntitlementListener listener, int timeoutMs) throws RemoteException;

    void getUserInfo(IUserInfoListener listener) throws RemoteException;

    void addUserChangeListener(IUserChangeListener listener, String packageName) throws RemoteException;

    void removeUserChangeListener(IUserChangeListener listener) throws RemoteException;

    abstract class Stub extends Binder implements IUserService {
        private static final String DESCRIPTOR = "com.norletor.userservice.IUserService";
        static final int TRANSACTION_addUserEntitlementListener = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getUserEntitlement = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getUserInfo = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_addUserChangeListener = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_removeUserChangeListener = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IUserService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IUserService) {
                return (IUserService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code < TRANSACTION_addUserEntitlementListener || code > TRANSACTION_removeUserChangeListener) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            IBinder listener = data.readStrongBinder();
            switch (code) {
                case TRANSACTION_addUserEntitlementListener:
                    addUserEntitlementListener(IUserEntitlementListener.Stub.asInterface(listener));
                    break;
                case TRANSACTION_getUserEntitlement:
                    getUserEntitlement(IUserEntitlementListener.Stub.asInterface(listener), data.readInt());
                    break;
                case TRANSACTION_getUserInfo:
                    getUserInfo(IUserInfoListener.Stub.asInterface(listener));
                    break;
                case TRANSACTION_addUserChangeListener:
                    addUserChangeListener(IUserChangeListener.Stub.asInterface(listener), data.readString());
                    break;
                default:
                    removeUserChangeListener(IUserChangeListener.Stub.asInterface(listener));
                    break;
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IUserService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void addUserEntitlementListener(IUserEntitlementListener listener) throws RemoteException {
                call(TRANSACTION_addUserEntitlementListener, listener, null, null);
            }

            @Override
            public void getUserEntitlement(IUserEntitlementListener listener, int timeoutMs) throws RemoteException {
                call(TRANSACTION_getUserEntitlement, listener, timeoutMs, null);
            }

            @Override
            public void getUserInfo(IUserInfoListener listener) throws RemoteException {
                call(TRANSACTION_getUserInfo, listener, null, null);
            }

            @Override
            public void addUserChangeListener(IUserChangeListener listener, String packageName) throws RemoteException {
                call(TRANSACTION_addUserChangeListener, listener, null, packageName);
            }

            @Override
            public void removeUserChangeListener(IUserChangeListener listener) throws RemoteException {
                call(TRANSACTION_removeUserChangeListener, listener, null, null);
            }

            private void call(int code, IInterface listener, Integer intArg, String stringArg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    if (intArg != null) {
                        data.writeInt(intArg);
                    }
                    if (stringArg != null) {
                        data.writeString(stringArg);
                    }
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
