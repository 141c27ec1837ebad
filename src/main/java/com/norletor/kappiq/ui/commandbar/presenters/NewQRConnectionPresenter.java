/*
 * Joins a QR code presenter and a Bluetooth button presenter that share one container, forwarding
 * QR calls to the first and lifecycle calls to both. initialize must run before any other method,
 * since it creates both presenters and registers listeners with the connection state manager and
 * the KBS wrapper. A paused flag lets onDestroy pause the presenters only when onPause has not
 * already done so.
 */
package com.norletor.kappiq.ui.commandbar.presenters;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.norletor.kappiq.ui.IQRGraphicCotroller;
import com.norletor.kappiq.ui.common.factories.IKBSWrapper;
import com.norletor.kappiq.ui.common.managers.IConnectionStateManager;
import com.norletor.kappiq.ui.prompt.presenter.INewPromptPresenter;
import com.norletor.kappiq.ui.qrcode.IQRConnectionPresenter;
import com.norletor.kappiq.ui.qrcode.presenter.BluetoothButtonPresenter;
import com.norletor.kappiq.ui.qrcode.presenter.IQRCodePresenter;

public class NewQRConnectionPresenter implements IQRConnectionPresenter {
    
    private static final String TAG = "kappiq:QRConnectionPres";

    private BluetoothButtonPresenter _bluetoothButtonPresenter;
    private IQRCodePresenter _qrCodePresenter;
    private IKBSWrapper _kbsWrapper;
    // The view group containing the QR code and the bluetooth components
    private ViewGroup _containerView;
    // A presenter to pop prompts
    private INewPromptPresenter _promptPresenter;
    // The container for the QR help prompt
    private ViewGroup _promptContainer;
    // Whether the presenters are currently paused
    private boolean _paused;
    
    public NewQRConnectionPresenter(ViewGroup containerView,
            INewPromptPresenter promptPresenter, IKBSWrapper kbsWrapper, 
            ViewGroup promptContainer) {
        this._kbsWrapper = kbsWrapper;
        this._containerView = containerView;
        this._promptPresenter = promptPresenter;
        this._promptContainer = promptContainer;
    }

    @Override
    public void initialize(Context context, IConnectionStateManager connectionStateManager,
            IQRGraphicCotroller qrGraphicController) {

        // Creating the concrete type here is what lets the later cast to NewQRCodePresenter
        // succeed.
        _qrCodePresenter = new NewQRCodePresenter(_containerView, _promptContainer);
        this._qrCodePresenter.initialize(context);
        
        // Must come after the QR presenter's initialize, because the button presenter receives the
        // container view that initialize inflates.
        _bluetoothButtonPresenter = new BluetoothButtonPresenter(_kbsWrapper,
                connectionStateManager, this._qrCodePresenter.getQRContainerView(),
                _promptPresenter, context, qrGraphicController);
        // The button goes into the same container that the QR presenter's hide and show toggle.
        _bluetoothButtonPresenter.addButton(_containerView);
        
        // Register listener to hide the help prompt on connection state changes
        connectionStateManager.registerConnectionStateChangedListener((NewQRCodePresenter)this._qrCodePresenter);
        // This listener is removed again in onDestroy.
        _kbsWrapper.registerKBSConnectionListener(_bluetoothButtonPresenter);
    }

    @Override
    public void setURL(String url) {
        this._qrCodePresenter.setURL(url);
    }

    @Override
    public void changeButtonImage(int imageResouce) {
        _bluetoothButtonPresenter.changeButtonImage(imageResouce);
    }

    @Override
    public void hideQrApproach() {
        this._qrCodePresenter.hideQrApproach();
    }

    @Override
    public void resetQrApproachState() {
        this._qrCodePresenter.resetQrApproachState();
    }

    @Override
    public void showQrApproach() {
        Log.d(TAG, "showQrApproach");
        this._qrCodePresenter.showQrApproach();
    }

    @Override
    public void setQrCodeEnabled(boolean enabled) {
        this._qrCodePresenter.setQrCodeEnabled(enabled);
    }
    
    @Override
    public void onPause() {
        this._qrCodePresenter.onPause();
        this._bluetoothButtonPresenter.onPause();
        // Recorded so onDestroy can tell whether the presenters still need pausing.
        _paused = true;
    }

    @Override
    public void onResume() {
        this._qrCodePresenter.onResume();
        this._bluetoothButtonPresenter.onResume();
        _paused = false;
    }

    @Override
    public void onDestroy() {
        // Pauses both presenters as onPause does if not already paused, then removes the listener
        // added in initialize.
        // The QR presenter's onPause requires that its receiver is still registered.
        if (!_paused) {
            this._qrCodePresenter.onPause();
            this._bluetoothButtonPresenter.onPause();
            _paused = true;
        }
        // Runs whether or not the presenters were already paused.
        this._kbsWrapper.unregisterKBSConnectionListener(_bluetoothButtonPresenter);
    }
}
