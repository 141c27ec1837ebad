/*
 * Fans out each message injected by one registered listener to every other registered listener on
 * this Handler's looper thread. registerListener adds a listener to a shared set and returns an
 * injector bound to it. The injector's injectMessage posts a task that walks the set and skips the
 * sender, and unregisterListener removes that listener. The set is weakly keyed, so a listener
 * nobody else references drops out without being unregistered.
 */
package com.norletor.enw.kapp.board.dispatch;

import android.os.Handler;
import android.os.Looper;

import com.fendevio.protocol.Message;
import com.norletor.enw.kapp.board.coreInterface.RemoteMessageListener;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Name: MessageDispatcher.java<br>
 * Description: <br>
 * This class implement a message dispatcher
 **/

public class MessageDispatcher extends Handler {

    /**
     * Weakly keyed and not thread-safe by itself, so every access locks on the set.
     */
    Set<RemoteMessageListener> listeners =
            Collections.newSetFromMap(new WeakHashMap<RemoteMessageListener, Boolean>());

    public MessageDispatcher(Looper looper) {
        super(looper);
    }

    /**
     * Registering the same listener twice keeps one entry, but each call returns a new injector.
     */
    public MessageInjector registerListener(RemoteMessageListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
        return new MessageInjectorImpl(listener);
    }

    private void unregister(RemoteMessageListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private class NotifyMessageTask implements Runnable {
        private Message message;
        private final RemoteMessageListener source;

        public NotifyMessageTask(RemoteMessageListener source, Message message) {
            this.source = source;
            this.message = message;
        }

        @Override
        public void run() {
            // Delivery holds the lock, so registration and removal from other threads wait until
            // all listeners are notified.
            synchronized (listeners) {
                for (RemoteMessageListener remote : listeners) {
                    // Identity check keeps a message from being echoed back to the listener that
                    // injected it.
                    if (remote == source) {
                        continue;
                    }
                    remote.remoteMessageReceived(message);
                }
            }
        }
    }

    private class MessageInjectorImpl implements MessageInjector {

        private final RemoteMessageListener listener;

        MessageInjectorImpl(RemoteMessageListener listener) {
            this.listener = listener;
        }

        @Override
        public void injectMessage(Message message) {
            // Posting moves delivery onto the looper thread, and messages posted from one injector
            // are delivered in posting order.
            post(new NotifyMessageTask(listener, message));
        }

        @Override
        public void unregisterListener() {
            unregister(listener);
        }
    }
}
