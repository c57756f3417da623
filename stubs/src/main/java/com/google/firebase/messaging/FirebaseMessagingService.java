// Stand-in for Firebase messaging's service (com.google.firebase.messaging.FirebaseMessagingService): a plain Service.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Nothing here calls onNewToken or onMessageReceived. Firebase calls them when a new token or a
 * message arrives.
 */
public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
