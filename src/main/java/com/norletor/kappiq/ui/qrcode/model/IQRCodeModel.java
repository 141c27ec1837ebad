/*
 * Model contract for the QR code: presenter registration, lifecycle hooks, visibility and link
 * URL.
 */
package com.norletor.kappiq.ui.qrcode.model;

import com.norletor.kappiq.ui.qrcode.presenter.IQRCodePresenter;

public interface IQRCodeModel {
	void registerPresenter(IQRCodePresenter presenter);

	void onResume();

	void onPause();

	void setVisible(boolean visible);

	void setURL(String linkURL);
}
