package com.draderen.library.mmm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Push service: hands each push message and each new token to MMM.
 */
public class MMMFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        MMM.getInstance().onMessage(message);
    }

    @Override
    public void onNewToken(String token) {
        MMM.getInstance().onTokenUpdated(token);
    }
}
