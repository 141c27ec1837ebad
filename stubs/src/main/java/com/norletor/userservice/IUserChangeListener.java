package com.norletor.userservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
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
        static final int TRANSACTION_willSignOut = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_willSignIn = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IUserChangeListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IUserChangeListener) {
                return (IUserChangeListener) iin;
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
                case TRANSACTION_willSignOut:
                    data.enforceInterface(DESCRIPTOR);
                    willSignOut(IApplicationReady.Stub.asInterface(data.readStrongBinder()));
                    return true;
                case TRANSACTION_willSignIn:
                    data.enforceInterface(DESCRIPTOR);
                    willSignIn(IApplicationReady.Stub.asInterface(data.readStrongBinder()));
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IUserChangeListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void willSignOut(IApplicationReady readyCallback) throws RemoteException {
                send(TRANSACTION_willSignOut, readyCallback);
            }

            @Override
            public void willSignIn(IApplicationReady readyCallback) throws RemoteException {
                send(TRANSACTION_willSignIn, readyCallback);
            }

            private void send(int code, IApplicationReady readyCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(readyCallback != null ? readyCallback.asBinder() : null);
                    mRemote.transact(code, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
