/*
 * Declares the popup contract: callers pick a MessageType and optional session name, and a
 * registered listener hears OK or Cancel.
 */
package com.norletor.kappiq.ui.popupmessage;

public interface IPopupMessage {

    interface IPopupMessageListener {
        /**
         * Both callbacks receive the type of the message whose button was pressed.
         */
        void onOK(MessageType type);

        void onCancel(MessageType type);
    }

    enum Buttons {
        None,
        OK_Cancel
    }

    enum SyncState {
        stateSyncing,
        stateSaving,
        stateRestoring,
        stateIdle
    }

    enum MessageType {
        InkSaved,
        InkRestored,
        InkRestoredEarlier,
        SessionEnded,
        DisconnectSession,
        SyncStarted,
        SyncCompleted
    }

    void setListener(IPopupMessageListener listener);

    void showPopUpMessage(MessageType type, String sessionName);

    void cancelPopup();

    void setMessageTimeout(int timeout);
}
