package com.gardazo.ksherpospay.utils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

/**
 * Receives push messages and hands each one to MessageManager. The data pairs become one JSON
 * object, the form PushMsg parses (pushType, kon, amount, ...).
 */
public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        MessageManager.getInstance().dispatchOnNewMessage(new JSONObject(remoteMessage.getData()).toString());
    }
}
