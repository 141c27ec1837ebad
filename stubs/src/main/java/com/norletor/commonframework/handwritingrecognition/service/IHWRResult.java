package com.norletor.commonframework.handwritingrecognition.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the board's handwriting service's AIDL callback (another app's interface) that
 * answers a request with success or an error text.
 */
public interface IHWRResult extends IInterface {
    void onSuccess() throws RemoteException;

    void onFail(String error) throws RemoteException;

    abstract class Stub extends Binder implements IHWRResult {
        private static final String DESCRIPTOR = "com.norletor.commonframework.handwritingrecognition.service.IHWRResult";
        static final int TRANSACTION_onSuccess = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onFail = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IHWRResult asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IHWRResult ? (IHWRResult) iin : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_onSuccess && code != TRANSACTION_onFail) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            if (code == TRANSACTION_onSuccess) {
                onSuccess();
            } else {
                onFail(data.readString());
            }
            return true;
        }

        private static class Proxy implements IHWRResult {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onSuccess() throws RemoteException {
                send(TRANSACTION_onSuccess, null);
            }

            @Override
            public void onFail(String error) throws RemoteException {
                send(TRANSACTION_onFail, error);
            }

            private void send(int code, String error) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (code == TRANSACTION_onFail) {
                        data.writeString(error);
                    }
                    mRemote.transact(code, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
