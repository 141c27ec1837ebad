/*
 * Forwards snapshot availability broadcasts to the snapshot state manager. onReceive requires a
 * boolean ENABLED extra and then posts its value to the manager through a handler. getIntentFilter
 * supplies the matching action for registration.
 */
package com.norletor.kappiq.ui.toolbar.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.norletor.kappiq.ui.toolbar.managers.ISnapshotStateManager;

public class SnapshotAvailableBroadcastReceiver extends BroadcastReceiver {
 	private static final String TAG = "kappiq:SnapshotAvailableBroadcastReceiver";
	private Handler _handler =  new Handler();
	private ISnapshotStateManager _ssManager;
	
	public SnapshotAvailableBroadcastReceiver(ISnapshotStateManager ssManager) {
		super();
		_ssManager = ssManager;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive() received " + intent.getAction() + " ENABLED: " + intent.getBooleanExtra("ENABLED", false));
		// Intents lacking ENABLED are dropped here, so the true default on the next read never
		// takes effect.
		if (!intent.hasExtra("ENABLED")) {
			Log.e(TAG, "onReceive() intent has no value for ENABLED");
			return;
		}
		final boolean available = intent.getBooleanExtra("ENABLED", true);
		// Posting defers the manager call to the looper of the thread that built this receiver.
		_handler.post(new Runnable() {
			@Override
			public void run() {
				_ssManager.onSnapshotAvailabilityChanged(available);
			}
		});
	}
	
	public IntentFilter getIntentFilter() {
		IntentFilter availableFilter = new IntentFilter();
		availableFilter.addAction(IKappiQUIReceiverConstants.INTENT_SNAPSHOT_AVAILABLE_CHANGED);
		return availableFilter;
	}
}
