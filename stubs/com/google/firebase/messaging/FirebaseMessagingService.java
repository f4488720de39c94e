// Stand-in for FCM's messaging service base class (see FirebaseMessaging): the app's subclass,
// declared in its manifest, is handed each message and each new token.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    final void attach(Context base) {
        attachBaseContext(base);
    }
}
