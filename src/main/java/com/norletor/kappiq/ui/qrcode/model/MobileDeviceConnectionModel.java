/*
 * Bridges an IConnectionStateManager to a button presenter. The current state read on onResume,
 * and each state reported through onConnectionStateChanged, go to the presenter's
 * changeButtonImage. A broadcast receiver built from the same manager is registered in onResume
 * and unregistered in onPause, so those calls must alternate, starting with onResume.
 * registerPresenter must run before either path uses the presenter. Button presses are counted,
 * and a settings activity opens once five presses land within ten seconds.
 */
package com.norletor.kappiq.ui.qrcode.model;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.norletor.kappiq.ui.common.listeners.IConnectionStateChangedListener;
import com.norletor.kappiq.ui.common.managers.IConnectionStateManager;
import com.norletor.kappiq.ui.qrcode.presenter.IBluetoothButtonPresenter;
import com.norletor.kappiq.ui.qrcode.receivers.ConnectionStateBroadcastReceiver;

public class MobileDeviceConnectionModel implements IMobileDeviceConnectionModel, IConnectionStateChangedListener {
	private static final String TAG = "kappiq:MobDevConnModel";
	private Context _context;
	private IBluetoothButtonPresenter _presenter;
	private IConnectionStateManager _csManager;
	private ConnectionStateBroadcastReceiver _csBroadcastReceiver;
	/**
	 * Length in milliseconds of a press series, measured on the elapsed-realtime clock.
	 */
	private static final long _SETTINGS_PRESS_TIMEOUT = 10000;
	private static final int _NUM_PRESSES_TO_SETTINGS = 5;
	private int _currentSettingsPresses = 0;
	private long _clickSeriesStartTime = 0;

	public MobileDeviceConnectionModel(Context context, 
			IConnectionStateManager csm) {
		_context = context;
		_csManager = csm;
		_csBroadcastReceiver = new ConnectionStateBroadcastReceiver(csm);
	}

	@Override
	public void registerPresenter(IBluetoothButtonPresenter presenter) {
		_presenter = presenter;
	}

	public int getCurrentConnectionState() {
		return _csManager.getCurrentConnectionState();
	}

	@Override
	public void forceDisconnect() {
		_csManager.forceDisconnect();
	}

	@Override
	public void onPause() {
		// Context.unregisterReceiver throws IllegalArgumentException if the receiver is not
		// registered, so this must follow a matching onResume.
		_context.unregisterReceiver(_csBroadcastReceiver);
	}

	@Override
	public void onResume() {
		_context.registerReceiver(_csBroadcastReceiver, _csBroadcastReceiver.getIntentFilter());
		int currentConnectionState = _csManager.getCurrentConnectionState();
		_presenter.changeButtonImage(currentConnectionState);
	}

	@Override
	public void onConnectionStateChanged(int newState) {
		Log.d(TAG, "Got onConnectionStateChanged() state " + newState);
		_presenter.changeButtonImage(newState);
	}

	@Override
	public void onConnectionButtonPressed() {
		// A count of zero starts a new series. For example, presses at 0, 2, 4, 6 and 8 s give
		// counts 1 through 5, so the fifth press launches settings and resets the count to 0. If
		// the third press comes at 11 s instead, the elapsed 11000 ms is at least the timeout, so
		// the series restarts at count 1 from that moment.
		if (0 == _currentSettingsPresses) {
			_clickSeriesStartTime = SystemClock.elapsedRealtime();
		}
		long clickSeriesDuration = SystemClock.elapsedRealtime() - _clickSeriesStartTime;
		if (clickSeriesDuration >= _SETTINGS_PRESS_TIMEOUT) {
			_currentSettingsPresses = 1;
			_clickSeriesStartTime = SystemClock.elapsedRealtime();
		} else {
			_currentSettingsPresses++;
			if (_currentSettingsPresses >= _NUM_PRESSES_TO_SETTINGS) {
				_currentSettingsPresses = 0;

				Intent i = new Intent(Intent.ACTION_MAIN);
				i.setClassName("com.android.settings", "com.android.settings.SMARTSettings");

				_context.startActivity(i, null);
			}
		}
	}
}
