/*
 * Shows a Bluetooth status button beside the QR graphic and switches among three views: the QR
 * view, a connected icon and a disconnecting icon. The constructor builds the icons, creates a
 * MobileDeviceConnectionModel that calls back into changeButtonImage, and registers that model
 * with the state manager for changes. _currentView records which view is shown. Each switch goes
 * through one AnimationManager, cancelling any running fade first. Tapping the connected icon
 * opens a yes/no prompt whose yes handler forces a disconnect. KBS connection callbacks reread the
 * state or fall back to the disconnected path, and onPause and onResume pass straight to the
 * model.
 */
package com.norletor.kappiq.ui.qrcode.presenter;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norletor.board.commonui.ModalPromptModel;
import com.norletor.kappiq.ui.IQRGraphicCotroller;
import com.norletor.kappiq.ui.R;
import com.norletor.kappiq.ui.UIPresenter;
import com.norletor.kappiq.ui.common.factories.IKBSWrapper;
import com.norletor.kappiq.ui.common.listeners.IConnectionStateChangedListener;
import com.norletor.kappiq.ui.common.listeners.IKBSConnectionListener;
import com.norletor.kappiq.ui.common.managers.IConnectionStateManager;
import com.norletor.kappiq.ui.prompt.presenter.INewPromptPresenter;
import com.norletor.kappiq.ui.qrcode.managers.AnimationManager;
import com.norletor.kappiq.ui.qrcode.model.MobileDeviceConnectionModel;

public class BluetoothButtonPresenter implements IBluetoothButtonPresenter, IKBSConnectionListener {
	private static final String TAG = "kappiq:BluetoothButtonP";
	private MobileDeviceConnectionModel _mdConnectionModel;
	private ViewGroup _bluetoothButtonContainer;
	private IConnectionStateManager _csManager;
	private AnimationManager _animationManager;
	private INewPromptPresenter _promptPresenter;
	/**
	 * Starts as the QR view and is changed only by the three do*Animation methods.
	 * changeButtonImage and its delayed runnables compare it by identity to choose what to do.
	 */
	private View _currentView = null;
	private ImageView _connectedButtonView;// the tablet is connected to the mobile device
	private ImageView _transitionButtonView;// the tablet is awaiting disconnect from the mobile device
	private IQRGraphicCotroller _qrGraphicController;
	/**
	 * Milliseconds the disconnecting icon stays up before the QR view returns.
	 */
	private static final int POST_TIMEOUT = 3000;
	private View _qrView;

	public BluetoothButtonPresenter(IKBSWrapper kbsWrapper, IConnectionStateManager csm,
			View qrView, INewPromptPresenter promptPresenter, final Context context, IQRGraphicCotroller qrGraphicController) {
		_csManager = csm;
		_animationManager = new AnimationManager();
		// Inflated without a parent, so it appears only after addButton attaches it to a host
		// container.
		_bluetoothButtonContainer = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.bluetooth_container_view,
				null);

		_promptPresenter = promptPresenter;
		_qrView = qrView;
		_currentView = qrView;

		// create the bluetooth icon indicating we are connected, hidden by default
		_connectedButtonView = (ImageView) LayoutInflater.from(context).inflate(R.layout.device_connected_button, null);
		_bluetoothButtonContainer.addView(_connectedButtonView);
		_connectedButtonView.setAlpha(0.0f);
		_connectedButtonView.setVisibility(View.INVISIBLE);

		// create the bt icon indicating the device is about to be disconnected, hidden by default
		_transitionButtonView = (ImageView) LayoutInflater.from(context).inflate(
				R.layout.device_disconnecting_button, null);
		_bluetoothButtonContainer.addView(_transitionButtonView);
		// The whole button area stays gone until a connected state arrives.
		_bluetoothButtonContainer.setVisibility(View.GONE);
		_transitionButtonView.setAlpha(0.0f);
		_transitionButtonView.setVisibility(View.INVISIBLE);

		_mdConnectionModel = new MobileDeviceConnectionModel(context, _csManager);
		_mdConnectionModel.registerPresenter(this);
		_csManager.registerConnectionStateChangedListener(_mdConnectionModel);

