/*
 * A started service that makes the app drop all peer connections when the sign-in app changes
 * users. onStartCommand binds to the app's board service, and only after that binding connects
 * does it bind to the sign-in app's user service. Once the user service connects, it registers a
 * listener whose sign-out and sign-in callbacks both disconnect all peers and then report ready.
 * Losing the board service unbinds the user service, and onDestroy tears down both bindings. Each
 * connection field doubles as a guard, so repeated start commands do not bind twice.
 */
package com.norletor.enw.kapp.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.norletor.enw.kapp.board.service.IKappService;
import com.norletor.enw.kapp.board.service.KappBoardService;
import com.norletor.userservice.IApplicationReady;
import com.norletor.userservice.IUserChangeListener;
import com.norletor.userservice.IUserService;

public class SignOutListenerService extends Service {
	private static final String TAG = "SignOutListenerService";
	private static final String SIGN_IN_APP_PACKAGE = "com.norletor.smartsignin";
	private static final String KAPP_PACKAGE = "com.norletor.enw.kapp";
	private static final String USER_SERVICE_PACKAGE = "com.norletor.smartsignin.service.UserService";
	private static final String KAPP_SERVICE_PACKAGE = "com.norletor.enw.kapp.board.service.KappBoardService";

	private IUserService mUserService;
	private ServiceConnection mUserServiceConnection;
	private IKappService mKappService;
	private ServiceConnection mKappServiceConnection;
	private IUserChangeListener mListener;

	/**
	 * onReady runs whether or not the board service is bound, but an exception from
	 * disconnectAllPeers propagates and skips it.
	 */
	private void getReadyForUserChange(IApplicationReady readyCallback) throws RemoteException {
		if(mKappService != null) {
			mKappService.disconnectAllPeers();
		}
		readyCallback.onReady();
	}

	private void bindUserService(final Context context) {
		if(mUserServiceConnection == null) {
			mUserServiceConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
					Log.d(TAG, "UserService connection connected.");
					mUserService = IUserService.Stub.asInterface(iBinder);
					mListener = new IUserChangeListener.Stub() {
						@Override
						public void willSignOut(IApplicationReady readyCallback) throws RemoteException {
							getReadyForUserChange(readyCallback);
						}

						@Override
						public void willSignIn(IApplicationReady readyCallback) throws RemoteException {
							getReadyForUserChange(readyCallback);
						}
					};
					try {
						// The package name is sent to the user service together with the listener.
						mUserService.addUserChangeListener(mListener, context.getPackageName());
					} catch(RemoteException e) {
						Log.e(TAG, "Cannot add sign out listener.", e);
					}
				}

				@Override
				public void onServiceDisconnected(ComponentName componentName) {
					Log.d(TAG, "UserService connection disconnected.");
					mUserService = null;
				}
			};

			context.bindService(
					new Intent().setComponent(
							new ComponentName(SIGN_IN_APP_PACKAGE, USER_SERVICE_PACKAGE)
					),
					mUserServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
	}

	private void unbindUserService(final Context context) {
		if(mUserServiceConnection != null) {
			// The listener is removed only while the remote service is still connected, and the
			// unbind happens either way.
			if(mUserService != null) {
				try {
					mUserService.removeUserChangeListener(mListener);
					mUserService = null;
				} catch(RemoteException e) {
					Log.e(TAG, "Exception removing sign out listener.", e);
				}
			}
			context.unbindService(mUserServiceConnection);
			mUserServiceConnection = null;
		}
	}

	private void bindKappService(final Context context) {
		if(mKappServiceConnection == null) {
			mKappServiceConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
					Log.d(TAG, "UserService connection connected.");
					// The cast requires the board service to run in this process and to return its
					// LocalBinder.
					KappBoardService.LocalBinder localBinder = (KappBoardService.LocalBinder) iBinder;
					mKappService = localBinder.getService();
					// Binding the user service only after the board service is set means the
					// listener starts out with a service to disconnect peers on.
					bindUserService(context);
				}

				@Override
				public void onServiceDisconnected(ComponentName componentName) {
					Log.d(TAG, "UserService connection disconnected.");
					mKappService = null;
					unbindUserService(context);
				}
			};

			context.bindService(
					new Intent().setComponent(
							new ComponentName(KAPP_PACKAGE, KAPP_SERVICE_PACKAGE)
					),
					mKappServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
	}

	private void unbindKappService(final Context context) {
		if(mKappServiceConnection != null) {
			mKappService = null;
			context.unbindService(mKappServiceConnection);
			mKappServiceConnection = null;
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		bindKappService(this);
		// START_STICKY asks the system to recreate the service after it is killed, and the
		// recreated service binds again through onStartCommand.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// Returning null means clients cannot bind, so the service can only be started.
		return null;
	}

	@Override
	public void onDestroy() {
		unbindKappService(this);
		unbindUserService(this);
	}
}
