package com.norletor.commonframework.handwritingrecognition.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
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

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
