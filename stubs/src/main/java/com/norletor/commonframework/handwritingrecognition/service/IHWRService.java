package com.norletor.commonframework.handwritingrecognition.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the board's handwriting service AIDL (another app's interface): the current
 * language and the text assets installed per language. Answers come back through the callbacks.
 * Only a service in this process is reached: asInterface finds the local implementation or none.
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

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IHWRService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IHWRService ? (IHWRService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
