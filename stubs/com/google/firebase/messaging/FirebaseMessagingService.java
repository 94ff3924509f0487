/*
 * Stand-in for Firebase Cloud Messaging's service (Firebase is not served here). A message that
 * FCM delivers (an intent whose extras are the message's fields) becomes a RemoteMessage and goes
 * to onMessageReceived; the other callbacks do nothing unless overridden.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any intent with extras counts as a message; the stub never calls onNewToken,
        // onMessageSent or onSendError.
        if (intent != null && intent.getExtras() != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** A new registration token. */
    public void onNewToken(String token) {
    }

    /** An upstream message was sent. */
    public void onMessageSent(String messageId) {
    }

    public void onSendError(String messageId, Exception exception) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
