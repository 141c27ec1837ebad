/*
 * Serves a fixed sequence of messages from memory in first-in, first-out order: the constructors
 * copy the given messages, pull takes from the head and push appends to the tail.
 */
package com.norletor.enw.kapp.board.service.util;

import com.fendevio.protocol.Message;

import java.util.LinkedList;
import java.util.List;

public class ListMessageReader implements MessageReader {
    LinkedList<Message> messages;

    public ListMessageReader(Message... messages) {
        this.messages = new LinkedList<Message>();
        for (Message m : messages) {
            this.messages.add(m);
        }
    }

    public ListMessageReader(List<Message> messages) {
        this.messages = new LinkedList<Message>();
        this.messages.addAll(messages);
    }

    @Override
    public Message pull() {
        // Returns null once drained, because pop would throw on an empty list.
        if (messages.isEmpty()) {
            return null;
        }

        return messages.pop();
    }

    @Override
    public boolean isEmpty() {
        return messages.isEmpty();
    }

    public void push(Message m) {
        messages.add(m);
    }
}
