/*
 * Fans out text messages to registered listeners through a lazily created, synchronized singleton;
 * every register, unregister and dispatch holds the same lock.
 */
package com.gardazo.ksherpospay.utils;

import java.util.ArrayList;

public class MessageManager {

    private ArrayList<MessageCallback> mMessageCallbacks;

    private static MessageManager sInstance;

    public MessageManager() {
    }

    public static synchronized MessageManager getInstance() {
        if (sInstance == null) {
            sInstance = new MessageManager();
        }

        return sInstance;
    }

    public synchronized void registerMessageCallback(MessageCallback callback) {
        if (null == mMessageCallbacks) {
            mMessageCallbacks = new ArrayList<>();
        }
        // Duplicates, judged by equals, are ignored, so a listener is called once per message.
        if (!mMessageCallbacks.contains(callback)) {
            mMessageCallbacks.add(callback);
        }
    }

    public synchronized void unregisterMessageCallback(MessageCallback callback) {
        if (mMessageCallbacks != null) {
            mMessageCallbacks.remove(callback);
        }
    }

    /**
     * Callbacks run on the caller's thread, in registration order, while the lock is held. A
     * callback must not register or unregister during dispatch, because changing the list
     * mid-iteration throws ConcurrentModificationException.
     */
    public synchronized void dispatchOnNewMessage(String message) {
        if (mMessageCallbacks != null) {
            for (MessageCallback callback : mMessageCallbacks) {
                callback.onNewMessage(message);
            }
        }
    }

    public interface MessageCallback {

        void onNewMessage(String message);

    }
}
