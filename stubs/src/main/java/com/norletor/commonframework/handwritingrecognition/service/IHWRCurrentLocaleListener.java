package com.norletor.commonframework.handwritingrecognition.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the board's handwriting service's AIDL listener (another app's interface) told the
 * name of the new current language.
 */
public interface IHWRCurrentLocaleListener extends IInterface {
    void onChange(String locale) throws RemoteException;

    abstract class Stub extends Binder implements IHWRCurrentLocaleListener {
        private static final String DESCRIPTOR = "com.norletor.commonframework.handwritingrecognition.service.IHWRCurrentLocaleListener";
        static final int TRANSACTION_onChange = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IHWRCurrentLocaleListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IHWRCurrentLocaleListener ? (IHWRCurrentLocaleListener) iin : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_onChange) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            onChange(data.readString());
            return true;
        }

        private static class Proxy implements IHWRCurrentLocaleListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onChange(String locale) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(locale);
                    mRemote.transact(TRANSACTION_onChange, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