		_connectedButtonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "Got onClick()");
				ModalPromptModel.Builder yesNoPromptBuilder = new ModalPromptModel.Builder();
				View.OnClickListener yesHandler = new View.OnClickListener() {
					public void onClick(View v) {
						_csManager.forceDisconnect();
					}
				};

				// The dialog is placed to the left of the shown view with bottoms aligned. With
				// the view at (800, 100), height 60, dialog width 300, padding 20, shadow 10 and
				// dialog height 100, x = 800 - 330 = 470 and y = 100 + 60 - 100 = 60.
				int x, y;
				int[] location = new int[2];
				_currentView.getLocationInWindow(location);
				int height = _currentView.getHeight();
				int dialogX = (int) context.getResources().getDimension(R.dimen.dialog_width);
				int dialogXPad = (int) context.getResources().getDimension(R.dimen.dialog_padding_left);
				int dialogY = (int) context.getResources().getDimension(R.dimen.dialog_height);
				x = location[0] - (dialogX + (dialogXPad + (int) context.getResources().getDimension(R.dimen.dialog_shadow)));
				y = location[1] + height - dialogY;

				ModalPromptModel promptModel = yesNoPromptBuilder.setX(x).setY(y)
						.setDialogInfoRes(R.string.disconnect_title)
						.setMoreInfoRes(R.string.disconnect_title)
						.setDialogIconRes(R.drawable.ic_kapp_icon)
						.setHeaderColor(R.color.kapp_green)
						.setOkButtonText(R.string.yes)
						.setOkButtonBackground(R.drawable.ok_dialog_btn_background)
						.setYesHandler(yesHandler)
						.setNoButtonText(R.string.no)
						.setNoButtonBackground(
								R.drawable.cancel_dialog_btn_background).build();

				_promptPresenter.showPrompt(promptModel);
			}
		});
		_qrGraphicController = qrGraphicController;
	}

	public void addButton(ViewGroup container) {
		container.addView(_bluetoothButtonContainer);
	}

	@Override
	public void onPause() {
		_mdConnectionModel.onPause();
	}

	@Override
	public void onResume() {
		_mdConnectionModel.onResume();
	}

	@Override
	public void changeButtonImage(int messageState) {
		Log.d(TAG, "changeButtonImage(" + messageState + "); _currentView: " + _currentView);
		// state 1 means connected; every other state is handled as disconnected
		if (messageState != 1) {
			if (_currentView == _connectedButtonView) {
				doTransitionAnimation();
				// A no-argument Handler binds to the calling thread's Looper, so this path must
				// run on a thread that has one, such as the main thread.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
			         @Override
			         public void run() {
			        	 if (_currentView == _transitionButtonView) {
			        		 doHideAnimation();
			        		 _bluetoothButtonContainer.setVisibility(View.GONE);
			        	 }
			         }
				}, POST_TIMEOUT);
				// This runs after the same delay and is skipped unless the hide above has run. Hide
				// or show depends on whether the controller is a UIPresenter.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (_currentView != _qrView) {
							return;
						}
						if (_qrGraphicController instanceof UIPresenter) {
							_qrGraphicController.hideQrGraphic();
						} else {
							_qrGraphicController.showQrGraphic();
						}
					}
				}, POST_TIMEOUT);
			}
		} else if (_currentView != _connectedButtonView) {
			// The QR graphic is hidden and the button area shown before the connected icon fades
			// in over the previous view.
			_qrGraphicController.hideQrGraphic();
			_bluetoothButtonContainer.setVisibility(View.VISIBLE);
			doConnectionAnimation();
		}
	}

	@Override
	public void registerConnectionStateChangedListener(IConnectionStateChangedListener listener) {
		_csManager.registerConnectionStateChangedListener(listener);
	}

	@Override
	public void onKBSConnected() {
		try {
			int state = _mdConnectionModel.getCurrentConnectionState();
			Log.d(TAG, "onKBSConnected: got state: " + state);
			changeButtonImage(state);
		} catch (Exception ex) {
			Log.e(TAG, "There was a problem with the KBS connection", ex);
			// 999 is simply a value other than 1, so a failed state read is handled as a
			// disconnect.
			changeButtonImage(999);
		}
	}

	@Override
	public void onKBSDisconnected() {
		changeButtonImage(999);
	}

	private void doConnectionAnimation() {
		Log.d(TAG, "doConnectionAnimation() called.");
		View oldView = _currentView;
		// _currentView is updated before the fade starts, so state checks made mid-fade already
		// see the target view. Each fade lasts 300 ms, and the old view ends invisible.
		_currentView = _connectedButtonView;
		if (_animationManager.isAnimationRunning()) {
			_animationManager.cancelCurrentAnimation();
		}
		_animationManager.doFadeAnimation(_currentView, oldView, 300);
	}

	private void doTransitionAnimation() {
		Log.d(TAG, "doTransitionAnimation() called.");
		View oldView = _currentView;
		_currentView = _transitionButtonView;
		if (_animationManager.isAnimationRunning()) {
			_animationManager.cancelCurrentAnimation();
		}
		_animationManager.doFadeAnimation(_currentView, oldView, 300);
	}

	private void doHideAnimation() {
		Log.d(TAG, "doHideAnimation() called.");
		View oldView = _currentView;
		// The QR view is passed as the fade-in view, so it becomes visible again after an earlier
		// connection fade left it invisible.
		_currentView = _qrView;
		if (_animationManager.isAnimationRunning()) {
			_animationManager.cancelCurrentAnimation();
		}
		_animationManager.doFadeAnimation(_currentView, oldView, 300);
	}
}
