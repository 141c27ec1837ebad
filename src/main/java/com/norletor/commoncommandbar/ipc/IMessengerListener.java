package com.norletor.commoncommandbar.ipc;

import android.os.Messenger;

public interface IMessengerListener {
    /**
     * The command bar service answered a registration with the Messenger to send state to.
     */
    void onMessengerReceived(Messenger messenger);

    /**
     * The service put this client on hold until it answers a registration again.
     */
    void onHold();
}
