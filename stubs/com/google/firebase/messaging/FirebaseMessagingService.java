// Stand-in for Firebase messaging (a push service, not rebuilt): a Service that receives messages and
// new tokens; runs and tests hand it the pushes the game server stand-in keeps.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
