package com.norletor.commonframework.handwritingrecognition.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the board's handwriting service AIDL (another app's interface): the current
 * language and the text assets installed per language. Answers come back through the callbacks.
 */
public interface IHWRService extends IInterface {
    void installTextAssets(String locale, IHWRBundleResult result) throws RemoteException;

    void uninstallTextAssets(String locale, IHWRResult result) throws RemoteException;

    void listTextAssets(IHWRBundleResult result) throws RemoteException;

    void getCurrentLocale(IHWRBundleResult result) throws RemoteException;

    void setCurrentLocale(String locale, IHWRResult result) throws RemoteException;

    void addCurrentLocaleListener(IHWRCurrentLocaleListener listener) throws RemoteException;

    void getLocalTextDataPath(String locale, IHWRBundleResult result) throws RemoteException;

    abstract class Stub extends Binder implements IHWRService {
        private static final String DESCRIPTOR = "com.norletor.commonframework.handwritingrecognition.service.IHWRService";
        static final int TRANSACTION_installTextAssets = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_uninstallTextAssets = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_listTextAssets = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getCurrentLocale = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_setCurrentLocale = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_addCurrentLocaleListener = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getLocalTextDataPath = IBinder.FIRST_CALL_TRANSACTION + 6;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IHWRService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IHWRService ? (IHWRService) iin : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code < TRANSACTION_installTextAssets || code > TRANSACTION_getLocalTextDataPath) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            // Every call carries a language name (null where it has none) and then its callback.
            String locale = data.readString();
            IBinder callback = data.readStrongBinder();
            switch (code) {
                case TRANSACTION_installTextAssets:
                    installTextAssets(locale, IHWRBundleResult.Stub.asInterface(callback));
                    break;
                case TRANSACTION_uninstallTextAssets:
                    uninstallTextAssets(locale, IHWRResult.Stub.asInterface(callback));
                    break;
                case TRANSACTION_listTextAssets:
                    listTextAssets(IHWRBundleResult.Stub.asInterface(callback));
                    break;
                case TRANSACTION_getCurrentLocale:
                    getCurrentLocale(IHWRBundleResult.Stub.asInterface(callback));
                    break;
                case TRANSACTION_setCurrentLocale:
                    setCurrentLocale(locale, IHWRResult.Stub.asInterface(callback));
                    break;
                case TRANSACTION_addCurrentLocaleListener:
                    addCurrentLocaleListener(IHWRCurrentLocaleListener.Stub.asInterface(callback));
                    break;
                default:
                    getLocalTextDataPath(locale, IHWRBundleResult.Stub.asInterface(callback));
                    break;
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IHWRService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void installTextAssets(String locale, IHWRBundleResult result) throws RemoteException {
                call(TRANSACTION_installTextAssets, locale, result);
            }

            @Override
            public void uninstallTextAssets(String locale, IHWRResult result) throws RemoteException {
                call(TRANSACTION_uninstallTextAssets, locale, result);
            }

            @Override
            public void listTextAssets(IHWRBundleResult result) throws RemoteException {
                call(TRANSACTION_listTextAssets, null, result);
            }

            @Override
            public void getCurrentLocale(IHWRBundleResult result) throws RemoteException {
                call(TRANSACTION_getCurrentLocale, null, result);
            }

            @Override
            public void setCurrentLocale(String locale, IHWRResult result) throws RemoteException {
                call(TRANSACTION_setCurrentLocale, locale, result);
            }

            @Override
            public void addCurrentLocaleListener(IHWRCurrentLocaleListener listener) throws RemoteException {
                call(TRANSACTION_addCurrentLocaleListener, null, listener);
            }

            @Override
            public void getLocalTextDataPath(String locale, IHWRBundleResult result) throws RemoteException {
                call(TRANSACTION_getLocalTextDataPath, locale, result);
            }

            private void call(int code, String locale, IInterface callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(locale);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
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
