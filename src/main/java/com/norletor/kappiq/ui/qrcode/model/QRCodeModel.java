/*
 * Implements IQRCodeModel with empty bodies: every call, including registerPresenter, is accepted
 * and ignored, and no state is kept.
 */
package com.norletor.kappiq.ui.qrcode.model;

import com.norletor.kappiq.ui.qrcode.presenter.IQRCodePresenter;

public class QRCodeModel implements IQRCodeModel {

	@Override
	public void registerPresenter(IQRCodePresenter presenter) {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void setVisible(boolean visible) {
	}

	@Override
	public void setURL(String linkURL) {
	}
}
