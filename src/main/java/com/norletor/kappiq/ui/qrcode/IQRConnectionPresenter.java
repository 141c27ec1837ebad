/*
 * Contract for a presenter of the QR connection area: pause, resume and destroy hooks, QR approach
 * show, hide and reset, an enable flag, the link URL, a connection-state button image, and
 * context-based initialization.
 */
package com.norletor.kappiq.ui.qrcode;

import android.content.Context;

import com.norletor.kappiq.ui.IQRGraphicCotroller;
import com.norletor.kappiq.ui.common.managers.IConnectionStateManager;

public interface IQRConnectionPresenter {
	void onPause();

	void onResume();

	void showQrApproach();

	void hideQrApproach();

	void changeButtonImage(int messageState);

	void resetQrApproachState();

	void setQrCodeEnabled(boolean enabled);

	void setURL(String linkURL);

	void initialize(Context context, IConnectionStateManager csManager, IQRGraphicCotroller qrGraphicController);

	void onDestroy();
}
