package com.norletor.commonframework.handwritingrecognition.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the board's handwriting service's AIDL listener (another app's interface) told the
 * name of the new current language.
 */
public interface IHWRCurrentLocaleListener extends IInterface {
    void onChange(String locale) throws RemoteException;

    abstract class Stub extends Binder implements IHWRCurrentLocaleListener {
        private static final String DESCRIPTOR = "com.norletor.commonframework.handwritingrecognition.service.IHWRCurrentLocaleListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
