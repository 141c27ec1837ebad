package com.norletor.kapp.history;

import com.fendevio.protocol.Message;
import com.fendevio.protocol.NullMessage;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Hands recorded history messages, in order, from the thread that records them to one consumer
 * (an uploader or a metadata mapper). After close, the messages still queued come out first, and
 * then every take and poll returns NullMessage.NULL_MESSAGE at once.
 */
public class MessageQueue {
    private final LinkedBlockingQueue<Message> queue = new LinkedBlockingQueue<>();
    private volatile boolean closed;

    /**
     * Messages put after close are dropped.
     */
    public void put(Message message) {
        if (!closed) {
            queue.offer(message);
        }
    }

    /**
     * Blocks until a message is queued or the queue is closed.
     */
    public Message take() {
        try {
            return keepClosed(queue.take());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return NullMessage.NULL_MESSAGE;
        }
    }

    /**
     * Returns null at once when nothing is queued.
     */
    public Message poll() {
        return keepClosed(queue.poll());
    }

    /**
     * Returns null when nothing is queued within the timeout.
     */
    public Message poll(long timeout, TimeUnit unit) {
        try {
            return keepClosed(queue.poll(timeout, unit));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public void close() {
        closed = true;
        queue.offer(NullMessage.NULL_MESSAGE);
    }

    /**
     * The closing sentinel goes back into the queue, so every later read sees it too.
     */
    private Message keepClosed(Message message) {
        if (message == NullMessage.NULL_MESSAGE) {
            queue.offer(message);
        }
        return message;
    }
}
