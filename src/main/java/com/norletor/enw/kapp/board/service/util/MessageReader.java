/*
 * Source of messages: pull yields the next one, isEmpty reports exhaustion.
 */
package com.norletor.enw.kapp.board.service.util;

import com.fendevio.protocol.Message;

public interface MessageReader {
    Message pull();

    boolean isEmpty();
}
