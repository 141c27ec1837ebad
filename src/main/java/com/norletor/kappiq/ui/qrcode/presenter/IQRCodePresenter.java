/*
 * Presenter contract for the QR code view: initialization, lifecycle, approach state, enable flag,
 * URL, show and hide, and access to its views.
 */
package com.norletor.kappiq.ui.qrcode.presenter;

import android.content.Context;
import android.view.View;

public interface IQRCodePresenter {
	void initialize(Context context);
	void onPause();
	void onResume();
	void showQrApproach();
	void hideQrApproach();
	void resetQrApproachState();
	void setQrCodeEnabled(boolean enabled);
	void setURL(String linkURL);
	void show();
	void hide();
	View getQRContainerView();
	View getQRView();
}
