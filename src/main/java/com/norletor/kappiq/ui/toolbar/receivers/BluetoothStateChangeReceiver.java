/*
 * Turns system Bluetooth adapter state broadcasts into status-model calls. onReceive reads the new
 * state and maps off and turning-off to onBluetoothStopped, and on and turning-on to
 * onBluetoothStarted. The two turning states pass true for transitioning. Each call is posted
 * through a handler. Callers register the receiver with the filter from getIntentFilter, which
 * lists only the state-changed action.
 */
package com.norletor.kappiq.ui.toolbar.receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.norletor.kappiq.ui.toolbar.models.IStatusIndicatorModel;

public class BluetoothStateChangeReceiver extends BroadcastReceiver {
	private static final String TAG = "kappiq:BluetoothStateChangeReceiver";
	/**
	 * The handler is created with the receiver, so posted model calls run on the looper of the
	 * thread that built it, after onReceive has returned.
	 */
	private Handler _handler =  new Handler();
	private IStatusIndicatorModel _model = null;
	
    public BluetoothStateChangeReceiver(IStatusIndicatorModel model) {
    	super();
    	_model = model;
    }
    
	@Override
	public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // A missing extra yields -1, which falls to the default branch and only logs.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            switch (state) {
            case BluetoothAdapter.STATE_OFF:
    			Log.w(TAG, "Got Bluetooth off notification.");
            	notifyStatusModel(true, false);
                break;
                
            case BluetoothAdapter.STATE_TURNING_OFF:
        		Log.w(TAG, "Got Bluetooth turning off notification.");
            	notifyStatusModel(true, true);
                break;
                
            case BluetoothAdapter.STATE_ON:
				Log.i(TAG, "Got Bluetooth started notification.");
            	notifyStatusModel(false, false);
                break;
            	
            case BluetoothAdapter.STATE_TURNING_ON:
				Log.i(TAG, "Got Bluetooth starting notification.");
            	notifyStatusModel(false, true);
	            break;
            	
            default:
            	Log.d(TAG, "onReceive() Got Unsupported Bluetooth Changed state: " + state);
	        }
            
        }
	}
	
	/**
	 * The flags are final so the posted runnable can capture them; for example, turning off gives
	 * dropped true and transitioning true, which calls onBluetoothStopped(true).
	 */
	private void notifyStatusModel(final boolean dropped, final boolean transitioning) {
		_handler.post(new Runnable() {
			@Override
			public void run() {
				if (dropped) {
					_model.onBluetoothStopped(transitioning);
				} else {
					_model.onBluetoothStarted(transitioning);
				}
			}
		});
	}
	
	public IntentFilter getIntentFilter() {
		IntentFilter bluetoothFilter = new IntentFilter();
		bluetoothFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		return bluetoothFilter;
	}
	
}
