package com.norletor.userservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the sign-in app's AIDL callback (another app's interface) by which an app tells the
 * sign-in app it is ready for a user change.
 */
public interface IApplicationReady extends IInterface {
    void onReady() throws RemoteException;

    abstract class Stub extends Binder implements IApplicationReady {
        private static final String DESCRIPTOR = "com.norletor.userservice.IApplicationReady";
        static final int TRANSACTION_onReady = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IApplicationReady asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IApplicationReady) {
                return (IApplicationReady) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_onReady) {
                data.enforceInterface(DESCRIPTOR);
                onReady();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IApplicationReady {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onReady() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_onReady, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
