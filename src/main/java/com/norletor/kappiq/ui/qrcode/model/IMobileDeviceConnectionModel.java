/*
 * Model contract for the connection button: presenter registration, button presses, state query,
 * forced disconnect and lifecycle hooks.
 */
package com.norletor.kappiq.ui.qrcode.model;

import com.norletor.kappiq.ui.qrcode.presenter.IBluetoothButtonPresenter;

public interface IMobileDeviceConnectionModel {
	void registerPresenter(IBluetoothButtonPresenter presenter);

	void onConnectionButtonPressed();

	int getCurrentConnectionState();

	void forceDisconnect();

	void onPause();

	void onResume();
}
