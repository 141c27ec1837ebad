package com.norletor.enw.kapp.board.dispatch;

import com.fendevio.protocol.Message;

/**
 * Name: MessageInjector.java<br>
 * Description: Insert a message into the dispatch chain<br>
 **/

public interface MessageInjector {
    /**
     * Send a message to the dispatch chain
     *
     * @param message a single message
     */
    void injectMessage(Message message);

    /**
     * Removes listener from the dispatch chain.
     */
    void unregisterListener();
}
