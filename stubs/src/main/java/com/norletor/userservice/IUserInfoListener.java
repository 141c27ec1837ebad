package com.norletor.userservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the sign-in app's AIDL callback (another app's interface) that answers a user info
 * request.
 */
public interface IUserInfoListener extends IInterface {
    void onUserSuccess(String userId, String firstName, String middleName, String lastName, String email)
            throws RemoteException;

    void onUserFailed(String error) throws RemoteException;

    abstract class Stub extends Binder implements IUserInfoListener {
        private static final String DESCRIPTOR = "com.norletor.userservice.IUserInfoListener";
        static final int TRANSACTION_onUserSuccess = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onUserFailed = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IUserInfoListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IUserInfoListener) {
                return (IUserInfoListener) iin;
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
                case TRANSACTION_onUserSuccess:
                    data.enforceInterface(DESCRIPTOR);
                    onUserSuccess(data.readString(), data.readString(), data.readString(), data.readString(),
                            data.readString());
                    return true;
                case TRANSACTION_onUserFailed:
                    data.enforceInterface(DESCRIPTOR);
                    onUserFailed(data.readString());
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IUserInfoListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onUserSuccess(String userId, String firstName, String middleName, String lastName,
                                      String email) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(userId);
                    data.writeString(firstName);
                    data.writeString(middleName);
                    data.writeString(lastName);
                    data.writeString(email);
                    mRemote.transact(TRANSACTION_onUserSuccess, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onUserFailed(String error) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(error);
                    mRemote.transact(TRANSACTION_onUserFailed, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
