/*
 * Keeps one process-wide BehaviorSubject of entitlement state, fed by a binder listener that is
 * registered with the user service whenever it connects. Failures emit an error state only while
 * no value exists. Two other entry points also ask the service for a fresh entitlement. One
 * returns a per-caller observable that starts mirroring the shared subject only after that request
 * answers, fails or throws, and drops its connection listener on disposal. The other runs a
 * background request that removes its own listener once answered, and returns the shared subject
 * at once. Shared static state is guarded by class-level synchronization.
 */
package com.norletor.userserviceclient;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.norletor.userservice.IUserEntitlementListener;
import com.norletor.userservice.IUserService;
import com.norletor.userservice.UserEntitlement;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import timber.log.Timber;

class EntitlementRetriever {
    // 5 Second.
    private static final int sEntitlementRefreshTimeoutMilli = 5000;

    // 60 Second.
    private static final int sEntitlementBackgroundRefreshTimeoutMilli = 60 * 1000;

    /**
     * This is created lazily by getEntitlementSubject. Until then both result callbacks below do
     * nothing.
     */
    private static BehaviorSubject<UserEntitlementState> sEntitlementSubject = null;

    private static UserServiceConnection.IUserServiceConnectionListener sEntitlementServiceListener = null;

    /**
     * One stub is shared, so every reconnect registers the same listener object with the service.
     */
    private static final IUserEntitlementListener sUserEntitlementListener = new IUserEntitlementListener.Stub() {
        @Override
        public void onUserEntitlementSuccess(UserEntitlement userEntitlement) {
            onUserEntitlementComplete(userEntitlement);
        }

        @Override
        public void onUserEntitlementFailed(int i) {
            Timber.d("OnUserEntitlementFailed, errorCode: %s", i);
            onUserEntitlementError();
        }
    };

    private static synchronized void onUserEntitlementComplete(UserEntitlement entitlement){
        if(sEntitlementSubject != null){
            sEntitlementSubject.onNext(UserEntitlementState.createWith(entitlement));
        }
    }

    private static synchronized void onUserEntitlementError(){
        // A known value is never replaced by an error. Once an error state is emitted it also
        // counts as a value, so a first failed connect emits one error state and a later
        // disconnect emits nothing.
        if(sEntitlementSubject != null && sEntitlementSubject.getValue() == null){
            sEntitlementSubject.onNext(UserEntitlementState.createErrorState());
        }
    }

    static synchronized BehaviorSubject<UserEntitlementState> getEntitlementSubject(){
        if(sEntitlementSubject == null){
            sEntitlementSubject = BehaviorSubject.create();
            // The subject is created only once, so in practice this listener is built and
            // registered only once too.
            if(sEntitlementServiceListener == null){
                sEntitlementServiceListener = new UserServiceConnection.IUserServiceConnectionListener() {
                    @Override
                    public void onServiceConnected(IUserService userService) {
                        Timber.d("User Service connected.");
                        try {
                            userService.addUserEntitlementListener(sUserEntitlementListener);
                        } catch (RemoteException e) {
                            Timber.e(e, "Remote exception trying to get user entitlement.");
                            onUserEntitlementError();
                        }
                    }

                    @Override
                    public void onServiceDisconnected() {
                        Timber.e("User Service disconnected.");
                        onUserEntitlementError();
                    }
                };

                // Registering may bind the service. If a bind result already arrived, the listener
                // is called back at once, inside this synchronized method.
                UserServiceConnection.getInstance().addConnectionListener(sEntitlementServiceListener);
            }
        }
        return sEntitlementSubject;
    }

    static Observable<UserEntitlementState> getEntitlementSubjectWithUpdate(){
        BehaviorSubject<UserEntitlementState> refreshSubject = BehaviorSubject.create();
        // The Handler is tied to the calling thread's looper, so the removal posted on dispose
        // runs on that thread.
        Handler myHandler = new Handler(Looper.myLooper());
        EntitlementProxy proxy = new EntitlementProxy(refreshSubject);
        UserServiceConnection.IUserServiceConnectionListener listener = new UserServiceConnection.IUserServiceConnectionListener(){
            @Override
            public void onServiceConnected(IUserService userService) {
                Timber.d("User Service connected.");
                try {
                    // The outcome of the refresh is ignored and every path starts the proxy. The
                    // caller therefore sees shared state only after this request, made with the
                    // 5000 ms limit, has answered, failed or thrown.
                    userService.getUserEntitlement(new IUserEntitlementListener.Stub(){
                        @Override
                        public void onUserEntitlementSuccess(UserEntitlement userEntitlement) {
                            proxy.startProxy();
                        }

                        @Override
                        public void onUserEntitlementFailed(int i) {
                            proxy.startProxy();
                        }
                    }, sEntitlementRefreshTimeoutMilli);
                } catch (RemoteException e) {
                    Timber.e(e, "Remote exception trying to get user entitlement.");
                    proxy.startProxy();
                }
            }

            @Override
            public void onServiceDisconnected() {
                Timber.e("User Service disconnected.");
                // After a disconnect the proxy still starts. If the shared subject is empty, the
                // shared listener puts an error state into it.
                proxy.startProxy();
            }
        };
        UserServiceConnection.getInstance().addConnectionListener(listener);

        // The proxy is disabled first, so a refresh answer that arrives late cannot subscribe.
        // Removing the listener may unbind the service if it was the last one.
        return refreshSubject.doOnDispose(()->{
            proxy.disableProxy();

            myHandler.post(()->{
                UserServiceConnection.getInstance().removeConnectionListener(listener);
            });

        });
    }

    static Observable<UserEntitlementState> getEntitlementSubjectAndUpdate(){
        Handler myHandler = new Handler(Looper.myLooper());

        UserServiceConnection.IUserServiceConnectionListener listener = new UserServiceConnection.IUserServiceConnectionListener(){
            @Override
            public void onServiceConnected(IUserService userService) {
                Timber.d("User Service connected.");
                try {
                    // Inside the nested Stub, this would refer to the stub, so the connection
                    // listener is captured here for removal.
                    UserServiceConnection.IUserServiceConnectionListener that = this;
                    userService.getUserEntitlement(new IUserEntitlementListener.Stub(){
                        @Override
                        public void onUserEntitlementSuccess(UserEntitlement userEntitlement) {
                            myHandler.post(()->{
                                UserServiceConnection.getInstance().removeConnectionListener(that);
                            });
                        }

                        @Override
                        public void onUserEntitlementFailed(int i) {
                            myHandler.post(()->{
                                UserServiceConnection.getInstance().removeConnectionListener(that);
                            });
                        }
                    }, sEntitlementBackgroundRefreshTimeoutMilli);
                } catch (RemoteException e) {
                    Timber.e(e, "Remote exception trying to get user entitlement.");
                }
            }

            @Override
            public void onServiceDisconnected() {
                Timber.e("User Service disconnected.");
            }
        };

        UserServiceConnection.getInstance().addConnectionListener(listener);

        // The shared subject is returned without waiting for the 60 s background request.
        return getEntitlementSubject();
    }
}
