/*
 * Keeps the signed-in user as five strings and a list of user-change listeners. signIn and signOut
 * first call willSignIn or willSignOut on a copy of that list, passing one IApplicationReady that
 * counts onReady calls made before the loop ends, and only then change the user. Entitlement
 * requests fail with code 1 when no user is signed in, otherwise with 2.
 */
package com.norletor.smartsignin.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.norletor.userservice.IApplicationReady;
import com.norletor.userservice.IUserChangeListener;
import com.norletor.userservice.IUserEntitlementListener;
import com.norletor.userservice.IUserInfoListener;
import com.norletor.userservice.IUserService;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the sign-in app's user service (another app). It starts with no user signed in and
 * refuses every entitlement request with onUserEntitlementFailed; only a test's own signIn/signOut
 * call changes the user, and the registered user-change listeners are told first.
 */
public class UserService extends Service {
    private static final String TAG = "UserServiceStandIn";
    private static final int ERROR_NO_USER = 1;
    private static final int ERROR_NOT_ENTITLED = 2;

    private final List<IUserChangeListener> changeListeners = new ArrayList<>();
    private String[] user;
    private int readyCount;

    private final IUserService.Stub binder = new IUserService.Stub() {
        @Override
        public void addUserEntitlementListener(IUserEntitlementListener listener) throws RemoteException {
            refuse(listener);
        }

        @Override
        public void getUserEntitlement(IUserEntitlementListener listener, int timeoutMs) throws RemoteException {
            refuse(listener);
        }

        @Override
        public void getUserInfo(IUserInfoListener listener) throws RemoteException {
            String[] current = user;
            if (current == null) {
                listener.onUserFailed("no user signed in");
            } else {
                listener.onUserSuccess(current[0], current[1], current[2], current[3], current[4]);
            }
        }

        @Override
        public void addUserChangeListener(IUserChangeListener listener, String packageName) {
            Log.d(TAG, "user change listener of " + packageName);
            changeListeners.add(listener);
        }

        @Override
        public void removeUserChangeListener(IUserChangeListener listener) {
            changeListeners.remove(listener);
        }
    };

    private void refuse(IUserEntitlementListener listener) throws RemoteException {
        listener.onUserEntitlementFailed(user == null ? ERROR_NO_USER : ERROR_NOT_ENTITLED);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Signs the given user in after telling the listeners.
     */
    public void signIn(String userId, String firstName, String middleName, String lastName, String email)
            throws RemoteException {
        announce(true);
        user = new String[]{userId, firstName, middleName, lastName, email};
    }

    /**
     * Signs the user out after telling the listeners; returns how many of them answered ready.
     */
    public int signOut() throws RemoteException {
        int ready = announce(false);
        user = null;
        return ready;
    }

    private int announce(boolean signIn) throws RemoteException {
        readyCount = 0;
        IApplicationReady ready = new IApplicationReady.Stub() {
            @Override
            public void onReady() {
                readyCount++;
            }
        };
        for (IUserChangeListener listener : new ArrayList<>(changeListeners)) {
            if (signIn) {
                listener.willSignIn(ready);
            } else {
                listener.willSignOut(ready);
            }
        }
        return readyCount;
    }
}
