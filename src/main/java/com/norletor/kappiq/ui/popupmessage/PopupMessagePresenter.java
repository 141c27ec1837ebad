package com.norletor.kappiq.ui.popupmessage;

import android.os.Handler;

/**
 * Moves showPopUpMessage calls onto the thread that built this presenter. Timeout and listener
 * calls go straight to the view on the caller's thread.
 */
public class PopupMessagePresenter {

    private IPopupMessage _popup_view;
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the presenter must be
     * built on a Looper thread such as the UI thread.
     */
    private Handler _uiThreadHandler = new Handler();

    /**
     * PopupMessagePresenter constructor.
     *
     * @param popup_view - the view that displays the popup messages.
     */
    public PopupMessagePresenter(IPopupMessage popup_view) {
        _popup_view = popup_view;
    }

    /**
     * Sets the timeout on the popup view.
     *
     * @param timeout - length of time the popup should run for in milliseconds.
     */
    public void setMessageTimeout(int timeout) {
        _popup_view.setMessageTimeout(timeout);
    }

    /**
     * Sets a popup message to be shown.
     * Posts the message to the UI thread handler.
     *
     * @param type        - the type of message (this dictates the text to be shown, plus parameters
     *                    such as timeout and whether there is a Cancel button.)
     * @param sessionName - the name of the session.
     */
    public void showMessage(IPopupMessage.MessageType type, String sessionName) {
        _uiThreadHandler.post(new PopupMessageRunnable(type, sessionName));
    }

    /**
     * Sets the listener to whom IPopupMessageListener.onOK() and IPopupMessageListener.onCancel()
     * should be sent.
     *
     * @param listener - the class which will receive IPopupMessageListener.onOK() and IPopupMessageListener.onCancel()
     */
    public void setListener(IPopupMessage.IPopupMessageListener listener) {
        _popup_view.setListener(listener);
    }

    /**
     * Posted to the UI thread handler in showMessage() so that
     * IPopupMessage.showPopUpMessage is called on the UI thread.
     */
    private class PopupMessageRunnable implements Runnable {
        private final IPopupMessage.MessageType _messageType;
        private final String _sessionName;

        /**
         * Constructor for the class to store parameters to the showPopUpMessage() call.
         *
         * @param type        - the type of popup we want displayed.
         * @param sessionName - the session name.
         */
        public PopupMessageRunnable(IPopupMessage.MessageType type, String sessionName) {
            // These are this runnable's own fields, so each pending runnable keeps its values.
            // run() shows the values given to this runnable.
            _messageType = type;
            _sessionName = sessionName;
        }

        /**
         * Invokes showPopUpMessage() on the object that is implementing IPopupMessage.
         */
        @Override
        public void run() {
            _popup_view.showPopUpMessage(_messageType, _sessionName);
        }
    }
}
