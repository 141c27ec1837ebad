package com.norletor.userservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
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

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
