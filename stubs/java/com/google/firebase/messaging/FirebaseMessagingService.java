// Stand-in for Firebase Cloud Messaging's service (not served): a Service whose pushes arrive through
// onMessageReceived; a test or the start runner delivers one by calling it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
