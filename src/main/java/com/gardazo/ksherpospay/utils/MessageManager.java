package com.gardazo.ksherpospay.utils;

import java.util.ArrayList;

/**
 * Delivers new-message notifications to the registered callbacks.
 */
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

    /**
     * The list is created on first registration; a callback already present by equals is not added
     * again.
     */
    public synchronized void registerMessageCallback(MessageCallback loginCallback) {
        if (null == mMessageCallbacks) {
            mMessageCallbacks = new ArrayList<>();
        }
        if (!mMessageCallbacks.contains(loginCallback)) {
            mMessageCallbacks.add(loginCallback);
        }
    }

    public synchronized void unregisterMessageCallback(MessageCallback loginCallback) {
        if (mMessageCallbacks != null) {
            mMessageCallbacks.remove(loginCallback);
        }
    }

    /**
     * Callbacks run in registration order on the caller's thread, with this lock held.
     */
    public synchronized void dispatchOnNewMessage(String messageId) {
        if (mMessageCallbacks != null) {
            for (MessageCallback mLoginCallback : mMessageCallbacks) {
                mLoginCallback.onNewMessage(messageId);
            }
        }
    }

    public interface MessageCallback {

        void onNewMessage(String messageId);

    }
}
