/*
 * Presenter contract for the Bluetooth button: lifecycle hooks, attaching the button to a
 * container, state-driven image changes and listener registration.
 */
package com.norletor.kappiq.ui.qrcode.presenter;

import android.view.ViewGroup;

import com.norletor.kappiq.ui.common.listeners.IConnectionStateChangedListener;

public interface IBluetoothButtonPresenter {
	void onPause();

	void onResume();

	void addButton(ViewGroup container);

	void changeButtonImage(int messageState);

	void registerConnectionStateChangedListener(IConnectionStateChangedListener listener);
}
