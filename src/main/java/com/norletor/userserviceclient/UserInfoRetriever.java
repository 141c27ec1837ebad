/*
 * Fetches the user's name and email from the user service once it connects and publishes them
 * through one AsyncSubject, which emits only its last value on completion. A failed or throwing
 * request is retried on the handler's thread every 500 ms until one succeeds. Success completes
 * the subject and posts removal of the connection listener. The subject and listener are created
 * lazily by the first getSubject call.
 */
package com.norletor.userserviceclient;

import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;

import com.norletor.userservice.IUserInfoListener;
import com.norletor.userservice.IUserService;

import io.reactivex.subjects.AsyncSubject;

import timber.log.Timber;

class UserInfoRetriever {
    private static AsyncSubject<UserInfo> sAsyncSubject;
    private static UserServiceConnection.IUserServiceConnectionListener sUserServiceListener;
    private static final int sGetUserInfoDelayInMs = 500;

    private UserInfoRetriever() {
    }

    private static void removeListener(Handler handler) {
        // The listener is copied so the posted runnable removes the current one even if
        // removeAndAddListener replaces the field before it runs.
        UserServiceConnection.IUserServiceConnectionListener listener = sUserServiceListener;
        if (listener != null) {
            handler.post(
                () -> UserServiceConnection.getInstance().removeConnectionListener(listener)
            );
        }
    }

    private static void postDelayGetUserInfo(IUserService userService, Handler handler) {
        handler.postDelayed(() -> tryGetUserInfo(userService, handler), sGetUserInfoDelayInMs);
    }

    /**
     * A non-empty first name wins alone, trimmed. ("", "Ann", "Lee") gives "Ann Lee", ("", "",
     * "Lee") gives " Lee" with a leading space, and all empty gives "".
     */
    private static String getDisplayName(String first, String middle, String lastName) {
        if (!TextUtils.isEmpty(first)) { return first.trim(); }
        String displayName = "";
        if (!TextUtils.isEmpty(middle)) {
            displayName += middle.trim();
        }
        if (!TextUtils.isEmpty(lastName)) {
            displayName += " " + lastName.trim();
        }
        return displayName;
    }

    private static void tryGetUserInfo(IUserService userService, Handler handler) {
        try {
            IUserInfoListener userInfoListener = new IUserInfoListener.Stub() {
                @Override
                public void onUserSuccess(String userId, String firstName, String middleName, String lastName, String email) {
                    String displayName = getDisplayName(firstName, middleName, lastName);
                    UserInfo userInfo = new UserInfo(displayName, email);
                    onUserInfoComplete(userInfo);
                    removeListener(handler);
                }

                @Override
                public void onUserFailed(String s) {
                    postDelayGetUserInfo(userService, handler);
                }
            };
            userService.getUserInfo(userInfoListener);
        } catch (RemoteException e) {
            Timber.e(e,"RemoteException getting user info from user service, trying again.");
            postDelayGetUserInfo(userService, handler);
        }
    }

    private static synchronized void onUserInfoComplete(UserInfo userInfo) {
        if (sAsyncSubject != null) {
            // After onComplete the AsyncSubject ignores further signals, so only the first success
            // is published.
            sAsyncSubject.onNext(userInfo);
            sAsyncSubject.onComplete();
        }
    }

    static synchronized AsyncSubject<UserInfo> getSubject() {
        if (sAsyncSubject == null) {
            sAsyncSubject = AsyncSubject.create();

            addListener();
        }
        return sAsyncSubject;
    }

    private static void addListener() {
        // This Handler uses the calling thread's looper, so retries and listener removal run on
        // that thread.
        Handler handler = new Handler();

        sUserServiceListener = new UserServiceConnection.IUserServiceConnectionListener() {
            @Override
            public void onServiceConnected(IUserService userService) {
                tryGetUserInfo(userService, handler);
            }

            @Override
            public void onServiceDisconnected() {
                Timber.e("User Service connection disconnected.");
            }
        };

        UserServiceConnection.getInstance().addConnectionListener(sUserServiceListener);
    }

    private static void removeListener() {
        removeListener(new Handler());
    }

    /**
     * The removal is posted while the new listener is added at once, so the list never empties in
     * between and the service is not unbound. The new listener fetches again as soon as a
     * connection is known.
     */
    static synchronized void removeAndAddListener() {
        removeListener();
        addListener();
    }
}
