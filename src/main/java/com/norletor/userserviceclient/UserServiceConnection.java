/*
 * Process-wide singleton that binds to the sign-in app's user service when the first listener is
 * added and keeps the resulting binder interface. It fans connect and disconnect events out to
 * registered listeners. Removing the last listener unbinds and resets state, so the next add binds
 * again. A listener added after a bind result gets that result replayed immediately. It also hands
 * out the entitlement and user-info retrievers. getInstance returns null until
 * initUserServiceConnection has run, and only the first context passed there is kept.
 */
package com.norletor.userserviceclient;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.norletor.userservice.IUserService;

import io.reactivex.Observable;
import io.reactivex.subjects.AsyncSubject;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class UserServiceConnection {
    private static UserServiceConnection sUserServiceConnectionInstance;
    private static final String SMART_SIGN_IN = "com.norletor.smartsignin";
    private static final String SMART_USER_SERVICE = "com.norletor.smartsignin.service.UserService";

    private Context applicationContext;
    private IUserService userServiceConnection;

    /**
     * This is a plain ArrayList with no locking. Removals requested from callbacks in this package
     * are posted to a Handler rather than made inside notifyListeners.
     */
    private List<IUserServiceConnectionListener> listeners = new ArrayList<>();

    /**
     * True if bind service has already been called, false otherwise.
     */
    private boolean bindCalled = false;
    /**
     * True if the service bind result has already been received false if not.
     */
    private boolean bindResultReceived = false;

    private UserServiceConnection(Context context){
        applicationContext = context;
    }

    public static void initUserServiceConnection(Context context){
        if(sUserServiceConnectionInstance == null){
            sUserServiceConnectionInstance = new UserServiceConnection(context);
        }
    }

    public static UserServiceConnection getInstance(){
        return sUserServiceConnectionInstance;
    }

    public void addConnectionListener(IUserServiceConnectionListener userService){
        // Duplicate adds are ignored, so re-adding a listener does not notify it twice.
        if (listeners.contains(userService)) { return; }
        // bindService answers asynchronously. The notifyListener call below does nothing until a
        // ServiceConnection callback sets bindResultReceived.
        if (!bindCalled) {
            bindCalled = true;
            initServiceConnection(applicationContext);
        }
        listeners.add(userService);
        notifyListener(userService);
    }

    public void removeConnectionListener(IUserServiceConnectionListener userService){
        listeners.remove(userService);

        if(listeners.isEmpty()){
            unbindService();
        }
    }

    private void notifyListener(IUserServiceConnectionListener listener){
        // Before any result no callback is made. After a result, a null interface means
        // disconnected.
        if (bindResultReceived) {
            if (userServiceConnection == null) {
                listener.onServiceDisconnected();
            } else {
                listener.onServiceConnected(userServiceConnection);
            }
        }
    }

    private void notifyListeners() {
        for(IUserServiceConnectionListener listener: listeners) {
            notifyListener(listener);
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            bindResultReceived = true;

            Timber.d("UserService service connected.");
            userServiceConnection = IUserService.Stub.asInterface(iBinder);

            notifyListeners();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // A disconnect also counts as a result, so listeners added later get
            // onServiceDisconnected right away.
            bindResultReceived = true;

            Timber.d("UserService service disconnected.");
            userServiceConnection = null;

            notifyListeners();
        }
    };

    private void initServiceConnection(Context context) {
        Intent intent = new Intent();
        // The intent names an explicit component in the sign-in app's package.
        intent.setComponent(new ComponentName(SMART_SIGN_IN, SMART_USER_SERVICE));
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindService() {
        if (serviceConnection != null && applicationContext != null) {
            applicationContext.unbindService(serviceConnection);
        }

        // These are cleared so the next addConnectionListener binds again and no listener receives
        // the stale state.
        bindCalled = false;
        bindResultReceived = false;
        userServiceConnection = null;
    }

    public BehaviorSubject<UserEntitlementState> getEntitlementSubject() {
        return EntitlementRetriever.getEntitlementSubject();
    }

    public AsyncSubject<UserInfo> getUserInfoSubject() {
        return UserInfoRetriever.getSubject();
    }

    public void userInfoRemoveAndAddListener() {
        UserInfoRetriever.removeAndAddListener();
    }

    public Observable<UserEntitlementState> getEntitlementSubjectWithUpdate(){
        return EntitlementRetriever.getEntitlementSubjectWithUpdate();
    }

    public Observable<UserEntitlementState> getEntitlementSubjectAndUpdate(){
        return EntitlementRetriever.getEntitlementSubjectAndUpdate();
    }

    public interface IUserServiceConnectionListener {
        void onServiceConnected(IUserService userService);
        void onServiceDisconnected();
    }
}
